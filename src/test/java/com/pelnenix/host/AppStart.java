/*
 * Runs as a JUnit test so Robolectric builds the app with native graphics, making drawings real
 * pixels. It starts the shared hub, launches the launcher activity until idle, then writes a PNG
 * of each activity shown, in order.
 */
package com.pelnenix.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import hub.HubServer;

/**
 * The start command's runner (not one of the tests): starts the hub stand-in, runs the app from
 * its launcher screen and saves each screen it shows under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before launch so the app's first requests find the hub.
        HubServer.startShared();
        AppHost host = new AppHost();
        host.launch();
        int screen = 0;
        for (Activity activity : host.shownActivities()) {
            // Named by a two-digit sequence number and the class's simple name: the second
            // activity shown, of class X, goes to 02-X.png.
            File png = new File("target/screens", String.format("%02d-%s.png", ++screen, activity.getClass().getSimpleName()));
            System.out.println("screen: " + host.saveScreen(activity, png));
        }
    }
}

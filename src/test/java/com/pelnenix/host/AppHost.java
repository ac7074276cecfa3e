package com.pelnenix.host;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the app under Robolectric: starts the manifest's launcher activity,
 * starts the services and activities the app asks for, and runs the main looper while the app's
 * background threads work.
 */
public class AppHost {

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Activity> shown = new ArrayList<>();
    private final List<Intent> startedServices = new ArrayList<>();
    private final List<IntentService> intentServices = new ArrayList<>();
    private ActivityController<? extends Activity> current;

    /** Starts the launcher activity and runs until the app is idle. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> launchers = application.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(application, launchers.get(0).activityInfo.name);
        show(main);
        runUntilIdle();
        return currentActivity();
    }

    /** @return the activity shown last */
    public Activity currentActivity() {
        return current == null ? null : current.get();
    }

    /** @return every activity shown so far, in order */
    public List<Activity> shownActivities() {
        return shown;
    }

    /** @return the intents of the services started so far */
    public List<Intent> startedServices() {
        return startedServices;
    }

    /**
     * Runs the main looper, the started services and the started activities until nothing new
     * happens for a while, or 20 seconds pass.
     */
    public void runUntilIdle() {
        ShadowApplication shadowApplication = shadowOf(application);
        long deadline = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        while (quietRounds < 10 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent service;
            while ((service = shadowApplication.getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            Intent activity;
            while ((activity = shadowApplication.getNextStartedActivity()) != null) {
                show(activity);
                busy = true;
            }
            for (IntentService working : intentServices) {
                // still handling its intents on its own thread
                busy |= !shadowOf(working).isStoppedBySelf();
            }
            quietRounds = busy ? 0 : quietRounds + 1;
            sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("No activity for " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
            current = Robolectric.buildActivity(activityClass, intent).setup();
            shown.add(current.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        startedServices.add(intent);
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = new ComponentName(application, application.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        }
        try {
            Class<? extends android.app.Service> serviceClass = (Class<? extends android.app.Service>) Class.forName(component.getClassName());
            android.app.Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, startedServices.size()).get();
            if (service instanceof IntentService) {
                intentServices.add((IntentService) service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public File saveScreen(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

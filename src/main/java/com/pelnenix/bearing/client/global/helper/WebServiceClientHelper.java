/*
 * Describes this client to the hub through one shared instance: a user agent built from the app's
 * package, its release and the device's Android version and model, and the device id read from the
 * system's secure settings. Both values are read again from the application context on each call.
 */
package com.pelnenix.bearing.client.global.helper;

import android.os.Build;
import android.provider.Settings;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * What the app tells the hub about itself: its user agent and the device's id.
 */
public class WebServiceClientHelper {

    /**
     * Created eagerly when the class loads; it has no state of its own.
     */
    private static final WebServiceClientHelper INSTANCE = new WebServiceClientHelper();

    public static WebServiceClientHelper getInstance() {
        return INSTANCE;
    }

    /** @return "<package>/<release> (Android <version>; <model>)" */
    public String userAgent() {
        // The release part is the fixed value HttpHeaders.PELNENIX_RELEASE_VALUE, while the other
        // parts are read from the device at each call.
        return String.format("%s/%s (Android %s; %s)", ApplicationDelegate.getContext().getPackageName(),
                HttpHeaders.PELNENIX_RELEASE_VALUE, Build.VERSION.RELEASE, Build.MODEL);
    }

    /** @return the device's id, or null when the system has none */
    public String getDeviceUdid() {
        // Reads the secure setting ANDROID_ID through the application's content resolver.
        return Settings.Secure.getString(ApplicationDelegate.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

/**
 * Opens a messaging screen with its data, through its nx:// link.
 */
public class NavigationHelper {

    private static final String TAG = NavigationHelper.class.getSimpleName();
    private static NavigationHelper instance;

    public static synchronized NavigationHelper getInstance() {
        if (instance == null) {
            instance = new NavigationHelper();
        }
        return instance;
    }

    /**
     * Opens the destination's screen, its link carrying the data's strings as query parameters.
     */
    public void startActivityFromData(Activity activity, NavigationDataEntry destination, Bundle data) {
        // The calling screen may already be gone; then the call is logged and nothing opens.
        if (activity == null) {
            CCLogger.warn(TAG, "startActivityFromData", "Skipping " + destination + " - activity is gone.");
            return;
        }
        Uri.Builder url = new Uri.Builder().scheme("nx").authority(destination.getHost());
        for (String key : data.keySet()) {
            url.appendQueryParameter(key, data.getString(key));
        }
        activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, url.build().toString()));
    }
}

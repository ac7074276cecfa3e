/*
 * Reads and writes the app's settings in the default SharedPreferences of the application context.
 * Each getter returns a fixed default when its key was never written. Settings for one event are
 * kept under the key name followed by an underscore and the event's oid, so every event has its
 * own copy. Every setter uses apply, which writes to disk in the background, and a read made
 * straight after it already sees the new value.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The app's small settings, kept in the default SharedPreferences.
 */
public class PreferencesHelper {

    /** Event preference: the event's maps are unpacked and ready. */
    public static final String MAPS_READY = "mapsReady";

    /**
     * Private key names; callers reach these values only through the methods below.
     */
    private static final String IS_APP_STARTUP_TASK_FINISHED = "isAppStartupTaskFinished";
    private static final String APP_DB_VERSION = "appDbVersion";
    private static final String IS_SCREENSHOT_MODE = "isScreenshotMode";
    private static final String LAST_USER = "lastUser";
    private static final String PUSH_TOKEN = "pushToken";

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    /**
     * For example, MAPS_READY for event oid E1 gives the key "mapsReady_E1".
     */
    private static String eventKey(String eventOid, String key) {
        return key + "_" + eventOid;
    }

    /** @return whether the first-start work (databases, files, bundled events) is done */
    public static boolean getIsAppStartupTaskFinished() {
        return getPreferences().getBoolean(IS_APP_STARTUP_TASK_FINISHED, false);
    }

    public static void setIsAppStartupTaskFinished(boolean finished) {
        getPreferences().edit().putBoolean(IS_APP_STARTUP_TASK_FINISHED, finished).apply();
    }

    /** @return the schema version of the app database that is installed, 0 before the first */
    public static int getAppDbVersion() {
        return getPreferences().getInt(APP_DB_VERSION, 0);
    }

    /** Records the schema version of the app database that is installed. */
    public static void setAppDbVersion(int version) {
        getPreferences().edit().putInt(APP_DB_VERSION, version).apply();
    }

    /** @return whether the app runs for store screenshots, with live features held back */
    public static boolean getIsScreenshotMode() {
        return getPreferences().getBoolean(IS_SCREENSHOT_MODE, false);
    }

    /** Records the user last signed in to the event. */
    public static void setLastUser(String user, String eventOid) {
        getPreferences().edit().putString(eventKey(eventOid, LAST_USER), user).apply();
    }

    /** @return the event's flag of that name, false when never set */
    public static boolean getBooleanPreferenceForEvent(String eventOid, String key) {
        // Any key can be passed, so the same flag name can be read separately for each event.
        return getPreferences().getBoolean(eventKey(eventOid, key), false);
    }

    public static void setBooleanPreferenceForEvent(String eventOid, String key, boolean value) {
        getPreferences().edit().putBoolean(eventKey(eventOid, key), value).apply();
    }

    /** @return the push messaging token of this device, or null before one is given */
    public static String getPushToken() {
        // Null is the default, so a token that was never stored reads as null.
        return getPreferences().getString(PUSH_TOKEN, null);
    }

    /** Keeps the push messaging token the device was given. */
    public static void setPushToken(String token) {
        getPreferences().edit().putString(PUSH_TOKEN, token).apply();
    }
}

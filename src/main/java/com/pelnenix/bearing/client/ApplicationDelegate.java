/*
 * Keeps the application context in a static field set in onCreate, then starts the network watcher
 * and the push notification process with it. The static getters read that field, so they only work
 * once onCreate has run. The class also holds a map from event oid to EventThemeContext. The map
 * is filled lazily for the selected event and emptied one event at a time. Both methods that touch
 * it are synchronized on the class, so a get-or-create and a removal cannot interleave.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.resource.EventThemeContext;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.Environment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's Application: it keeps the application context for the code that has no other.
 */
public class ApplicationDelegate extends Application {

    /**
     * Null until onCreate runs; every static getter here that reads it would throw before then.
     */
    private static Context context;
    /** The theme caches of each event, shared by all its screens. */
    private static final Map<String, EventThemeContext> eventThemeContexts = new HashMap<String, EventThemeContext>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        NetworkAvailabilityCheck.startWatching(context);
        NotificationSyncHelper.startPushNotificationProcess(context);
    }

    /**
     * @return the application context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * @return the hub environment that the string resource cc_environment names
     */
    public static Environment getEnvironment() {
        // The resource is upper-cased in Locale.US so it matches the enum constants whatever the
        // device language. For example, a Turkish locale would turn "i" into a dotted capital. A
        // name with no matching constant makes valueOf throw IllegalArgumentException.
        return Environment.valueOf(context.getString(R.string.cc_environment).toUpperCase(Locale.US));
    }

    /**
     * @return the theme caches of the selected event, made on first use; null with no event
     */
    public static synchronized EventThemeContext getEventThemeContext(Context context) {
        String oid = Event.getSelectedEventOid();
        if (oid == null) {
            return null;
        }
        EventThemeContext themeContext = eventThemeContexts.get(oid);
        // The first call for an oid creates its cache, and later calls for the same oid return
        // that same instance until clearEventThemeContext removes it.
        if (themeContext == null) {
            themeContext = new EventThemeContext();
            eventThemeContexts.put(oid, themeContext);
        }
        return themeContext;
    }

    /** Drops the theme caches of an event, e.g. one that was removed. */
    public static synchronized void clearEventThemeContext(String eventOid, Context context) {
        EventThemeContext themeContext = eventThemeContexts.remove(eventOid);
        // An oid with no cache removes nothing and clears nothing.
        if (themeContext != null) {
            themeContext.clear();
        }
    }

    /** @return whether the device is a tablet (smallest width 600 dp or more) */
    public static boolean isTablet() {
        // Smallest width does not change with orientation. For example, a smallest width of 600
        // counts as a tablet and 599 does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}

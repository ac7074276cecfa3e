/*
 * Holds persisted per-feature debug flags that can take precedence over the configured feature
 * list. The static initializer builds the list of overridable names and opens a preferences file
 * keyed by the application oid. It then loads each flag, defaulting to its configured value, and
 * loads the master overrideFlags switch. Setters change only memory, and save() writes the switch
 * and every listed flag back.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings {

    /**
     * Holds a value for each overridable name, and may also hold names added through
     * overrideFeatureFlag.
     */
    private static HashMap<String, Boolean> debugFlags = new HashMap<String, Boolean>();
    /**
     * This list decides both which names isOverridable accepts and which flags save() persists.
     */
    public static List<String> debugFeatureNames = new ArrayList<String>();
    public static final SharedPreferences SHARED_PREFERENCES;
    private static Boolean overrideFlags;

    static {
        debugFeatureNames.add("updated_schedule_format");
        debugFeatureNames.add("custom_attendee_fields");
        debugFeatureNames.add("login_update");
        debugFeatureNames.add("entity_nicknames");
        debugFeatureNames.add("lead_retrieval_updates");
        debugFeatureNames.add("session_detail_refresh");
        debugFeatureNames.add("game");
        debugFeatureNames.add("diagnostic_tool");
        debugFeatureNames.add("login_inactivity_timeout");
        debugFeatureNames.add("person_detail_refresh");
        debugFeatureNames.add("attendee_detail_refresh");
        debugFeatureNames.add("page_detail_refresh");
        debugFeatureNames.add("live_qa");
        debugFeatureNames.add("version_checker");
        debugFeatureNames.add("schedule_icons");
        debugFeatureNames.add("event_directory_optimization");
        debugFeatureNames.add("location_detail_refresh");
        debugFeatureNames.add("activity_feed_comments");
        debugFeatureNames.add("activity_feed_flagging");
        debugFeatureNames.add("session_rules");
        debugFeatureNames.add("sponsorship");
        debugFeatureNames.add("android_new_sync");
        debugFeatureNames.add("org_detail_refresh");
        debugFeatureNames.add("limited_content_client_apps");
        debugFeatureNames.add("contact_detail_refresh");
        debugFeatureNames.add("travel_data");
        debugFeatureNames.add("appointment_detail_refresh");

        // This must be set before the loop reads flags. It runs on first use of the class, so
        // ApplicationDelegate's context must already be available.
        SHARED_PREFERENCES = getSharedPrefs();
        for (String feature : debugFeatureNames) {
            // A flag that was never saved falls back to the configured value. For example, "game"
            // starts true if enabled_features lists it.
            debugFlags.put(feature, SHARED_PREFERENCES.getBoolean(feature, ApplicationSettings.isConfiguredFeatureEnabled(feature)));
        }
        // Overrides stay off unless a saved true value exists.
        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }

    public static void setOverrideFlags(boolean overRide) {
        // Kept only in memory until save() is called.
        overrideFlags = overRide;
    }

    public static boolean getOverrideFlags() {
        return overrideFlags;
    }

    /**
     * Both conditions are needed. With the switch off, even listed names fall through to the
     * configured value in ApplicationSettings.
     */
    public static boolean isOverridable(String strFeatureName) {
        return overrideFlags && debugFeatureNames.contains(strFeatureName);
    }

    /**
     * A name outside debugFeatureNames is stored here but never accepted by isOverridable and
     * never written by save().
     */
    public static void overrideFeatureFlag(String strFeatureName, boolean enabled) {
        debugFlags.put(strFeatureName, enabled);
    }

    public static boolean isOverriddenFeatureEnabled(String strFeatureName) {
        Boolean flagValue = (debugFlags.get(strFeatureName));
        // An unknown name reads as false instead of unboxing null.
        return flagValue != null ? flagValue : false;
    }

    private static SharedPreferences getSharedPrefs() {
        String oid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        // Builds a file name of the form pelnenix_app_preferences_ followed by the oid string.
        String preferencesFileName = String.format("pelnenix_app_preferences_%s", oid);
        return ApplicationDelegate.getContext().getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }

    public static void save() {
        SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
        editor.putBoolean("overrideFlags", overrideFlags);
        for (String feature : debugFeatureNames) {
            editor.putBoolean(feature, isOverriddenFeatureEnabled(feature));
        }
        // apply() writes in the background, and the in-memory values that readers use are already
        // current.
        editor.apply();
    }
}

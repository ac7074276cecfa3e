/*
 * Reads settings stored at app level and at event level and parses their values as flags or JSON.
 * Without a context type, a name is looked up in the app settings first and then in the event
 * settings, so an app value hides an event value of the same name. With a context type, APP and
 * EVENT restrict the lookup to one store, and any other type, including null, falls back to the
 * combined lookup. The save methods delegate to the setting classes.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;

/**
 * A convenient structure for working with
 * App and Event settings.
 * 
 */
public class SettingsHelper {

    /**
     * Returns null only when neither store has the name.
     */
    public static String settingValueForName(String settingName) {
        String toReturn = AppSetting.settingValueForName(settingName);
        if (null == toReturn) {
            toReturn = EventSetting.settingValueForName(settingName);
        }
        return toReturn;
    }

    /**
     * Null or any type other than APP or EVENT uses the app-then-event lookup.
     */
    public static String settingValueForName(String settingName, DBContext.DBContextType dbContextType) {
        return (dbContextType == DBContext.DBContextType.APP) ? AppSetting
                .settingValueForName(settingName) : (dbContextType == DBContext.DBContextType.EVENT) ? EventSetting
                .settingValueForName(settingName) : settingValueForName(settingName);
    }

    public static boolean settingEnabledForKey(String key) {
        boolean toReturn = false;
        String value = settingValueForName(key);
        // Only "1" or any casing of "true" counts as enabled; for example "True" gives true, while
        // "yes", "0" or a missing setting give false.
        toReturn = (null != value) && (value.equals("1") || value.equalsIgnoreCase("TRUE"));
        return toReturn;
    }

    /**
     * APP and EVENT delegate to each setting class's own check, while other types use the string
     * rule above through the combined lookup.
     */
    public static boolean settingEnabledForKey(String key, DBContext.DBContextType dbContextType) {
        return (dbContextType == DBContext.DBContextType.APP) ? AppSetting.settingEnabledForKey(key)
                : (dbContextType == DBContext.DBContextType.EVENT) ? EventSetting.settingEnabledForKey(key)
                        : settingEnabledForKey(key);
    }

    /**
     * Returns a JSONObject, a JSONArray or null, so callers must check the type; null means the
     * setting is missing or its value parsed as neither.
     */
    public static Object settingJSONForName(String name, DBContext.DBContextType dbContextType) {
        String json = settingValueForName(name, dbContextType);
        Object o = null;
        if (null == json) {
            return o;
        }

        // Settings can have JSONObjects or JSONArrays, try both.
        try {
            o = JSONObjectInstrumentation.init(json);
        } catch (JSONException e1) {
            try {
                // A value such as "[1,2]" fails as an object and succeeds here as an array.
                o = JSONArrayInstrumentation.init(json);
            } catch (JSONException e2) {
                CCLogger.error(String.format(
                        "%s: failed to parse JSON result for setting as a JSONObject (%s) or JSONArray (%s)",
                        SettingsHelper.class.getSimpleName(), e1.getMessage(), e2.getMessage()));
            }
        }
        return o;
    }

    /**
     * Note the argument order: value first, then name.
     */
    public static AppSetting saveAppSettingValueForName(String value, String name) {
        return AppSetting.saveSettingValueForName(value, name);
    }
    
    public static EventSetting saveEventSettingValueForName(String value, String name, boolean isUserSetting) {
        return EventSetting.saveSettingValueForName(value, name, isUserSetting);
    }
}

/*
 * Stores settings of the event in use as name and value rows of the event database, reusing
 * AppSetting's columns and accessors. Every save first removes any row with the same name, so a
 * name maps to at most one row. The static helpers look a setting up by name, read it as text or
 * as a flag, delete it, and remove the user's own settings at logout.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.Date;

/**
 * A setting of the event in use, kept in its database; the same name and value rows as AppSetting.
 */
@DatabaseTable(tableName = "event_settings")
@DBContext(DBContext.DBContextType.EVENT)
public class EventSetting extends AppSetting {

    /** Keeps names unique in the event's table, as AppSetting does in the app's. */
    @Override
    public long saveWithUpdatedAt(Date aDate) {
        // The old row is deleted before the new one is written, so when both succeed only the
        // newest row remains for the name.
        EventSetting settingWithName = settingForName(getAttributeName());
        if (settingWithName != null) {
            settingWithName.delete();
        }
        return saveRow(aDate);
    }

    public static EventSetting settingForName(String name) {
        return name == null ? null : findFirstByCriteria(EventSetting.class, ATTRIBUTE_NAME + " = ?", new String[] {name});
    }

    public static String settingValueForName(String name) {
        EventSetting setting = settingForName(name);
        return setting != null ? setting.getAttributeValue() : null;
    }

    /**
     * "1" and "true" in any letter case count as enabled. Any other value, such as "yes" or "0",
     * and a missing setting, count as disabled.
     */
    public static boolean settingEnabledForKey(String key) {
        String val = settingValueForName(key);
        return val != null && (val.equals("1") || val.equalsIgnoreCase("TRUE"));
    }

    /** @return -1 when there is no such setting, else the rows deleted */
    public static long deleteSettingForName(String name) {
        EventSetting setting = settingForName(name);
        // A missing setting returns -1, which keeps it apart from a delete that removed 0 rows.
        return setting == null ? -1 : setting.delete();
    }

    /** Saves the value's text (a JSON array's, say) under the name. */
    public static EventSetting saveSettingValueForName(Object value, String name) {
        // Stores the value's toString text. A null value saves nothing and returns null.
        return saveSettingValueForName(value == null ? null : value.toString(), name, false);
    }

    /** Saves the value under the name in the event's settings (not the app's, as AppSetting's would). */
    public static EventSetting saveSettingValueForName(String value, String name) {
        return saveSettingValueForName(value, name, false);
    }

    /** Saves the value under the name, replacing any earlier one; a null value or name saves nothing. */
    public static EventSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
        // A null value returns before any save, so an earlier value under the name stays in place.
        if (value == null || name == null) {
            return null;
        }
        EventSetting setting = new EventSetting();
        setting.setAttributeName(name);
        setting.setAttributeValue(value);
        setting.setIsUserSetting(isUserSetting);
        setting.save();
        return setting;
    }

    /** Deletes the user's own settings of the event in use. */
    public static void cleanupOnLogout() {
        // Deletes directly in the event database, so only rows flagged as user settings are
        // removed and the event's own settings stay.
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "event_settings",
                IS_USER_SETTING + " = 1", null);
    }
}

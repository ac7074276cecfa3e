/*
 * Persists named string settings as rows of the app_settings table, with a flag marking user
 * settings. Static helpers look a setting up by name, read its value as a string or a boolean,
 * save a value by updating or creating the row, and delete it. saveWithUpdatedAt removes any
 * stored row with the same name first, which keeps one row per name. The column set is the
 * superclass's columns plus three here, and propertyNames and propertyType both derive from that
 * map.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "app_settings")
@DBContext(DBContext.DBContextType.APP)
public class AppSetting extends SyncObject implements IUserSettingable {

    public static final String TAG = AppSetting.class.getSimpleName();

    @Override
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn= (LinkedHashMap<String, Class<? extends Object>>) super.propertyNamesAndTypes();
        toReturn.put("attribute_name", String.class);
        toReturn.put("attribute_value", String.class);
        toReturn.put("is_user_setting", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    @Override
    public long saveWithUpdatedAt(Date aDate) {
        // The row found may be this object's own stored row; it is deleted either way before the
        // superclass saves this object.
        AppSetting settingWithName = (AppSetting) findFirstByCriteria(AppSetting.class, 
                "attribute_name = ?", new String[] {getAttributeName()});
        if (settingWithName != null) {
            settingWithName.delete();
        }
        return super.saveWithUpdatedAt(aDate);
    }


    public static AppSetting settingForName(String name) {
        AppSetting newSetting = null;
        // A null name returns null without querying.
        if (name != null) {
            String criteria = String.format(" %s = ?", ATTRIBUTE_NAME);
            newSetting = (AppSetting) findFirstByCriteria(AppSetting.class, criteria, new String[] {name});
        }
        return newSetting;
    }

    public static long deleteSettingForName(String name) {
        // The result stays -1 for a null name, a missing setting, or an exception during lookup or
        // delete; otherwise it is whatever delete returns.
        long res = -1;
        if (name == null) return res;
        try {
            AppSetting setting = AppSetting.settingForName(name);
            if (setting != null)
                res = setting.delete();
        } catch (Exception e) {
            CCLogger.error(TAG, "deleteSettingForName", String.format("Error deleting app setting = %s. Error message = %s", name, e.getLocalizedMessage()), e);
        }

        return res;
    }

    public static String settingValueForName(String name) {
        AppSetting setting = settingForName(name);
        return (setting != null) ? setting.getAttributeValue() : null;
    }

    public static boolean settingEnabledForKey(String key) {
        String val = settingValueForName(key);
        // True for "1" or "true" in any letter case. Boolean.getBoolean reads the JVM system
        // property named by val rather than val itself, so "yes" counts as true only if a system
        // property called yes is set to true.
        return (val != null && ( val.equals("1") || val.equalsIgnoreCase("TRUE")|| Boolean.getBoolean(val) ) ) ;
    }

    public static AppSetting saveSettingValueForName(String value, String name) {
        return saveSettingValueForName(value, name, false);
    }

    public static AppSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
        AppSetting setting = null;
        // A null value or name saves nothing and returns null.
        if (value != null && name != null) {
            setting = settingForName(name);
            // An existing row is updated and saved in place, so its oid is kept.
            if (setting != null) {
                setting.setAttributeName(name);
                setting.setAttributeValue(value);
                setting.setIsUserSetting(isUserSetting);
                setting.save();
            } else {
                setting = new AppSetting();
                setting.setAttributeName(name);
                setting.setIsUserSetting(isUserSetting);
                setting.setAttributeValue(value);
                setting.save();
            }
        }
        return setting;
    }

    /**
     * The same key is used by settingForName's lookup query.
     */
    public static final String ATTRIBUTE_NAME = "attribute_name";
    public String getAttributeName() {
        return getAsString(ATTRIBUTE_NAME);
    }
    public void setAttributeName(String attributeName) {put(ATTRIBUTE_NAME, attributeName);}

    private static final String ATTRIBUTE_VALUE = "attribute_value";
    public String getAttributeValue() {
        return getAsString(ATTRIBUTE_VALUE);
    }
    public void setAttributeValue(String attributeValue) { put(ATTRIBUTE_VALUE, attributeValue);}

    public static final String IS_USER_SETTING = "is_user_setting";
    @Override
    public boolean getIsUserSetting() {
        return getAsBoolean(IS_USER_SETTING);
    }
    public void setIsUserSetting(Boolean isUserSetting) { put(IS_USER_SETTING, isUserSetting);}


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(" setting name : ").append(getAttributeName());
        builder.append(", value : ").append(getAttributeValue());
        builder.append(", is user setting : ").append(getIsUserSetting());
        builder.append(", oid : ").append(getOid());

        return builder.toString();
    }
}

/*
 * Keeps each user's badge JSON by ident, in one JSON object loaded from the app setting
 * "my_badge_cache". An unreadable or missing setting starts the cache empty. add and remove change
 * only memory and return the cache so calls can be chained; nothing is stored until save writes
 * the whole object back.
 */
package com.pelnenix.bearing.client.user;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users' badges as the user aggregate last gave them, by ident; kept in the app setting
 * "my_badge_cache".
 */
public class MyBadgeCache {

    private static final String TAG = MyBadgeCache.class.getSimpleName();
    private static final String SETTING = "my_badge_cache";

    private final JSONObject badges;

    public MyBadgeCache() {
        JSONObject saved;
        try {
            String value = AppSetting.settingValueForName(SETTING);
            // A setting that does not exist yet gives an empty cache.
            saved = value == null ? new JSONObject() : new JSONObject(value);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "MyBadgeCache", "Unreadable badge cache");
            saved = new JSONObject();
        }
        badges = saved;
    }

    /** Keeps the badge of the aggregate answer under the ident. */
    public MyBadgeCache add(String ident, JSONObject aggregate) {
        // An aggregate with no "badge" object, or a null ident, changes nothing; otherwise the
        // badge replaces any earlier one under the same ident.
        JSONObject badge = aggregate.optJSONObject("badge");
        if (ident != null && badge != null) {
            try {
                badges.put(ident, badge);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "add", "Unable to keep the badge of " + ident);
            }
        }
        return this;
    }

    public MyBadgeCache remove(String ident) {
        if (ident != null) {
            badges.remove(ident);
        }
        return this;
    }

    /**
     * Overwrites the setting with the whole object, e.g. {"u1":{...}}.
     */
    public void save() {
        AppSetting.saveSettingValueForName(badges.toString(), SETTING);
    }
}

/*
 * Checks the settings kept in two stores, app settings and event settings, each keyed by attribute
 * name. Saving a name again replaces its value instead of adding a row. Reads without a context
 * look at the app setting first and fall back to the event one. Values can be read parsed as JSON,
 * and logging out removes event settings selectively.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.host.AppFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void appAndEventSettingsAreSavedReadBackAndDeleted() {
        AppFixture.openEvent();

        SettingsHelper.saveAppSettingValueForName("1", "beta");
        SettingsHelper.saveAppSettingValueForName("0", "beta");
        // Two saves of one name leave one row holding the second value, so the setting reads as
        // off.
        assertEquals(1, SyncObject.getCount(AppSetting.class, "attribute_name = 'beta'"));
        assertFalse(SettingsHelper.settingEnabledForKey("beta"));
        SettingsHelper.saveEventSettingValueForName("{\"a\":1}", "layout", true);
        SettingsHelper.saveEventSettingValueForName("[1,2]", "layout", true);
        assertEquals(1, SyncObject.getCount(EventSetting.class, "attribute_name = 'layout'"));
        // The stored text is parsed, so [1,2] comes back as a JSONArray of length 2.
        assertEquals(2, ((JSONArray) SettingsHelper.settingJSONForName("layout", DBContextType.EVENT)).length());

        // the app's setting of a name wins over the event's
        SettingsHelper.saveEventSettingValueForName("true", "beta", false);
        assertTrue(SettingsHelper.settingEnabledForKey("beta", DBContextType.EVENT));
        assertEquals("0", SettingsHelper.settingValueForName("beta"));
        // Deleting returns the number of rows removed; after that, the name falls back to the
        // event setting's value.
        assertEquals(1, AppSetting.deleteSettingForName("beta"));
        assertEquals("true", SettingsHelper.settingValueForName("beta"));
        // Reading in the APP context alone finds nothing now that the app row is gone.
        assertNull(SettingsHelper.settingValueForName("beta", DBContextType.APP));

        // a log-out drops the user's own event settings only
        EventSetting.cleanupOnLogout();
        assertNull(SettingsHelper.settingValueForName("layout"));
        assertEquals(1, EventSetting.deleteSettingForName("beta"));
        // Deleting a name that is already gone returns -1, not 0.
        assertEquals(-1, EventSetting.deleteSettingForName("beta"));
        assertTrue(SettingsHelper.settingJSONForName("missing", DBContextType.EVENT) == null);
        SettingsHelper.saveAppSettingValueForName("{\"a\":1}", "obj");
        // With a null context the read finds the app setting and parses it as a JSONObject.
        assertEquals(1, ((JSONObject) SettingsHelper.settingJSONForName("obj", null)).optInt("a"));
    }
}

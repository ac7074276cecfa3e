/*
 * Exercises how feature flags are resolved. The sources are the configured array of enabled names,
 * a screenshot-mode preference that switches off two features, and debug overrides that apply only
 * while overriding is on. The after-hook turns overriding back off because it is set through
 * static methods, and it would otherwise carry into later tests.
 */
package com.pelnenix.bearing.client;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    @After
    public void resetOverrides() {
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void configuredFeaturesComeFromTheEnabledFeaturesArray() {
        assertTrue(ApplicationSettings.isFeatureEnabled("game"));
        assertTrue(ApplicationSettings.isFeatureEnabled("sponsorship"));
        assertFalse(ApplicationSettings.isFeatureEnabled("live_qa"));
        // entries match without regard to case and surrounding blanks
        assertTrue(ApplicationSettings.isFeatureEnabled("game", new String[] {" Game "}));
        // A null array of enabled names yields false rather than an error.
        assertFalse(ApplicationSettings.isFeatureEnabled("game", null));
    }

    @Test
    public void screenshotModeTurnsOffTheGameAndTheVersionCheckerOnly() {
        // commit() writes synchronously, so the reads that follow already see screenshot mode on.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putBoolean("isScreenshotMode", true).commit();

        assertFalse(ApplicationSettings.isFeatureEnabled("game"));
        assertFalse(ApplicationSettings.isFeatureEnabled("version_checker"));
        assertTrue(ApplicationSettings.isFeatureEnabled("sponsorship"));
    }

    @Test
    public void debugOverridesWinOnlyWhileOverridingIsOn() {
        DebugApplicationSettings.overrideFeatureFlag("sponsorship", false);
        DebugApplicationSettings.overrideFeatureFlag("live_qa", true);
        // Overrides recorded while overriding is off have no effect yet, so the configured value
        // still wins.
        assertTrue(ApplicationSettings.isFeatureEnabled("sponsorship"));

        DebugApplicationSettings.setOverrideFlags(true);
        // Once overriding is on, the recorded overrides win in both directions: a configured
        // feature is switched off and an unconfigured one is switched on.
        assertFalse(ApplicationSettings.isFeatureEnabled("sponsorship"));
        assertTrue(ApplicationSettings.isFeatureEnabled("live_qa"));
        // a name that is not a debug feature keeps its configured value
        assertTrue(ApplicationSettings.isFeatureEnabled("travel_data"));
    }
}

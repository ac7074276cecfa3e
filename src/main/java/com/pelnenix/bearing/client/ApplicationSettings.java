/*
 * Decides whether a named feature is on by checking in order: a test-only map, a screenshot-mode
 * rule that turns off "game" and "version_checker", debug overrides, and finally the
 * enabled_features string array resource.
 */
package com.pelnenix.bearing.client;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

public class ApplicationSettings {

    public static boolean inTest = false;
    private static Map<String, Boolean> testingFeatures = new HashMap<String, Boolean>();

    /**
     * Each configured entry is trimmed and compared ignoring case, so " Game " matches "game". A
     * null array means no feature is enabled.
     */
    static boolean isFeatureEnabled(String strFeatureName, String[] enabledClientLabelFeatures) {
        if (enabledClientLabelFeatures != null) {
            for (String feature : enabledClientLabelFeatures) {
                if (feature.trim().equalsIgnoreCase(strFeatureName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the array from resources on every call and ignores test mode and debug overrides.
     * DebugApplicationSettings relies on this to get its default values.
     */
    public static boolean isConfiguredFeatureEnabled(String strFeatureName) {
        String[] enabledClientLabelFeatures = ApplicationDelegate.getContext().getResources().getStringArray(R.array.enabled_features);
        return isFeatureEnabled(strFeatureName, enabledClientLabelFeatures);
    }

    public static boolean isFeatureEnabled(String strFeatureName) {
        // In test mode only testingFeatures decides, and a missing key yields false. Outside test
        // mode, the screenshot check comes before overrides, so an override cannot turn those two
        // features on.
        if (inTest) return testingFeatures.containsKey(strFeatureName) && testingFeatures.get(strFeatureName);

        //In screenshot mode the game and the version checker are always off
        else if ("game".equals(strFeatureName) && PreferencesHelper.getIsScreenshotMode() || "version_checker".equals(strFeatureName) && PreferencesHelper.getIsScreenshotMode()) return false;
        else if(DebugApplicationSettings.isOverridable(strFeatureName)) return DebugApplicationSettings.isOverriddenFeatureEnabled(strFeatureName);
        else return isConfiguredFeatureEnabled(strFeatureName);
    }

}

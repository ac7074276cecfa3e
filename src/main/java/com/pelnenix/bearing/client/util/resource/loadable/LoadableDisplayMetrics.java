/*
 * Converts the launch icon size from dp to pixels for a given density.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Display sizes of loadable images.
 */
public final class LoadableDisplayMetrics {

    /** Launch icon sizes in dp. */
    private static final int PHONE_ICON_DP = 48;
    private static final int TABLET_ICON_DP = 64;

    private LoadableDisplayMetrics() {
    }

    /**
     * @param isTablet   whether the device is a tablet
     * @param densityDpi the density of the display bucket, e.g. 320
     * @return the side of a launch icon in pixels
     */
    public static int iconDimension(boolean isTablet, int densityDpi) {
        // Multiplies before dividing by 160 so the result truncates only once: a tablet at 320
        // gets 128, a phone at 213 gets 10224/160 = 63.
        return (isTablet ? TABLET_ICON_DP : PHONE_ICON_DP) * densityDpi / 160;
    }
}

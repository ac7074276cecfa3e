/*
 * Parses theme colour strings, adding a missing leading '#', and derives darker or more
 * transparent variants by splitting a colour into its ARGB channels and rebuilding it.
 */
package com.pelnenix.util;

import android.graphics.Color;

/**
 * Colour helpers for themed views.
 */
public class RGBColor {

    private static final float DARKEN_FACTOR = 0.8f;

    /**
     * Parses a theme colour such as "#336699" or "336699" (with or without alpha).
     * @return the colour, or 0 (no colour) for null, empty or unreadable text
     */
    public static int colorFromString(String rgb) {
        if (rgb == null || rgb.trim().isEmpty()) {
            return 0;
        }
        String value = rgb.trim();
        // Color.parseColor needs the '#' prefix, so bare hex is given one: " 336699 " becomes
        // "#336699" after trimming.
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(RGBColor.class, "colorFromString", "unreadable colour " + rgb);
            // 0 is also fully transparent black, so a parsed "#00000000" and a failure return the
            // same value.
            return 0;
        }
    }

    /**
     * The same colour with each channel at 80 %, alpha kept.
     */
    public static int darken(int color) {
        // Each channel is truncated by the cast: red 255 becomes 204, and red 1 becomes 0.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * DARKEN_FACTOR),
                (int) (Color.green(color) * DARKEN_FACTOR), (int) (Color.blue(color) * DARKEN_FACTOR));
    }

    /**
     * The same colour with its alpha multiplied by the factor.
     */
    public static int adjustAlpha(int color, float factor) {
        // The product is rounded, not truncated: alpha 255 with factor 0.5 gives 127.5, which
        // becomes 128.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}

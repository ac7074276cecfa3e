/*
 * Builds a 4x5 colour matrix that scales each colour channel so one colour maps onto another.
 * Alpha is passed through, and all offsets are zero.
 */
package com.pelnenix.view.util;

import android.graphics.Color;

/**
 * Color matrices that recolor gray images with a tint.
 */
public final class DrawableTintingUtil {

    /** The gray that tintable images are drawn in; tinting with it changes nothing. */
    public static final int MIDDLE_GRAY = 0xFF808080;

    private DrawableTintingUtil() {
    }

    /**
     * A color matrix that scales each channel so the target color becomes the tint: darker and
     * lighter shades keep their proportion, black stays black and alpha is kept.
     *
     * @param target the color in the image that should become the tint
     * @param tint   the color it becomes
     * @return a 4x5 matrix for a ColorMatrixColorFilter
     */
    public static float[] generateColorMatrix(int target, int tint) {
        return new float[] {
                scale(Color.red(target), Color.red(tint)), 0, 0, 0, 0,
                0, scale(Color.green(target), Color.green(tint)), 0, 0, 0,
                0, 0, scale(Color.blue(target), Color.blue(tint)), 0, 0,
                0, 0, 0, 1, 0
        };
    }

    private static float scale(int target, int tint) {
        // Taking the max with 1 avoids dividing by zero: a target red of 0 with a tint red of 64
        // gives scale 64. MIDDLE_GRAY's 128 with a tint red of 255 gives about 1.99.
        return tint / (float) Math.max(target, 1);
    }
}

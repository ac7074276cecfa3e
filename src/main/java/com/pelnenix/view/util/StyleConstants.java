/*
 * Distinct integer keys under which StyleManager.initializeStyle stores resource ids in the sparse
 * arrays that the Styled* views keep. They are separate from attribute indices, which each view
 * maps onto them.
 */
package com.pelnenix.view.util;

/**
 * Keys of the themed style values of the Styled* views.
 */
public final class StyleConstants {

    public static final int BACKGROUND = 1;
    public static final int IMAGE_KEY = 2;
    public static final int TEXT_COLOR = 3;
    public static final int DISABLED_TEXT_COLOR = 4;
    public static final int TINT_COLOR = 5;
    public static final int LINK_COLOR = 6;
    public static final int DRAWABLE_LEFT = 7;
    public static final int DRAWABLE_TOP = 8;
    public static final int DRAWABLE_RIGHT = 9;
    public static final int DRAWABLE_BOTTOM = 10;
    public static final int TAB_INDICATOR_COLOR = 11;
    /**
     * These three keys, DRAWABLE_BACKGROUND to DRAWABLE_AVERAGE_PROGRESS, supply the two layers
     * that loadThemedRatingBar builds.
     */
    public static final int DRAWABLE_BACKGROUND = 12;
    public static final int DRAWABLE_PROGRESS = 13;
    public static final int DRAWABLE_AVERAGE_PROGRESS = 14;

    private StyleConstants() {
    }
}

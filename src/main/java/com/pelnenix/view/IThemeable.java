package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view that takes its colors and images from the theme.
 */
public interface IThemeable {

    /**
     * Applies the current theme values again, e.g. after the theme changed.
     */
    void refreshThemeValues();

    /**
     * Shows a themed image, e.g. one that arrived after it was fetched.
     */
    void setThemedImage(Drawable img);

    /**
     * @return the themed image shown, or null
     */
    Drawable getThemedImage();
}

/*
 * Tints drawables with one label color.
 */
package com.pelnenix.bearing.client.view.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Colors the icons of a list to match its labels.
 */
public class ColorSetter {

    private final int iconLabelColor;

    /**
     * @param iconLabelColor the color of the list's labels
     */
    public ColorSetter(int iconLabelColor) {
        this.iconLabelColor = iconLabelColor;
    }

    /**
     * Tints the drawable with the label color.
     */
    public void tintWithIconLabelColor(Drawable drawable) {
        if (drawable != null) {
            // mutate gives the drawable its own state, so other uses of the same resource stay
            // untinted; SRC_IN keeps the icon's alpha and replaces its colors.
            drawable.mutate().setColorFilter(iconLabelColor, PorterDuff.Mode.SRC_IN);
        }
    }
}

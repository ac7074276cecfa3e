/*
 * Static helpers that read or set a view's image on both IThemeable views and plain ImageViews,
 * taking the IThemeable path when a view is both. They also walk a view tree to refresh themed
 * values.
 */
package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.view.IThemeable;

/**
 * Puts themed images on views and refreshes themed views.
 */
public final class ThemeableHelper {

    private ThemeableHelper() {
    }

    /**
     * @return the image the view shows now (its themed image, or an ImageView's drawable), or null
     */
    public static Drawable getPendingDrawable(View view) {
        // IThemeable is checked first, so a view that is both reports its themed image, not its
        // ImageView drawable.
        if (view instanceof IThemeable) {
            return ((IThemeable) view).getThemedImage();
        }
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable();
        }
        // Any other kind of view has no image to report.
        return null;
    }

    /**
     * Shows an image on the view: as its themed image, or as an ImageView's drawable.
     */
    public static void setThemedImage(View view, Drawable drawable) {
        // A view of neither kind is left untouched and the drawable is dropped.
        if (view instanceof IThemeable) {
            ((IThemeable) view).setThemedImage(drawable);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    /**
     * Refreshes the theme values of every IThemeable view in the tree, e.g. when the theme changed.
     */
    public static void refreshThemeValues(View view) {
        // The view refreshes before its children, so the walk goes depth first from the top.
        if (view instanceof IThemeable) {
            ((IThemeable) view).refreshThemeValues();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion reaches every descendant; for example a layout holding a list that holds
            // IThemeable rows refreshes each row.
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshThemeValues(group.getChildAt(i));
            }
        }
    }
}

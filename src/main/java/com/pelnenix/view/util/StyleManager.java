/*
 * Turns a view's TypedArray into a sparse map from StyleConstants key to resource id. Later it
 * resolves those ids into drawables for backgrounds, compound images, a themed image and rating
 * bar layers. Every lookup goes through getDrawable, which turns colour resources into
 * ColorDrawables and asks IThemedResources first for other drawables, falling back to the plain
 * resources. Views read the map once when they are built and can apply it many times.
 */
package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.RatingBar;

import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.view.IThemeable;

/**
 * Reads the themed style attributes of the Styled* views and applies them through the view's
 * resources, which theme colors and drawables when they are the themed resources.
 */
public final class StyleManager {

    private StyleManager() {
    }

    /**
     * Reads the resource ids of the given attributes and recycles the array.
     *
     * @param indexToConst attribute index to StyleConstants key
     * @return StyleConstants key to resource id, for the attributes that are set
     */
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray attributes, View view,
                                                       SparseArray<Integer> indexToConst) {
        SparseArray<Integer> values = new SparseArray<Integer>();
        for (int i = 0; i < indexToConst.size(); i++) {
            // keyAt gives the attribute index and 0 is the default, so attributes that are not set
            // are left out of the map rather than stored as 0, and readers test for null.
            int resId = attributes.getResourceId(indexToConst.keyAt(i), 0);
            if (resId != 0) {
                values.put(indexToConst.valueAt(i), resId);
            }
        }
        // The array is recycled here, so callers must not use it after this call.
        attributes.recycle();
        return values;
    }

    /**
     * Applies the themed background and image of a view.
     */
    public static void loadTheme(View view, SparseArray<Integer> styleValues) {
        if (styleValues == null) {
            return;
        }
        refreshBackgroundForView(view, styleValues);
        // Only the themed image is resolved with async true, so an image fetched later can be
        // delivered to this view; backgrounds and compound images pass no view.
        if (styleValues.get(StyleConstants.IMAGE_KEY) != null && view instanceof IThemeable) {
            ((IThemeable) view).setThemedImage(getDrawable(view, styleValues.get(StyleConstants.IMAGE_KEY), true));
        }
    }

    /**
     * Applies the themed background (a color or a drawable) of a view, if one is set.
     */
    public static void refreshBackgroundForView(View view, SparseArray<Integer> styleValues) {
        Integer resId = styleValues.get(StyleConstants.BACKGROUND);
        // With no BACKGROUND key, the view keeps its existing background.
        if (resId != null) {
            view.setBackground(getDrawable(view, resId, false));
        }
    }

    /**
     * @param styleConstant the StyleConstants key of the image
     * @return the themed drawable of that key, or null when it is not set
     */
    public static Drawable getImage(int styleConstant, View view, SparseArray<Integer> styleValues) {
        Integer resId = styleValues.get(styleConstant);
        return resId == null ? null : getDrawable(view, resId, false);
    }

    /**
     * Builds the rating bar's star layers from the themed background and progress images: the
     * user's own rating or the average.
     *
     * @return the layers, or null when the images are not set
     */
    public static Drawable loadThemedRatingBar(RatingBar ratingBar, SparseArray<Integer> styleValues, boolean hasRated) {
        Drawable background = getImage(StyleConstants.DRAWABLE_BACKGROUND, ratingBar, styleValues);
        Drawable progress = getImage(hasRated ? StyleConstants.DRAWABLE_PROGRESS : StyleConstants.DRAWABLE_AVERAGE_PROGRESS,
                ratingBar, styleValues);
        // Both layers are needed, so if either image is not set the result is null.
        if (background == null || progress == null) {
            return null;
        }
        LayerDrawable layers = new LayerDrawable(new Drawable[] {background, progress});
        // The ids android.R.id.background and android.R.id.progress tell the RatingBar which layer
        // holds the empty stars and which layer it clips to the rating.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * A color resource becomes a ColorDrawable of its (themed) color; a drawable resource comes
     * from the themed resources, or the plain ones when the theme has none for it.
     *
     * @param async whether an image fetched later may be set on the view as its themed image
     */
    private static Drawable getDrawable(View view, int resId, boolean async) {
        Resources res = view.getResources();
        // Colour resources are handled first and never reach the themed drawable lookup; the
        // colour still goes through getColor, which the themed resources may change.
        if ("color".equals(res.getResourceTypeName(resId))) {
            return new ColorDrawable(res.getColor(resId));
        }
        Drawable drawable = null;
        if (res instanceof IThemedResources) {
            drawable = ((IThemedResources) res).getDrawable(resId, async ? view : null);
        }
        // When the themed resources return null, or the resources are not themed, the plain
        // drawable is used.
        return drawable != null ? drawable : res.getDrawable(resId);
    }
}

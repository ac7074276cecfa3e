package com.pelnenix.bearing.client.util.resource.processor;

import android.graphics.drawable.Drawable;

/**
 * Turns the loaded drawables of a request into the one drawable that is shown.
 */
public interface IDrawableProcessor {

    /**
     * @param drawables the loaded drawables, one per loadable (an entry is null when it could not be
     *                  loaded)
     * @return the drawable to show
     */
    Drawable process(Drawable[] drawables);
}

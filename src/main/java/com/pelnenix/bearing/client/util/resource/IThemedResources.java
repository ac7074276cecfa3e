package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Resources that resolve drawables through the event or app theme.
 */
public interface IThemedResources {

    /**
     * Returns the themed drawable for a resource id; a view, when given, receives an image that
     * arrives later.
     */
    Drawable getDrawable(int id, View view);

    /**
     * Returns the drawable of a loadable; a view, when given, receives an image that arrives later.
     */
    Drawable getDrawable(ILoadable loadable, View view);

    /**
     * Returns one drawable made from several loadables by the processor.
     */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor);

    /**
     * Returns the themed loadable for a resource id, or the bundled default, or null.
     */
    ILoadable getLoadable(int id);
}

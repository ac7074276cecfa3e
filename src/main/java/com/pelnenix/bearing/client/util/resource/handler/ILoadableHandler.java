package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Loads the drawables of loadables, fetching missing ones through its providers.
 */
public interface ILoadableHandler {

    /**
     * @return whether the loadable is missing locally and one of the providers can fetch it
     */
    boolean needsFetching(ILoadable loadable);

    /**
     * Loads a drawable; one that must be fetched first is set on the view when it arrives, and a
     * placeholder (or null) is returned meanwhile.
     */
    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);

    /**
     * Loads a drawable; one that must be fetched first is requested, and a placeholder (or null)
     * is returned.
     */
    Drawable load(ILoadable loadable, IDrawableProcessor processor);
}

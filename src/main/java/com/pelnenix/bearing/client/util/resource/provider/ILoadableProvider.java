package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * A source a handler fetches missing loadables from.
 */
public interface ILoadableProvider {

    /**
     * Sets who is told when a fetch ends.
     */
    void setCallback(IProviderCallback callback);

    /**
     * Sets the handler this provider serves.
     */
    void setHandler(ILoadableHandler handler);

    /**
     * @return whether this provider can fetch the loadable
     */
    boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor);

    /**
     * @return whether the view can receive an image that arrives later
     */
    boolean canLoadViewLater(View view);

    /**
     * Starts fetching the loadable; returns a drawable if one is at hand at once, else null.
     */
    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    /**
     * Starts fetching the loadable for a view; returns a drawable if one is at hand at once, else
     * null.
     */
    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);

    /**
     * The handler is closed.
     */
    void onFinish();
}

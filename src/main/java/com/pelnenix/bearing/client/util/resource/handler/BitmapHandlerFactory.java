/*
 * Builds a single-image handler and a list handler on first request and returns the same instance
 * on every later call. Each is given the factory's placeholder and its own RemoteLoadableProvider.
 * The placeholder is read only when a handler is built, so setDefaultLoadable must come first to
 * take effect.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

import java.lang.ref.WeakReference;

/**
 * Makes the bitmap handlers of one screen or list, each fetching missing images from their URLs.
 * Each kind is made once and then reused.
 */
public class BitmapHandlerFactory {

    /** Held weakly, like the providers hold it, so a handler never keeps a screen alive. */
    private final WeakReference<Context> context;
    /**
     * Null until setDefaultLoadable runs, so a handler built before then gets null as its
     * placeholder.
     */
    private ResLoadable defaultLoadable;
    private BitmapHandler bitmapHandler;
    private ListBitmapHandler listBitmapHandler;

    /**
     * @param context the context of the screen; may be null
     */
    public BitmapHandlerFactory(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    /**
     * Sets the drawable resource shown in place of images that are missing or still loading; set
     * it before asking for a handler.
     */
    public void setDefaultLoadable(int drawableRes) {
        defaultLoadable = new ResLoadable(drawableRes);
    }

    /**
     * @return the handler for single images
     */
    public synchronized ILoadableHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler(defaultLoadable);
            // The context is read at build time; if the screen has already been collected, the
            // provider gets null.
            bitmapHandler.addProvider(new RemoteLoadableProvider(context.get()));
        }
        return bitmapHandler;
    }

    /**
     * @return the handler for list rows, which can be paused while the list flings
     */
    public synchronized ListBitmapHandler getListBitmapHandler() {
        if (listBitmapHandler == null) {
            listBitmapHandler = new ListBitmapHandler(defaultLoadable);
            // A separate provider from the single-image handler's, so the two handlers never share
            // one.
            listBitmapHandler.addProvider(new RemoteLoadableProvider(context.get()));
        }
        return listBitmapHandler;
    }
}

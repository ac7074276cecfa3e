/*
 * Decides whether loadables can be served from their remote asset URLs and hands the fetching to
 * the shared ImageRequestManager singleton, giving it this provider's context and callback before
 * each request. Context, callback and handler are held through weak references, so the getters
 * return null once a referent has been collected or was never set. Requests are only issued when
 * NetworkAvailabilityCheck reports a connection. An ArrayLoadable is expanded into one request per
 * element with no callback view. The overload of load without a view always returns null, and
 * loadArray also returns null; only single-loadable requests with a supported view return the
 * drawable from requestImage.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.IThemeable;

import java.lang.ref.WeakReference;

/**
 * Used to handle loadables with remote assets.
 */
public class RemoteLoadableProvider implements ILoadableProvider
{
    /**
     * Tag passed to CCLogger in downloadImage.
     */
    private static final String TAG = RemoteLoadableProvider.class.getSimpleName();

    /**
     * Gates the debug logging in the load and download methods.
     */
    private final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    /**
     * Weak, so the provider does not keep the context alive; getContext may then hand a null
     * context to the loader.
     */
    private WeakReference<Context> _context;
    private WeakReference<IProviderCallback> _callback;
    private WeakReference<ILoadableHandler> _handler;

    public RemoteLoadableProvider(final Context context)
    {
        setContext(context);
    }

    @Override
    public void setCallback(final IProviderCallback handler)
    {
        _callback = new WeakReference<IProviderCallback>(handler);
    }

    IProviderCallback getCallback()
    {
        // Null when setCallback was never called or the callback has been collected.
        return _callback != null ? _callback.get() : null;
    }

    void setContext(final Context context)
    {
        _context = new WeakReference<Context>(context);
    }

    Context getContext()
    {
        return _context != null ? _context.get() : null;
    }

    @Override
    public void setHandler(final ILoadableHandler handler)
    {
        _handler = new WeakReference<ILoadableHandler>(handler);
    }

    @Override
    public boolean canProvideBitmap(final ILoadable loadable, final IDrawableProcessor processor)
    {
        // Non-array loadables qualify only when exists() is false and getAssetUrl() is non-empty;
        // a null loadable yields false.
        boolean result = false;

        if (loadable != null)
        {
            if (loadable instanceof ArrayLoadable)
            {
                result = canProvideArrayBitmap((ArrayLoadable) loadable, processor);
            }
            else if (!loadable.exists() && !StringUtility.isNullOrEmpty(loadable.getAssetUrl()))
            {
                result = true;
            }
        }

        return result;
    }

    public boolean canProvideArrayBitmap(final ArrayLoadable loadable, final IDrawableProcessor processor)
    {
        boolean result = false;

        // Fails on the first element that is non-null, reports exists() false and cannot be
        // provided; null and existing elements are skipped, so an empty array yields true. For
        // example, [existing, missing with a URL] gives true, while [missing with no URL] gives
        // false. Nested arrays recurse through canProvideBitmap.
        for (final ILoadable aLoadable : loadable.getLoadables())
        {
            if (aLoadable != null && !aLoadable.exists() && !canProvideBitmap(aLoadable, processor))
            {
                return result;
            }
        }
        return true;
    }

    /**
     * @param view any {@link View} that can have color themed on it
     * @return true if a view can be asynchronously loaded
     */
    @Override
    public boolean canLoadViewLater(final View view)
    {
        return view instanceof ImageView || view instanceof IThemeable;
    }

    @Override
    public Drawable load(final ILoadable loadable, final IDrawableProcessor processor)
    {
        if (DEBUG)
        {
            CCLogger.log(getClass(), "load", loadable != null ? loadable.toString() : "NULL");
        }

        Drawable drawable = null;

        if (NetworkAvailabilityCheck.isNetworkAvailable())
        {
            if (loadable instanceof ArrayLoadable)
            {
                downloadImages((ArrayLoadable) loadable, processor);
            }
            else
            {
                // The drawable returned by the request is discarded, so this overload returns
                // null.
                downloadImage(loadable, null, processor);
            }
        }

        return drawable;
    }

    @Override
    public Drawable load(final ILoadable loadable, final View callbackView, final IDrawableProcessor processor)
    {
        if (DEBUG)
        {
            // The loadable is dereferenced here and on the no-network path, so callers must pass a
            // non-null loadable.
            CCLogger.log(getClass(), "load", loadable.toString());
        }

        Drawable drawable = null;

        if (NetworkAvailabilityCheck.isNetworkAvailable())
        {
            if (loadable instanceof ArrayLoadable)
            {
                drawable = loadArray((ArrayLoadable) loadable, callbackView, processor);
            }
            else if (callbackView instanceof IThemeable || callbackView instanceof ImageView || callbackView instanceof VideoView)
            {
                drawable = downloadImage(loadable, callbackView, processor);
            }
            else if (callbackView == null)
            {
                // With no view this falls back to the view-less overload, whose result is not
                // used.
                load(loadable, processor);
            }
        }
        else
        {
            // Reports the failure to the loadable instead of queuing a request.
            loadable.didFailLoad(false);
        }

        return drawable;
    }

    Drawable loadArray(final ArrayLoadable loadable, final View callbackView, final IDrawableProcessor processor)
    {
        // callbackView is not used; array results come through the callback, not the return value.
        if (NetworkAvailabilityCheck.isNetworkAvailable())
            downloadImages(loadable, processor);
        return null;
    }

    /**
     * 
     * @param loadable any object containing a url for a bitmap resource
     * @param callbackView any view that needs a bitmap
     * @param processor a {@link IDrawableProcessor} object
     * @return the drawable returned by the image request
     */
    private Drawable downloadImage(final ILoadable loadable, final View callbackView, final IDrawableProcessor processor)
    {
        if (DEBUG)
        {
            if (loadable != null)
            {
                CCLogger.log(TAG, "downloadImage", "loading from " + loadable.getAssetUrl());
            }
        }

        // The singleton is shared, so the current context is set on it before each request.
        final ImageRequestManager loader = ImageRequestManager.getInstance();
        loader.setContext(getContext());

        return loader.requestImage(loadable, callbackView, processor, getCallback());
    }

    /**
     * 
     * @param arrayLoadable object containing urls for multiple bitmap views
     * @param processor a {@link IDrawableProcessor} object
     */
    private void downloadImages(final ArrayLoadable arrayLoadable, final IDrawableProcessor processor)
    {
        // Null or empty arrays issue no requests and log nothing.
        if (arrayLoadable != null && arrayLoadable.getLoadables().length != 0)
        {
            if (DEBUG)
            {
                CCLogger.log(getClass(), "loadImagesAsync", "loading from " + arrayLoadable);
            }

            final ImageRequestManager loader = ImageRequestManager.getInstance();
            loader.setContext(getContext());

            for (final ILoadable loadable : arrayLoadable.getLoadables())
            {
                // Each element is requested separately with no view to bind to.
                loader.requestImage(loadable, null, processor, getCallback());
            }
        }
    }

    /**
     * @param aView the view to inspect
     * @return the {@link IAsyncDrawable} associated with a view
     */
    static IAsyncDrawable getPendingDrawable(final View aView)
    {
        // Yields null when the view has no pending drawable or it is not an IAsyncDrawable.
        final Drawable drawable = ThemeableHelper.getPendingDrawable(aView);
        return drawable instanceof IAsyncDrawable ? (IAsyncDrawable) drawable : null;
    }

    @Override
    public void onFinish()
    {

    }
}

package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * Base {@link LoaderManager.LoaderCallbacks} implementation that forwards
 * loader results and resets to an {@link FTSCallback}.
 */
public abstract class BaseLoaderHandler<T> implements Parcelable, LoaderManager.LoaderCallbacks<T> {
    
    /**
     * Stays null when the callback-only constructor is used, until setContext is called.
     */
    private Context context;
    private FTSCallback callback;

    /**
     * Constructor with a context and a callback.
     * @param context
     * @param callback
     */
    public BaseLoaderHandler(Context context, FTSCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Constructor with a callback only.
     * @param callback
     */
    public BaseLoaderHandler(FTSCallback callback) {
        this.callback = callback;
    }

    /**
     * Reconnects this handler to a previously created loader.
     * @param loader - the previous loader instance
     */
    public abstract boolean restoreLoader(BaseModelLoader loader);

    /**
     * Id of the loader managed by this handler.
     * @return int value
     */
    public abstract int getLoaderID();
    
    /**
     * Reads nothing from the parcel, so after unparceling the context and callback are both null
     * until they are set again.
     */
    public BaseLoaderHandler(Parcel in) {

    }
    
    public void setContext(Context context) {
        this.context = context;
    }
    protected Context getContext() {
        return context;
    }
    
    public void setCallback(FTSCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Always reports the load as complete (100 percent); with no callback set, the result is
     * dropped.
     */
    @Override
    public void onLoadFinished(Loader<T> cursorLoader, T cursor) {
        if(this.callback != null){
            callback.onLoaderResult(cursor, 100);
        }
    }

    /**
     * Ignored when no callback is set.
     */
    @Override
    public void onLoaderReset(Loader<T> cursorLoader) {
        if(this.callback != null){
            callback.onLoaderReset();
        }
    }
}

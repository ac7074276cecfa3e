package com.pelnenix.bearing.client.util.resource.handler;

import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Told by a provider when a fetched loadable is stored locally, or could not be fetched.
 */
public interface IProviderCallback {

    /**
     * The loadable now exists locally.
     *
     * @param view      the view that asked for it, or null
     * @param processor the processor of the request, or null
     */
    void onLoadableProvided(ILoadable loadable, View view, IDrawableProcessor processor);

    /**
     * The loadable could not be fetched.
     *
     * @param view the view that asked for it, or null
     */
    void onLoadableFailed(ILoadable loadable, View view);
}

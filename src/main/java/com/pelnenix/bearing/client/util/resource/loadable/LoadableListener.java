/*
 * Callbacks naming the loadable whose load has started, finished or failed.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Told about the load of a loadable.
 */
public interface LoadableListener {

    void didStartLoading(ILoadable loadable);

    void didFinishLoading(ILoadable loadable);

    void didFailLoading(ILoadable loadable);
}

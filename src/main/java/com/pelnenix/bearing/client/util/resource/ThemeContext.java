/*
 * Per-context caches of resolved drawables and colors, keyed by Android resource id, plus a hook
 * for the theme JSON they come from; this base class returns none. clear is synchronized, but the
 * getters hand out the live arrays, so every caller shares and changes the same caches.
 */
package com.pelnenix.bearing.client.util.resource;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONObject;

/**
 * Caches of resolved themed drawables and colors, keyed by resource id. The app context has no
 * theme JSON; its colors come from app settings.
 */
public class ThemeContext {

    private final SparseArray<ILoadable> drawableCache = new SparseArray<ILoadable>();
    /**
     * SparseIntArray.get returns 0 for an id that was never stored.
     */
    private final SparseIntArray colorCache = new SparseIntArray();

    /**
     * Drops every cached drawable and color.
     */
    public synchronized void clear() {
        drawableCache.clear();
        colorCache.clear();
    }

    /**
     * @return the theme JSON ({"theme":{"images":…,"colors":…}}) the resources come from, or null
     */
    public JSONObject getProxyResourceCache() {
        // The base context has no theme JSON; EventThemeContext overrides this method.
        return null;
    }

    /**
     * @return loadables by resource id
     */
    public SparseArray<ILoadable> getDrawableCache() {
        return drawableCache;
    }

    /**
     * @return colors by resource id; 0 when absent
     */
    public SparseIntArray getColorCache() {
        return colorCache;
    }
}

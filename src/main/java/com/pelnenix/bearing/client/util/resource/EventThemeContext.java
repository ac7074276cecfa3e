/*
 * Adds to ThemeContext a lazily read copy of the event's theme JSON, taken from Theme on first use
 * and cached until clear.
 */
package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.model.Theme;

import org.json.JSONObject;

/**
 * Theme caches of an event: the theme JSON is the event's Theme, read on first use after each
 * clear.
 */
public class EventThemeContext extends ThemeContext {

    private JSONObject themeJson;
    /**
     * A separate flag, so a null theme is cached as well instead of being read again on every
     * call.
     */
    private boolean loaded;

    @Override
    public synchronized void clear() {
        // The base caches are emptied too, so drawables and colors resolved from the old theme are
        // dropped together with it.
        super.clear();
        themeJson = null;
        loaded = false;
    }

    @Override
    public synchronized JSONObject getProxyResourceCache() {
        if (!loaded) {
            themeJson = Theme.getThemeAsJson();
            loaded = true;
        }
        return themeJson;
    }
}

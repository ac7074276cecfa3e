/*
 * A Resources subclass that keeps the display metrics passed at construction and declares a
 * by-name color lookup for subclasses to replace; the base version only logs the name.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * Base ResourceProxy supports getting colors by resource name
 *
 */
public class ResourceProxyBase extends Resources {

    /**
     * The same DisplayMetrics object handed to the superclass, kept for subclasses.
     */
    protected DisplayMetrics _displayMetrics;

    public ResourceProxyBase(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
        _displayMetrics = metrics;
    }

    public int getColor(final String resourceString) throws JSONException {
        // Not resolved here; subclasses resolve named colors.
        CCLogger.warn("ResourceProxyBase.java:getColor", "resource string not resolved " + resourceString);
        // -1 equals 0xFFFFFFFF, opaque white, so a caller cannot tell this result from a real
        // color.
        return -1;
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (not served here): a marker
 * shown on a map.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Map;

public final class Marker {

    private final MarkerOptions options;
    private final Map<Marker, ?> owner;
    private final View view;
    private Object tag;

    /**
     * This stand-in's own: made by the map from options, which keeps its markers in owner and
     * draws into view.
     */
    public Marker(MarkerOptions options, Map<Marker, ?> owner, View view) {
        this.options = options;
        this.owner = owner;
        this.view = view;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Takes the marker off the map.
     */
    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.TileOverlay (not served here): a
 * tile overlay shown on a map.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Map;

public final class TileOverlay {

    private final Map<TileOverlay, ?> owner;
    private final View view;

    /**
     * This stand-in's own: made by the map, which keeps its overlays in owner and draws into view.
     */
    public TileOverlay(Map<TileOverlay, ?> owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    /**
     * Takes the overlay off the map.
     */
    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}

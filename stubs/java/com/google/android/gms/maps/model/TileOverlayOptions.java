/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.TileOverlayOptions (not served
 * here): what a tile overlay is made from.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}

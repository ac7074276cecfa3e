/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (not served here): a camera
 * move, made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, Float.NaN, bounds, width, height, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height,
            int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The position after the move from current. Bounds are centred and given the largest zoom
     * at which they fit in width by height pixels less the padding on each side.
     */
    CameraPosition apply(CameraPosition current) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double worldSize = Math.min((width - 2 * padding) / (east - west),
                (height - 2 * padding) / (south - north));
        LatLng centre = Projection.fromWorld((west + east) / 2, (north + south) / 2);
        float fitZoom = (float) (Math.log(worldSize / 256) / Math.log(2));
        return CameraPosition.fromLatLngZoom(centre, fitZoom);
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (not served here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        // Only the target and zoom are kept in this stub, while the library's update also moves
        // the camera to the given position's bearing and tilt.
        return new CameraUpdate(cameraPosition.target, cameraPosition.zoom);
    }

    /** Centres on latLng, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * Centres bounds at the largest zoom at which they fit in a width by height pixel view with
     * padding pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height,
            int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}

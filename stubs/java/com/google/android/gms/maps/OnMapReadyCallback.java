/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (not served here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /**
     * Called on the main thread once the map can be used.
     */
    void onMapReady(GoogleMap googleMap);
}

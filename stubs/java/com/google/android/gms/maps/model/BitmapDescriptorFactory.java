/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (not served
 * here).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * The image of the drawable resource resourceId.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        // Unlike Google Maps, this never throws before the maps library is initialized.
        return new BitmapDescriptor(resourceId);
    }
}

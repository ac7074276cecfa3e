/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (not served here): a
 * rectangle in degrees given by its south-west and north-east corners.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Whether point lies inside the bounds, edges included.
     */
    public boolean contains(LatLng point) {
        // Unlike Google Maps, bounds whose west longitude exceeds their east one (crossing 180
        // degrees) contain no point here.
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }

    /**
     * The middle of the bounds in degrees.
     */
    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }
}

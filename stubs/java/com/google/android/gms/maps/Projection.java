/*
 * Stand-in for Google Maps' com.google.android.gms.maps.Projection (not served here): turns points
 * into screen pixels and back for one camera position, in Web Mercator with 256-pixel tiles (the
 * whole world is 256 * 2^zoom pixels wide), the camera target in the middle of the view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** The world's width in pixels at the camera's zoom. */
    final double worldSize;
    /** The world pixel at the view's left and top edges. */
    final double left;
    final double top;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        // Assumes no bearing or tilt, so the camera target sits at the centre of the view with
        // north up. The library's projection also follows the camera's bearing and tilt.
        this.worldSize = 256 * Math.pow(2, camera.zoom);
        this.left = worldX(camera.target.longitude) * worldSize - width / 2.0;
        this.top = worldY(camera.target.latitude) * worldSize - height / 2.0;
        this.width = width;
        this.height = height;
    }

    /** The longitude as a fraction of the world's width, 0 at 180 degrees west. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** The latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The point at the given fractions of the world's width and height. */
    static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) * worldSize - left),
                (int) Math.round(worldY(location.latitude) * worldSize - top));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld((left + point.x) / worldSize, (top + point.y) / worldSize);
    }

    /**
     * The corners of the view as points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight));
    }
}

/*
 * An immutable pixel position on the full-size map image, used as the spot where a marker is
 * placed.
 */
package com.pelnenix.bearing.client.maps.model;

/**
 * A point on a map image, in pixels of the image at full size from its top left corner.
 */
public class MapPoint {

    private final int x;
    private final int y;

    public MapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @return pixels from the image's left edge
     */
    public int getX() {
        return x;
    }

    /**
     * @return pixels from the image's top edge
     */
    public int getY() {
        return y;
    }
}

/*
 * An immutable key for one tile of a tiled map image, made of its zoom level and its column and
 * row at that level.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

/**
 * One tile of a tiled map image: its zoom level (0 at full size, -1 at half size, ...) and its
 * column and row at that level.
 */
public class MapTile {

    private final int zoomLevel;
    private final int x;
    private final int y;

    /**
     * The arguments are stored as given; nothing checks their range.
     */
    public MapTile(int zoomLevel, int x, int y) {
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * @return the tile's column
     */
    public int getX() {
        return x;
    }

    /**
     * @return the tile's row
     */
    public int getY() {
        return y;
    }
}

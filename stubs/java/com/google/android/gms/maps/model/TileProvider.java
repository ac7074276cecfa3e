/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.TileProvider (not served here): the
 * source of a tile overlay's images, asked for each tile the map shows.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Returned when there is no tile at this place and zoom; the map shows nothing there. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * The tile at column x and row y of the 2^zoom by 2^zoom grid (Web Mercator, from the
     * north-west corner), or null if it cannot be had yet and should be asked for again.
     */
    Tile getTile(int x, int y, int zoom);
}

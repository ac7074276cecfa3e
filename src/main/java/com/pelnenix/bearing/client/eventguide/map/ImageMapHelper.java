/*
 * Converts pixel positions on a map image into Google map coordinates and finds which of the
 * image's tile folders are on the device. The image is treated as a patch of the Web Mercator
 * world, placed by the tile provider's max zoom and row shift. tilesExistLocally stores the map's
 * tile folder in a static field that minZoomForExistingTiles reads, so the latter answers for
 * whichever map was checked last and returns 0 before any check. The constructor turns the image
 * corners into bounds once and hands them to a MapOverScrollListener, which clamps the view's
 * center back onto the image.
 */
package com.pelnenix.bearing.client.eventguide.map;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.model.Map;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;

/**
 * Places an image map on the Google map. The image at full size is the tile grid of the provider's
 * highest zoom (CustomTileProvider.getMaxZoom(), tile level 0), its left edge at longitude -180 and
 * its top edge at the row the provider's y shift maps to row 0. Each lower tile level halves the
 * image: its tiles lie in the folder "tiles" + zoomLevelToResolution(level) of the map's tile
 * folder.
 */
public class ImageMapHelper {

    /** Rows of full-size tiles above the image. */
    private static final int TOP_ROW = -CustomTileProvider.shiftToFitScale(0, CustomTileProvider.getMaxZoom());

    /** The tile folder of the map whose tiles were last looked for, read by minZoomForExistingTiles. */
    private static String tileBaseDir;

    private final Map map;
    private final MapOverScrollListener overscrollListener;

    public ImageMapHelper(Map map) {
        this.map = map;
        // Image y grows downward while latitude grows northward, so the bottom-left pixel (0,
        // height) is the southwest corner and the top-right pixel (width, 0) the northeast one.
        overscrollListener = new MapOverScrollListener(new LatLngBounds(toLatLng(0, map.getHeight()), toLatLng(map.getWidth(), 0)));
    }

    /**
     * @return whether the map's tiles of its current image are on the device; the map's tiles are
     * then the ones minZoomForExistingTiles looks at
     */
    public boolean tilesExistLocally(String eventOid) {
        // Set before the folder is checked, so minZoomForExistingTiles looks at this map's folder
        // even when the check returns false.
        tileBaseDir = map.getFullTileBaseDir(eventOid);
        return tilesExistLocallyForMap(map, eventOid);
    }

    /**
     * @return whether the map's tile folder for its current image holds anything
     */
    public static boolean tilesExistLocallyForMap(Map map, String eventOid) {
        // File.list gives null when the path is not a directory or cannot be read, so a missing
        // folder counts as no tiles.
        String[] files = new File(map.getFullTileBaseDir(eventOid)).list();
        return files != null && files.length > 0;
    }

    /**
     * @param zoomLevel a tile level: 0 at full size, -1 at half size, ...
     * @return the size of the level's image in percent of the full size (100, 50, 25, ...), the
     * suffix of the level's tile folder name
     */
    public static int zoomLevelToResolution(int zoomLevel) {
        // Each level down is one more right shift: 0 gives 100, -1 gives 50, -2 gives 25, and -3
        // gives 12 after integer rounding. A positive level makes the shift count negative, which
        // Java masks to its low five bits, so the result is 0.
        return 100 >> -zoomLevel;
    }

    /**
     * @return the lowest tile level (-2 or -1) whose tile folder the last map looked at has, else 0
     */
    public static int minZoomForExistingTiles() {
        // Tries -2 before -1 so the smallest image level found is returned; levels below -2 are
        // never looked for. A null folder, before any tilesExistLocally call, falls through to 0.
        for (int level = -2; level < 0; level++) {
            if (tileBaseDir != null && new File(tileBaseDir, "tiles" + zoomLevelToResolution(level)).isDirectory()) {
                return level;
            }
        }
        return 0;
    }

    /**
     * @return the point of the Google map at the pixel of the map image
     */
    static LatLng toLatLng(MapPoint point) {
        return toLatLng(point.getX(), point.getY());
    }

    /**
     * @param x pixels from the image's left edge, at full size
     * @param y pixels from the image's top edge, at full size
     */
    static LatLng toLatLng(double x, double y) {
        // Web Mercator: the world is 256 * 2^zoom pixels wide and high at a zoom.
        double worldSize = 256.0 * (1 << CustomTileProvider.getMaxZoom());
        // Fraction of the world's width, from which longitude is linear: at a max zoom of 2 the
        // world is 1024 pixels, so x = 512 gives 0.5 and longitude 0.
        double worldX = x / worldSize;
        // Shifts the image's row 0 down by TOP_ROW tiles of 256 pixels to get the world pixel row
        // before taking the fraction.
        double worldY = (y + 256.0 * TOP_ROW) / worldSize;
        // Inverse Mercator for latitude: a fraction of 0.5 gives sinh(0) = 0, the equator, and
        // smaller fractions give northern latitudes.
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))), worldX * 360 - 180);
    }

    /**
     * @return the middle of the map image
     */
    public LatLng getCenter() {
        // Double division keeps the half pixel of an odd width or height.
        return toLatLng(map.getWidth() / 2.0, map.getHeight() / 2.0);
    }

    public MapOverScrollListener getOverscrollListener() {
        return overscrollListener;
    }

    /**
     * Keeps the middle of the view on the map image.
     */
    public static class MapOverScrollListener {

        private final LatLngBounds bounds;
        private LatLng viewCenter;

        MapOverScrollListener(LatLngBounds bounds) {
            this.bounds = bounds;
        }

        /**
         * Takes the part of the map the view shows now.
         */
        public void initWithGoogleMap(VisibleRegion visibleRegion, GoogleMap googleMap) {
            // Only the center of the visible bounds is kept, and it must be set here first because
            // the other methods all read it.
            viewCenter = visibleRegion.latLngBounds.getCenter();
        }

        /**
         * @return whether the middle of the view is on the image
         */
        public boolean locationInsideMapBounds() {
            return bounds.contains(viewCenter);
        }

        /**
         * @return the point of the image nearest to the middle of the view, or null when the
         * middle is on the image
         */
        public LatLng getScrollToMapPosition(GoogleMap googleMap) {
            if (locationInsideMapBounds()) {
                return null;
            }
            // Clamps latitude and longitude separately into the bounds: with the image spanning
            // latitudes 0 to 5 and the view centered at 10, the latitude becomes 5 while a
            // longitude already inside is kept.
            return new LatLng(Math.max(bounds.southwest.latitude, Math.min(bounds.northeast.latitude, viewCenter.latitude)),
                    Math.max(bounds.southwest.longitude, Math.min(bounds.northeast.longitude, viewCenter.longitude)));
        }

        /**
         * @return the map image's corners
         */
        public LatLngBounds getBounds() {
            return bounds;
        }
    }
}

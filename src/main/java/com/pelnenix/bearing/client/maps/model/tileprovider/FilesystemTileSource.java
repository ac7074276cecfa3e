/*
 * Tile source for tiles kept on disk, where each zoom level maps to a resolution-named tiles
 * folder and each file packs zoom, x and y into one name instead of nested folders. The base path
 * is not set by the constructor: setBasePath must be called, and pathBase and getBaseRelativePath
 * both return it.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

import com.pelnenix.bearing.client.eventguide.map.ImageMapHelper;
import com.pelnenix.util.CCLogger;

public class FilesystemTileSource extends BitmapTileSourceBase {

    protected String _basePath;

    public FilesystemTileSource(String aName, String resourceKey,
            int aTileSizePixels, String aImageFilenameEnding) {
        super(aName, resourceKey, aTileSizePixels,
                aImageFilenameEnding);
    }

    @Override
    public String getTileRelativeFilenameString(final MapTile tile) {
        // Zoom 2, x 1, y 3 and ending ".png" give "/tiles" + the resolution for zoom 2 +
        // "/z2x1y3.png"; the base path is not part of this string.
        final StringBuilder sb = new StringBuilder();
        sb.append("/tiles");
        sb.append(ImageMapHelper.zoomLevelToResolution(tile.getZoomLevel()));
        sb.append("/z");
        sb.append(tile.getZoomLevel());
        sb.append("x");
        sb.append(tile.getX());
        sb.append("y");
        sb.append(tile.getY());
        sb.append(imageFilenameEnding());
        if (DEBUG)
            CCLogger.log("FilesystemTileSource.java:getTileRelativeFilenameString", sb.toString());
        return sb.toString();
    }

    public String pathBase() {
        // Null until setBasePath has been called.
        return _basePath;
    }
    public String getBaseRelativePath() {
        return _basePath;
    }

    public void setBasePath(String baseRelativePath) {
        _basePath = baseRelativePath;
    }
}

/*
 * Base for bitmap tile sources: it holds a name, resource key, tile size and filename ending,
 * builds a tile's relative path from its zoom, x and y, and decodes a tile file into a Drawable.
 * Each instance takes the next value of a static counter when built, so sources are numbered in
 * creation order. A file that exists but fails to decode is deleted and null returned, and running
 * out of memory while decoding also yields null.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.util.Random;

public abstract class BitmapTileSourceBase implements MapTileProviderConstants {

    protected final Random random = new Random();
    protected final String _name;

    /**
     * Shared by every subclass, so numbering runs across all tile source types together.
     */
    private static int GLOBAL_ORDINAL = 0;
    private final int _ordinal;
    private final String _resourceKey;
    private final int _tileSizePixels;
    protected final String _imageFilenameEnding;

    public BitmapTileSourceBase(String aName, String aResourceId, int aTileSizePixels, String aImageFilenameEnding) {
    		_resourceKey = aResourceId;
        // Post-increment: the first source built gets 0, the next 1, and so on.
        _ordinal = GLOBAL_ORDINAL++;
        _name = aName;
        _tileSizePixels = aTileSizePixels;
        _imageFilenameEnding = aImageFilenameEnding;
    }

    public String pathBase() {
        return _name;
    }

    public String imageFilenameEnding() {
        return _imageFilenameEnding;
    }

    public int getTileSizePixels() {
        return _tileSizePixels;
    }

    /**
     * Returns null whenever no bitmap is produced, so callers must treat null as "tile not
     * available".
     */
    public Drawable getDrawable(final String aFilePath) {
        try {
            Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(aFilePath);
            if (bitmap != null) {
                return new BitmapDrawable(ApplicationDelegate.getContext().getResources(), bitmap);
            } else {
                // if we couldn't load it then it's invalid - delete it
                try {
                    // Removes the undecodable file; a failed delete is logged in debug builds and
                    // otherwise ignored.
                    new File(aFilePath).delete();
                } catch (Throwable e) {
                    if (DEBUG)
                        CCLogger.warn("BitmapTileSourceBase.java:getDrawable", "Error deleting invalid file: " + aFilePath + ", " + e);
                }
            }
        } catch (final OutOfMemoryError e) {
            if (DEBUG)
                CCLogger.warn("BitmapTileSourceBase.java:getDrawable", "OutOfMemoryError loading bitmap: " + aFilePath);
            // Asks for garbage collection after the memory failure before falling through to
            // return null.
            System.gc();
        }
        return null;
    }
    
    /**
     * Builds the relative tile path from the zoom level, x (column), y (row) and the file extension.
     */
    public String getTileRelativeFilenameString(MapTile tile){
    	// Goes through pathBase(), which subclasses may override: name "osm", zoom 3, x 4, y 5 and
    	// ending ".png" give "osm/3/4/5.png".
    	return pathBase() + "/" + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + imageFilenameEnding();
    }    

}

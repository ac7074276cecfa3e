/*
 * Supplies Google Maps with map image tiles read from PNG files on the device. Each requested x, y
 * and zoom is shifted into the tile source's own numbering, resolved to a file, and decoded
 * through an LRU bitmap cache keyed by file path. The result is re-encoded as PNG bytes for the
 * Tile. A missing file gives a transparent tile at or above the minimum zoom and no tile below it.
 * An undecodable file shows a grey grid loading tile. The minimum zoom also drives the camera
 * clamp in CustomMapFragment.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.maps.model.tileprovider.MapTile;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CustomTileProvider implements TileProvider {
	
	private static final String TAG = CustomTileProvider.class.getSimpleName();

	public static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

	private FilesystemTileSource tileSource;
	private LruCache<String, Bitmap> tileCache;

	/**
	 * Field initialisers run before the constructor body, so cacheSize is set by the time
	 * initTileCache uses it. For example, a 64 MB heap gives 65536 KB and a 4096 KB cache.
	 */
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	final int cacheSize = maxMemory / 16;
	
	//keep a reference to the transparent tile so we don't have to instantiate it again
	private Bitmap transparentTile;
	
	private static final int LOADING_LINE_COLOR = Color.rgb(200, 192, 192);
	private Drawable loadingTile;
	


	public CustomTileProvider(FilesystemTileSource tileSource){
		this.tileSource = tileSource;
		initTileCache();

	}
	
	private void initTileCache(){
		tileCache = new LruCache<String, Bitmap>(cacheSize) {
	         @Override
	         protected int sizeOf(String key, Bitmap bitmap) {
	             // The cache size will be measured in kilobytes rather than
	             // number of items.
	             return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	         }
	     };	    
	}
	
	public void shutdown(){
		tileCache.evictAll();
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {

        // Only y is shifted; x goes to the tile source unchanged.
        y = shiftToFitScale(y, zoom);

		final File basePathHandle = new File(tileSource.getBaseRelativePath());
		final File file = new File(basePathHandle, tileSource.getTileRelativeFilenameString(new MapTile(mapZoomToTile(zoom), x, y)));
		Tile tile;

		if (file.exists()) {
			final String path = file.getPath();
			// The cache is keyed by the full file path, so the same x and y at different zooms are
			// separate entries.
			Bitmap bitmap = tileCache.get(path);
			if(bitmap==null){
				BitmapDrawable mapTile = (BitmapDrawable) tileSource.getDrawable(file.getPath());
				// if the tile can't be loaded show the loading tile
				if(mapTile==null){
					mapTile = (BitmapDrawable) getLoadingTile();		
				}
				 bitmap = mapTile.getBitmap();
				 // Loading-tile bitmaps are cached under the failing file's path too, so a tile
				 // that failed once keeps showing the grid until it is evicted.
				 tileCache.put(path, bitmap);
			} 

		    // The bitmap is compressed to PNG on every request, including cache hits; the cache
		    // only saves the decode.
		    byte[] data =bitmapToData(bitmap);
		    tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), data);
		} else if (zoom >= getMinZoom()){
			if(DEBUG) CCLogger.warn(TAG, "getTile: no tile");
			final Bitmap transparentTile = getTransparentTile();			
			byte[] data = bitmapToData(transparentTile);
		    tile = new Tile(transparentTile.getWidth(), transparentTile.getHeight(), data);	
		} else {
			// Below the minimum zoom, missing files give NO_TILE, so nothing is drawn there.
			tile = TileProvider.NO_TILE;
		}
		
		return tile;
	}

	public static int getMaxZoom(){
		return 21;
	}

	public int getMinZoom() {
		int minzoomForExistingTiles = ImageMapHelper.minZoomForExistingTiles();
		return getMinZoom(minzoomForExistingTiles);
	}

	public int getMinZoom(int minzoomInt) {
		int result;
		switch(minzoomInt){
		// Maps the helper's value to a Google zoom: -1 gives 20, -2 gives 19, and every other
		// value gives the maximum of 21.
		case -1: result = 20; break;
		case -2: result = 19; break;
		case 0: result =  getMaxZoom(); break;
		case 1: result =  getMaxZoom(); break;
		case 2: result =  getMaxZoom(); break;
		case 3: result =  getMaxZoom(); break;
		default: result =  getMaxZoom();
		}
		
		return result;

	}
	
	// converts the map zoom level to the tile source's zoom level, relative to the max zoom.
	protected static int mapZoomToTile(int zoom){
		// Gives tile-source zoom levels of 0 or below: 21 maps to 0, 20 to -1 and 19 to -2.
		return zoom - getMaxZoom();
	}


	public static int shiftToFitScale(int y, int resolution) {
        final int scale =  mapZoomToTile(resolution);
        int python_y = 0;
        // Offsets y by an amount that depends on the tile zoom: zoom 19 subtracts 30, zoom 20
        // subtracts 60, and any other zoom subtracts 120. For example, y 100 at zoom 20 becomes
        // 40.
        switch (scale) {
        case -2:
            python_y = y - (1 * 30);
            break;
        case -1:
            python_y = y - (2 * 30);
            break;
        default:
            python_y = y - (4 * 30);
            break;
        }

        return python_y;

	}

	private Drawable getLoadingTile() {
		if (loadingTile == null) {
			try {
				int tileSize = 256;
				if (tileSource != null) tileSize = tileSource.getTileSizePixels();
				Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				canvas.drawColor(android.graphics.Color.GRAY);
				paint.setColor(LOADING_LINE_COLOR);
				paint.setStrokeWidth(0);

				// grid lines for loading
				int lineSize = tileSize / 16;
				for (int i = 0; i < tileSize; i+=lineSize) {
					canvas.drawLine(0, i, tileSize, i, paint);
					canvas.drawLine(i, 0, i, tileSize, paint);
				}
				loadingTile = new BitmapDrawable(ApplicationDelegate.getContext().getResources(), bitmap);
			} catch (OutOfMemoryError e) {
				CCLogger.error("TilesOverlay.java:getLoadingTile",
						"OutOfMemoryError getting loading tile");
				System.gc();
			}
		}
		return loadingTile;
	}
	
	private Bitmap getTransparentTile() {
		// One transparent bitmap is made lazily and reused for every missing tile. On
		// OutOfMemoryError it stays null.
		if (transparentTile == null) {
			try {
				int tileSize = 256;
				if (tileSource != null) tileSize = tileSource.getTileSizePixels();
				transparentTile = Bitmap.createBitmap(tileSize, tileSize,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				CCLogger.error("TilesOverlay.java:getTransparentTile",
						"OutOfMemoryError getting loading tile");
				System.gc();
			}
		}
		return transparentTile;
	}

	private byte[] bitmapToData(Bitmap b){
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality argument of 100 has no effect on the output.
	    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    return baos.toByteArray();
	}

}

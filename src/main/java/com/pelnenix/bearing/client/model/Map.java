/*
 * Represents a maps row, either an image map or a geo map, whose settings live as name/value rows
 * in map_settings. Width, height and tile size are read from those rows as integers, with
 * Integer.MIN_VALUE when a setting is absent. The tile folder path is built from the event asset
 * path, "map_tiles/", the map oid and the image update time in milliseconds, so a new image time
 * yields a new folder. Two maps are equal when both their oid and their image update time match.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "maps")
public class Map extends SyncObject implements Parcelable {
	
	private static final String TAG = Map.class.getSimpleName();
	
	/**
	 * getType converts map_type with valueOf, so the stored text must be exactly IMAGE or GEO.
	 */
	public enum MapType {IMAGE, GEO};
	 
	public Map() {
	}

	public Map(Parcel in) {
		super(in);
	}
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
		toReturn.put("map_type", String.class);
		toReturn.put("tile_package_url", String.class);
		toReturn.put("image_updated_at", Date.class);
		return toReturn;
	}	
	
	@Override
	public Set<String> propertyNames() {
		return this.propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<?> propertyType(String columnName) {
		return this.propertyNamesAndTypes().get(columnName);
	}
	
	public String getName() {
		return super.getAsString("name");
	}
	
	public void setName(String name) {
		super.put("name", name);
	}
	
	public String getMapType() {
		return super.getAsString("map_type");
	}
	
	public void setMapType(String mapType) {
		super.put("map_type", mapType);
	}
	
	/**
	 * Each call runs a settings query.
	 */
	public int getHeight() {
		return heightSetting();
	}
	
	public int getWidth() {
		return widthSetting();
	}
	
	public String getTilePackageUrl() {
		return super.getAsString("tile_package_url");
	}
	
	public void setTilePackageUrl(String tilePackageUrl) {
		super.put("tile_package_url", tilePackageUrl);
	}
	
	public Date getImageUpdatedAt() {
		// Read as a UTC date, matching putUTC in the setter.
		return super.getAsUTCDate("image_updated_at");
	}
	
	public void setImageUpdatedAt(Date imageUpdatedAt) {
		super.putUTC("image_updated_at", imageUpdatedAt);
	}
	
	public String toString() {
		return this.getFormattedValues("oid",
										"name",
										"map_type");
	}
	
	public String settingAsStringForName(String name) {

		// Runs one query per call and takes the first row matching this map's oid and the given
		// name.
		MapSetting mapSetting = SyncObject.findFirstByCriteria(MapSetting.class, 
													"map_oid = ? AND name = ?", 
													new String[]{this.getOid(),name});
		return (mapSetting != null) ? mapSetting.getValue() : null;
	}
	
	public int settingAsIntegerForName(String name) {
		String string = settingAsStringForName(name);
		// Integer.MIN_VALUE marks a missing setting; a value that is not numeric throws
		// NumberFormatException.
		return (string == null) ? Integer.MIN_VALUE : Integer.parseInt(string);	
	}
	
	public int widthSetting() {
		return settingAsIntegerForName("map.width");

	}
	
	public int heightSetting() {
		return settingAsIntegerForName("map.height");
	}
	
	public int tileSizeSetting() {
		return settingAsIntegerForName("map.tileSideLength");
	}
	
	public String getFullTileBaseDir(String eventOid){
		
		// The raw string is checked only to log a warning, and the path is built either way.
		String imageUpdatedAtString = getAsString("image_updated_at");
		if (StringUtility.isNullOrEmpty(imageUpdatedAtString)) {
			CCLogger.warn(TAG, "getFullTileBaseDir: image updated at was null!  Versioning may not operate correctly." );
		}
				
		String parentDirForMap = getParentDirForMap(eventOid);
		String tileFolderName = getTileFolderName();
		
		// Example: parent ".../map_tiles/abc" and folder "12345" give ".../map_tiles/abc/12345". A
		// null image time puts "null" in the path.
		String toReturn = parentDirForMap +"/" + tileFolderName;
		return toReturn;
	}
	
	public String getParentDirForMap(String eventOid){
		
		String mapTitlesBaseDirectory = getMapTilesBaseDirectory(eventOid);
		String oid = getOid();
		
		// No separator is added here, because the base path already ends with "/".
		String toReturn = mapTitlesBaseDirectory + oid;
		return toReturn;
	}
	
	public String getTileFolderName(){
		String tileFolderName = null;
		Date imageUpdatedAtDate = getImageUpdatedAt();
		if (null == imageUpdatedAtDate) {
			CCLogger.error(TAG, "getTileFolderName: imageUpdatedAt is null for map=" + this);
		} else {
			// The folder name is the update time in milliseconds since the epoch.
			tileFolderName = String.valueOf(imageUpdatedAtDate.getTime());
		}
		return  tileFolderName;
	}
	
	private String getMapTilesBaseDirectory(String eventOid){
		String eventAssetDir = FileManager.getEventAssetAbsolutePath(eventOid);
		// Appended directly, so the event asset path must already end with a separator.
		String mapTiles = eventAssetDir + "map_tiles/";
		return mapTiles;
	}
	
	public MapType getType() {
		// A value other than IMAGE or GEO throws IllegalArgumentException, and a null value throws
		// NullPointerException.
		return MapType.valueOf(this.getMapType()); 
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {

		boolean toReturn = false;
		// Both the oid and the image time must match, and null matches only null, so the same map
		// with a newer image is not equal to the old one.
		if(obj instanceof Map){

			Map map = (Map) obj;

			if(this.getOid()!=null){
				toReturn = this.getOid().equals(map.getOid());
			} else {
				toReturn = map.getOid()==null;
			}

            // ...and imageUpdatedAt too!
            if (getImageUpdatedAt() != null) {
                toReturn &= getImageUpdatedAt().equals(map.getImageUpdatedAt());
            } else {
                toReturn &= (map.getImageUpdatedAt() == null);
            }

		} else {
			// A non-Map argument falls back to the base class's equality.
			toReturn = super.equals(obj);
		}

		return toReturn;
	}

	public static String getMapTypeStringForMetrics(Map map) {
		String mapTypeString = null;

		// A null map is reported as a geo map.
		MapType mapType = MapType.GEO;

		if (map != null) {
			mapType = map.getType();
		}

		if (MapType.IMAGE == mapType)
			mapTypeString = TrackedParameterContext.ACTION_CONTEXT_IMAGE_MAP.toString();
		else if (MapType.GEO == mapType)
			mapTypeString = TrackedParameterContext.ACTION_CONTEXT_GEO_MAP.toString();
		else
			mapTypeString = "undefined map_type";

		return mapTypeString;
	}

    public static final Parcelable.Creator<Map> CREATOR =
            new Parcelable.Creator<Map>() {

                public Map createFromParcel(Parcel p) {
                    return new Map(p);
                }

                public Map[] newArray(int size) {
                    return new Map[size];
                }
            };

}

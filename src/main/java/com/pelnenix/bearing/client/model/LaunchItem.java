/*
 * Represents a launch_items row, a parcelable launch entry, with lookups for the entries the user
 * may see and builders for its icon. getAllViewableItems loads every row ordered by
 * sequence_number, then drops each row that GroupRestriction denies. getLoadable builds a fallback
 * image from a string resource named "ic_" plus the icon name, filled in with the device's density
 * bucket. It then wraps any themed image JSON in a SizedLoadable that uses that fallback. Both are
 * sized for tablet or phone and for screen density.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableDisplayMetrics;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.CCLogger;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject implements Parcelable, INavigable{
	
	private static final String TAG = LaunchItem.class.getSimpleName();

    public LaunchItem(){}

    public LaunchItem(Parcel in){
        super(in);
    }
    
    public static boolean isActivityFeedInEventGuide(){
    	// Matches the url exactly, whereas isBadgeable only checks that the url contains the same
    	// text.
    	return LaunchItem.getCount(LaunchItem.class, "url = 'nx://eventCompass'") > 0;
    }
    
	public static List<LaunchItem> getAllViewableItems() {
		// Null criteria selects every row, sorted ascending by sequence_number.
		List<LaunchItem> launchItems = LaunchItem.findByCriteria(LaunchItem.class, null, String.format("%s ASC", "sequence_number"));

		int count = launchItems.size();
		// Walks backwards so that remove(i) shifts only entries already checked. Example: removing
		// index 2 of 4 leaves indexes 0 and 1, still to be visited, in place.
		for(int i = count - 1; i >= 0; i--){
			// Runs one restriction query per item.
			if(!GroupRestriction.isUserAllowedToViewEntity("launch_items", launchItems.get(i).getOid())) {
				launchItems.remove(i);
			}
		}
		
		return launchItems;
	}
	
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
    	toReturn.put("display_name", String.class);
    	toReturn.put("url", String.class);
    	toReturn.put("sequence_number", Integer.class);
    	toReturn.put("icon_name", String.class);
    	toReturn.put("auth_required", Boolean.class);
    	toReturn.put("app_url", String.class);
		return toReturn;
	}
	
	@Override
	public Set<String> propertyNames() {
		return this.propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String propertyName) {
		return this.propertyNamesAndTypes().get(propertyName);
	}
	
	public String getName() {
		return super.getAsString("name");
	}

	public void setName(String name) {
		super.put("name", name);
	}
	
	public String getDisplayName() {
		return super.getAsString("display_name");
	}

	public void setDisplayName(String displayName) {
		super.put("display_name", displayName);
	}
	
	@Override
	public String getUrl() {
		return super.getAsString("url");
	}

	public void setUrl(String url) {
		super.put("url", url);
	}
	
	public int getSequenceNumber() {
		return this.getAsIntPrimitive("sequence_number");
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		super.put("sequence_number", sequenceNumber);
	}
	
	
	public void setIconName(String iconName) {
		super.put("icon_name", iconName);
	}

	public String getIconName() {
		return super.getAsString("icon_name");
	}
	

    public boolean isLocked(){
		// Unboxes the Boolean, so auth_required must be set; a null value throws
		// NullPointerException.
		return this.getAuthRequired();
    }
	
	public Boolean getAuthRequired() {
		return super.getAsBoolean("auth_required");
	}

	public void setAuthRequired(Boolean authRequired) {
		super.put("auth_required", authRequired);
	}
	
	public String getAppUrl() {
		return super.getAsString("app_url");
	}

	public void setAppUrl(String appUrl) {
		super.put("app_url", appUrl);
	}

    public boolean isBadgeable(){
    	// A null or empty url becomes "", so contains never receives null.
    	String url = TextUtils.isEmpty(getUrl()) ? "" : getUrl();
		return url.contains("nx://eventCompass");
    }

	
	public String toString() {
		// Formats only these columns, in this order.
		return this.getFormattedValues("oid", 
										"name",
										"display_name",
										"icon_name",
										"sequence_number",
										"url",
										"auth_required");
	}
	
    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<LaunchItem> CREATOR =
        new Parcelable.Creator<LaunchItem>() {

            public LaunchItem createFromParcel(Parcel p) {
                // Rebuilds the item through the Parcel constructor, which hands reading to the
                // base class.
                return new LaunchItem(p);
            }

            public LaunchItem[] newArray(int size) {
                return new LaunchItem[size];
            }
    };

	public ILoadable getLoadable(Resources resources) {
		// The fallback name is "ic_" plus the icon name; for example, icon "map" gives "ic_map".
		return getLoadable(this.getIconName(), this.getThemedIconName(), resources);
	}
	
	public static ILoadable getLoadable(String iconName, String iconFallbackName, Resources resources){
		
		// May be null, in which case only the fallback is returned.
		JSONObject json = ResourceProxy.getThemedImageJsonForKey(iconName);
		ILoadable theFallbackLoadable = null;
		
		Context context = ApplicationDelegate.getContext();
		Resources res = context.getResources();
		int density = res.getDisplayMetrics().densityDpi;
		// The icon's edge length depends on the tablet flag and the density bucket, and is used
		// for both width and height.
		int size = LoadableDisplayMetrics.iconDimension(ApplicationDelegate.isTablet(), BucketUtil.DisplayBucket.valueOf(density).value());
		
		
		try {
			
			// Look up the string resource holding the path of the fallback image for this density bucket
			Class<?> strClass = R.string.class;
            // Finds the R.string field named by iconFallbackName through reflection. A missing
            // name throws NoSuchFieldException, which is logged and leaves the fallback null.
            Field f = strClass.getDeclaredField(iconFallbackName);
            // Reads the static field's resource id and formats that string with the bucket's name
            // in lower case. Locale.ENGLISH keeps the lowercasing from changing with the device
            // locale.
            String imagePath = res.getString(f.getInt(iconFallbackName), BucketUtil.DisplayBucket.valueOf(density).toString().toLowerCase(Locale.ENGLISH));
            
            // Size the themed fallback loadable as well
            theFallbackLoadable = new ThemedLoadable(imagePath);
    		// The fallback is sized on its own and has no further fallback.
    		theFallbackLoadable = new SizedLoadable(theFallbackLoadable, null, size, size);
		} catch (NoSuchFieldException e) {
			CCLogger.warn(TAG, "getLoadable:", "failed to generate default for " + iconFallbackName);
		} catch (IllegalAccessException e) {
			CCLogger.warn(TAG, "getLoadable:", "failed to generate default for " + iconFallbackName);
        }
		
		// With themed JSON, the sized themed image is primary and the fallback is used only if it
		// fails to load.
		if(json != null){
			
			// Theme and size the loadable, using the fallback when it can't be loaded
			ILoadable themedLoadable = new ThemedLoadable(json);
			ILoadable loadable = new SizedLoadable(themedLoadable, theFallbackLoadable, size, size);

			// Tint is applied only when resources were passed and the loadable reports that it can
			// be tinted.
			if (resources != null && loadable.isTintable()) {
				loadable.setThemedTintColor(resources.getColor(com.pelnenix.app0V0rELgfuM.R.color.event_icons_tint));
			}
			return loadable;
		}
		
		// Without themed JSON the result is the fallback alone, which is null if its resource
		// lookup failed.
		return theFallbackLoadable;
	}
	
	public String getAssetPath(){
		JSONObject json = ResourceProxy.getThemedImageJsonForKey(this.getIconName());
		if(json != null){
			// optString gives "" when the JSON has no "path" key.
			return json.optString("path");
		} else {
			return null;
		}
	}
	
	
	public String getAssetUrl(){
		JSONObject json = ResourceProxy.getThemedImageJsonForKey(this.getIconName());
		if(json != null){
			// optString gives "" when the JSON has no "uri" key.
			return json.optString("uri");
		} else {
			return null;
		}
	}
	
	
	public String getThemedIconName(){
		// A null icon name gives "ic_null".
		return "ic_" + getIconName();
	}
}

package com.pelnenix.bearing.client.maps.view.overlay;

import android.graphics.Point;

import com.pelnenix.bearing.client.maps.model.MapPoint;

/**
 * An item with an associated geographical location (latitude/longitude) for
 * Android mapping.
 */
public class OverlayItem {

	public final String mTitle;
	public final String mDescription;
	public final MapPoint mGeoPoint;
	public final String mUid;
	
	/**
	 * Set once per instance in the constructor as a 26 x 94 point; this class never reads it.
	 */
	protected final Point DEFAULT_MARKER_SIZE;

	/**
	 * Create a new overlay item.
	 * 
	 * @param aTitle
	 *            The title to show in the item.
	 * @param aDescription
	 *            The text to show in the item.
	 * @param aGeoPoint
	 *            The position of the item.
	 */
	public OverlayItem(String aTitle, String aDescription, MapPoint aGeoPoint) {
		// Delegates with a null uid, so items built this way have mUid == null.
		this(null, aTitle, aDescription, aGeoPoint);
	}
	
	/**
	 * Create a new overlay item.
	 * 
	 * @param aTitle
	 *            The title to show in the item.
	 * @param aDescription
	 *            The text to show in the item.
	 * @param aGeoPoint
	 *            The position of the item.
	 */
	public OverlayItem(String aUid, String aTitle, String aDescription, MapPoint aGeoPoint) {
		mTitle = aTitle;
		mDescription = aDescription;
		mGeoPoint = aGeoPoint;
		mUid = aUid;
		
		DEFAULT_MARKER_SIZE = new Point(26, 94);
	}

	
	
	
}

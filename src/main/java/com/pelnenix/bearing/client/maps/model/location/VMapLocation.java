/*
 * Wraps one map location record held in a ContentValues and copies its names, ids, coordinate
 * string, date range and latitude/longitude into fields once, when constructed. Only the
 * ContentValues goes into a Parcel, so the Parcel constructor rebuilds every field by running the
 * same init on it. Bounds come from parsing the coordinate string into a Rect, and the map point
 * is that rectangle's centre.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.geometry.util.GeometryUtility;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

public class VMapLocation implements Parcelable, CCMapConstants {

    String _entityName;
    String _locationName;
    String _locationOid;
    String _coordinates;
    String _startEndDate;
    String _tableName;
    String _entityRecordOid;
    Double _latitude;
    Double _longitude;
    ContentValues _contentValues;

    public VMapLocation(ContentValues value) {
        // Kept so writeToParcel can write the record as it was received; the fields below are read
        // from it only here, in init.
        _contentValues = value;
        init(value);
    }
    
    public VMapLocation(Parcel in) {
        // Reads back the ContentValues written by writeToParcel; a null class loader makes Android
        // use its default loader.
        _contentValues = (ContentValues) in.readParcelable(null);
        init(_contentValues);
    }

    void init(ContentValues value) {
        _entityName = value.getAsString("entity_name");
        // Falls back to activity_name when entity_name is absent, so records keyed either way
        // still get a display name.
        if (_entityName == null) {
            _entityName = value.getAsString("activity_name");
        }
        _locationName = value.getAsString("location_name");
        _locationOid = value.getAsString("location_oid");
        _coordinates = value.getAsString("coordinates");
        // Start and end collapse into one display string, which is empty when both are missing.
        _startEndDate = formatStartEndDate(value.getAsString("start_datetime"), value.getAsString("end_datetime"));
        _tableName = value.getAsString("entity_table_name");
        _entityRecordOid = value.getAsString("entity_record_oid");
        // getAsDouble gives null, not 0, when the key is missing or can't be converted, so callers
        // must handle null coordinates.
        _latitude = value.getAsDouble("latitude");
        _longitude = value.getAsDouble("longitude");
    }

    /**
     * A null query never matches. Names match case-insensitively as substrings, the date string
     * matches case-sensitively as a substring, and the location oid only on exact equality: "cafe"
     * finds a location named "Main Cafe", but an oid must be typed in full.
     */
    public boolean containsString(String compare) {
        return compare != null && (StringUtility.stringInStringIgnoreCase(_entityName, compare)
                || StringUtility.stringInStringIgnoreCase(_locationName, compare) || _startEndDate.contains(compare)  || _locationOid.equals(compare));
    }
    
    public String getLocationName() {
    	return _locationName;
    }

    public String getName() {
        return _entityName;
    }

    public String getCoordinates() {
        return _coordinates;
    }

    public String getLocationOid() {
        return _locationOid;
    }

    public Double getLatitude() {
        return _latitude;
    }

    public Double getLongitude() {
        return _longitude;
    }

    /**
     * Both arguments may be null; only when both are does it skip the formatter and return "".
     */
    String formatStartEndDate(String startDate, String endDate) {
        if (startDate == null && endDate == null) {
            return "";
        } else {
            return DateUtility.formatDisplayableStartAndEndDate(startDate, endDate);
        }
    }

    public Rect getBounds() {
        // Parses the coordinate string on every call and builds no cache, so callers that need the
        // bounds often should keep the result.
        GeometryUtility geometry = new GeometryUtility();
        return geometry.rectangleFromString(getCoordinates());
    }

    public MapPoint getPoint() {
        // Rect centres use integer maths, so bounds of (10, 20, 30, 60) give the point (20, 40).
        Rect rect = getBounds();
        return new MapPoint(rect.centerX(), rect.centerY());
    }

    /**
     * PARCELABLE METHODS
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The derived fields are not written; the reading side rebuilds them from the
        // ContentValues.
        dest.writeParcelable(_contentValues, 0);
    }

    /**
     * Android uses this creator to rebuild instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<VMapLocation> CREATOR = new Parcelable.Creator<VMapLocation>() {

            public VMapLocation createFromParcel(Parcel in) {
                return new VMapLocation(in);
            }

            public VMapLocation[] newArray(int size) {
                return new VMapLocation[size];
            }
        };
}

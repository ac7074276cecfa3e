/*
 * Holds an unchangeable summary of an event for directory listings. fromJSON builds it from a hub
 * directory entry and fromEvent from a stored Event, and both go through the one private
 * constructor. Days stay as the stored text. getStartDate and getEndDate parse that text on each
 * call, and compareTimeOrderOfLightWeightEvent orders events by comparing it directly. Instances
 * pass between Android components as Parcelables, written and read back in one fixed field order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The few values of an event that a directory row shows, taken from the hub's directory JSON (whose
 * fields are the events table's columns) or from a stored Event. Dates are days, "yyyy-MM-dd".
 */
public class LightWeightEvent implements Parcelable {
    private static final String TAG = LightWeightEvent.class.getSimpleName();
    /**
     * Zero-padded and fixed width, so comparing two such strings as text orders them by day;
     * compareTimeOrderOfLightWeightEvent depends on this.
     */
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    /**
     * All fields are final and set once, so an instance never changes after construction; any text
     * field may be null when its source lacked it.
     */
    private final String oid;
    private final String name;
    private final String locality;
    private final String iconUrl;
    private final String type;
    private final String directoryInfoUrl;
    private final String startDate;
    private final String endDate;
    private final boolean isPreview;
    private final boolean isHidden;

    private LightWeightEvent(String oid, String name, String locality, String iconUrl, String type,
            String directoryInfoUrl, String startDate, String endDate, boolean isPreview, boolean isHidden) {
        this.oid = oid;
        this.name = name;
        this.locality = locality;
        this.iconUrl = iconUrl;
        this.type = type;
        this.directoryInfoUrl = directoryInfoUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.isPreview = isPreview;
        this.isHidden = isHidden;
    }

    /** @return the event of one entry of the hub's directory "events" list */
    public static LightWeightEvent fromJSON(JSONObject json) {
        // The null fallback makes missing text fields null rather than empty strings. Missing or
        // non-boolean flags become false.
        return new LightWeightEvent(json.optString("oid", null), json.optString("name", null),
                json.optString("locality", null), json.optString("icon_url", null),
                json.optString("event_type", null), json.optString("directory_info_url", null),
                json.optString("start_date", null), json.optString("end_date", null),
                json.optBoolean("is_preview"), json.optBoolean("is_hidden"));
    }

    /** @return the event of a stored events row */
    public static LightWeightEvent fromEvent(Event event) {
        // The stored flag may be absent, so a null Boolean is read as not hidden.
        Boolean hidden = event.getAsBoolean("is_hidden");
        return new LightWeightEvent(event.getOid(), event.getName(), event.getLocality(), event.getIconUrl(),
                event.getType(), event.getDirectoryInfoUrl(), event.getStartDateAsString(),
                event.getEndDateAsString(), event.isPreview(), hidden != null && hidden);
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getLocality() {
        return locality;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** @return the directory's kind of event, "locked" for one behind an access check */
    public String getType() {
        return type;
    }

    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    public boolean getIsPreview() {
        return isPreview;
    }

    /** @return whether the directory lists the event only when asked for hidden events */
    public boolean getIsHidden() {
        return isHidden;
    }

    /** @return the first day, at midnight on the device */
    public Calendar getStartDate() {
        return toCalendar(startDate);
    }

    /** @return the last day, at midnight on the device */
    public Calendar getEndDate() {
        return toCalendar(endDate);
    }

    /** @return the first day as the database keeps it, "yyyy-MM-dd" */
    public String getStartDateAsString() {
        return startDate;
    }

    /** @return the last day as the database keeps it, "yyyy-MM-dd" */
    public String getEndDateAsString() {
        return endDate;
    }

    /**
     * @return -1 when this event comes first (by first day, then by last day), 1 when it comes
     * later, 0 when both have the same days
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent other) {
        // Both events must have non-null days, and a tie on the first day falls through to the
        // last day. signum turns String.compareTo's distance into exactly -1, 0 or 1. For example,
        // start months 09 and 11 differ at the digit 0 against 1, giving a negative distance and
        // so -1.
        int order = startDate.compareTo(other.startDate);
        if (order == 0) {
            order = endDate.compareTo(other.endDate);
        }
        return Integer.signum(order);
    }

    private static Calendar toCalendar(String day) {
        // Starts from the current moment, so an unreadable day is logged and leaves the calendar
        // at now instead of throwing.
        Calendar calendar = Calendar.getInstance();
        try {
            // Parses in the device's default time zone, giving local midnight of that day;
            // Locale.US keeps digit parsing independent of the device language.
            calendar.setTime(new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(day));
        } catch (ParseException e) {
            CCLogger.error(TAG, "toCalendar", "Unreadable day " + day);
        }
        return calendar;
    }

    /*
     * PARCELABLE
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the strings and then the booleans, each in constructor order. createFromParcel
        // reads them back by index, so adding a field means changing both sides and their indexes
        // together.
        dest.writeStringArray(new String[] {oid, name, locality, iconUrl, type, directoryInfoUrl, startDate, endDate});
        dest.writeBooleanArray(new boolean[] {isPreview, isHidden});
    }

    public static final Creator<LightWeightEvent> CREATOR = new Creator<LightWeightEvent>() {
        @Override
        public LightWeightEvent createFromParcel(Parcel in) {
            // Must read in the order writeToParcel wrote: the string array first, then the boolean
            // array.
            String[] s = in.createStringArray();
            boolean[] b = in.createBooleanArray();
            return new LightWeightEvent(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], b[0], b[1]);
        }

        @Override
        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };
}

/*
 * Holds one booking's JSON fields and turns them into display rows. Subclasses pass in their data
 * with setData and build their rows with the helper methods. Each helper adds a labelled ViewItem
 * only when the field has a value. Times are read with one fixed pattern in the selected event's
 * time zone (or the device zone) and formatted back in that same zone.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One travel booking of the user (an attachment of the event: its data is the JSON of the
 * booking's fields), shown as a header and a row for each field that has a value.
 */
public abstract class TravelData {

    /** How the times of the bookings are stored, in the event's time zone. */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Starts as an empty object, so the helpers never see null even before setData is called.
     */
    private JSONObject data = new JSONObject();

    /** @return the header and the rows of the booking, in the order they are shown */
    public abstract List<Object> generateDetailedListItem();

    public abstract int getIcon();

    public void setData(JSONObject data) {
        // A null argument is replaced by an empty object, so every field then reads as absent.
        this.data = data == null ? new JSONObject() : data;
    }

    /** @return the field's time in the event's time zone, or null when it has none */
    Calendar getCalendarFromKey(String key) {
        // optString returns an empty string for a missing key, which is treated as "no time".
        String value = data.optString(key);
        Date date = TextUtils.isEmpty(value) ? null : DateUtility.stringToDate(DATE_PATTERN, value, getTimeZone(), false);
        if (date == null) {
            return null;
        }
        // The calendar is built in the same zone used for parsing, so formatting it shows
        // event-local time rather than device time.
        Calendar calendar = Calendar.getInstance(getTimeZone());
        calendar.setTime(date);
        return calendar;
    }

    private static TimeZone getTimeZone() {
        TimeZone timeZone = Event.getSelectedEventTimeZone();
        // Falls back to the device's zone when no event zone is selected.
        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    /** Adds a row of the field's text, when it has one. */
    void addTravelDataViewItemTypeString(List<Object> listItems, String key, int labelRes) {
        String value = data.optString(key);
        if (!TextUtils.isEmpty(value)) {
            listItems.add(new ViewItem(labelRes, value));
        }
    }

    /**
     * Adds a row of the field's time, when it has one.
     *
     * @param mode 0 for its date, 1 for its time of day
     */
    void addTravelDataViewItemTypeCalendar(List<Object> listItems, String key, int labelRes, int mode) {
        Calendar calendar = getCalendarFromKey(key);
        if (calendar != null) {
            // Mode 0 shows weekday, month, day and year. Any other mode, not just 1, shows the
            // time of day, such as "3:05 PM".
            listItems.add(new ViewItem(labelRes, format(calendar, mode == 0 ? "EEE, MMM d, yyyy" : "h:mm a")));
        }
    }

    /** @return the time as the pattern shows it, in the time's own time zone */
    public static String format(Calendar calendar, String pattern) {
        // Uses the device locale for names, and the zone of the calendar rather than the device's,
        // so the shown time matches the zone the calendar was built in.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * A labelled row of a booking.
     */
    public static class ViewItem {
        private final int labelRes;
        private final String value;

        ViewItem(int labelRes, String value) {
            this.labelRes = labelRes;
            this.value = value;
        }

        /** @return the string resource of the row's label */
        public int getLabelRes() {
            return labelRes;
        }

        public String getValue() {
            return value;
        }
    }
}

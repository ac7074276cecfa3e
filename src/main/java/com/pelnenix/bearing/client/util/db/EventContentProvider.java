/*
 * Answers read-only queries for the event whose database is currently open, routing each URI name
 * to a view, a table or a computed list of days. Dates are converted between the event's time zone
 * and the UTC text stored in start_datetime. dayBounds turns a day into a UTC range for filtering,
 * and scheduleDates turns UTC starts back into local days. Every cursor is bound to the date-less
 * name URI from buildEntityUri, so writers need to notify only that one URI.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Read-only provider over the database of the event in use. Its URIs are
 * content://com.pelnenix.app0V0rELgfuM.event.provider/&lt;event oid&gt;/&lt;name&gt;[/&lt;date&gt;], where the
 * name is an entity (a table, named with "-" for "_", e.g. "launch-items") or a list; entity and
 * list URIs of a name are the same, so a change of an entity reaches the lists of the same name.
 * Queries answer:
 * <ul>
 * <li>"activity-tracks": the schedule rows (view a_v_activity_tracks); with a date segment
 * "yyyy-MM-dd" only the activities starting that day in the event's time zone;</li>
 * <li>"my-schedule": the user's schedule rows (view a_v_my_schedule_activity_tracks);</li>
 * <li>"schedule_dates": one row per day with activities, columns _id and date ("yyyy-MM-dd", in the
 * event's time zone), in order;</li>
 * <li>"custom-lists": the custom list items; any other name: the table of that entity.</li>
 * </ul>
 * A cursor is notified of changes to the URI of its name. A URI of another event than the one in
 * use gets no cursor.
 */
public class EventContentProvider extends ContentProvider {

    private static final String TAG = EventContentProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.pelnenix.app0V0rELgfuM.event.provider";

    /**
     * The layout of both the date segment and the schedule_dates output.
     */
    private static final String DAY_FORMAT = "yyyy-MM-dd";
    /**
     * start_datetime is read and compared in this layout, in UTC. Its fixed width makes text
     * comparison follow time order.
     */
    private static final String UTC_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * @return the URI of an entity of the event, or an empty builder without an event
     */
    public static Uri.Builder buildEntityUri(String eventOid, String entity) {
        if (eventOid == null) {
            // An empty builder builds an empty URI, so callers without an event get no usable URI
            // rather than an exception.
            return new Uri.Builder();
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(eventOid).appendPath(entity);
    }

    /**
     * @return the URI of an entity of the event, or an empty builder without an event
     */
    public static Uri.Builder buildEntityUri(Event event, String entity) {
        return buildEntityUri(event == null ? null : event.getOid(), entity);
    }

    /**
     * @return the URI of a list of the event, or an empty builder without an event
     */
    public static Uri.Builder buildListUri(Event event, String list) {
        return buildEntityUri(event, list);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first segment must equal the oid of the open event database. A URI for another
        // event, or one without a name, gets null instead of another event's rows.
        if (uri.getPathSegments().size() < 2 || !uri.getPathSegments().get(0).equals(StorageManager.getEventDatabaseOid())) {
            CCLogger.warn(TAG, "query", "no database for " + uri + ", database in use: " + StorageManager.getEventDatabaseOid());
            return null;
        }
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null) {
            return null;
        }
        String name = uri.getPathSegments().get(1);
        // Only the third segment is read as a date; any further segments are ignored.
        String date = uri.getPathSegments().size() > 2 ? uri.getPathSegments().get(2) : null;

        Cursor cursor;
        if ("schedule_dates".equals(name)) {
            cursor = scheduleDates(db, selection, selectionArgs);
        } else {
            String table;
            if ("activity-tracks".equals(name)) {
                table = "a_v_activity_tracks";
            } else if ("my-schedule".equals(name)) {
                table = "a_v_my_schedule_activity_tracks";
            } else if ("custom-lists".equals(name)) {
                table = "custom_list_items";
            } else {
                // Any other name maps to a table by turning - into _, so launch-items reads
                // launch_items.
                table = name.replace('-', '_');
            }
            if (date != null) {
                String[] bounds = dayBounds(date);
                // An unparsable date leaves the query unfiltered rather than failing.
                if (bounds != null) {
                    // concatenateWhere puts the day range first and ANDs the caller's selection
                    // after it. The bounds likewise go first in the arguments, to fill the two
                    // leading placeholders.
                    selection = DatabaseUtils.concatenateWhere("start_datetime >= ? AND start_datetime < ?", selection);
                    selectionArgs = selectionArgs == null ? bounds : DatabaseUtils.appendSelectionArgs(bounds, selectionArgs);
                }
            }
            cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder, null);
        }

        if (cursor != null && getContext() != null) {
            // Bound to the name URI without the date, so one change notified on the entity
            // refreshes every date-filtered cursor of it.
            cursor.setNotificationUri(getContext().getContentResolver(),
                    buildEntityUri(uri.getPathSegments().get(0), name).build());
        }
        return cursor;
    }

    /** @return the days, in the event's time zone, that activities start on */
    private Cursor scheduleDates(SQLiteDatabaseHolder db, String selection, String[] selectionArgs) {
        // The starts arrive sorted, so this set's insertion order is day order, and repeats of a
        // day collapse into its first occurrence.
        Set<String> days = new LinkedHashSet<String>();
        // The caller's selection applies here, but projection and sortOrder are ignored for this
        // name.
        Cursor starts = db.query("a_v_activity_tracks", new String[] {"start_datetime"}, selection, selectionArgs,
                null, null, "start_datetime", null);
        if (starts != null) {
            try {
                SimpleDateFormat utc = utcFormat();
                SimpleDateFormat day = dayFormat();
                while (starts.moveToNext()) {
                    String start = starts.getString(0);
                    if (start != null) {
                        try {
                            // Parsed as UTC and reformatted in the event zone. In a zone two hours
                            // ahead of UTC, a start at 23:00 UTC lands on the following local day.
                            days.add(day.format(utc.parse(start)));
                        } catch (ParseException e) {
                            CCLogger.warn(TAG, "scheduleDates", "bad start_datetime " + start);
                        }
                    }
                }
            } finally {
                starts.close();
            }
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "date"});
        long id = 0;
        for (String d : days) {
            // _id counts up from 0 in date order.
            cursor.addRow(new Object[] {id++, d});
        }
        return cursor;
    }

    /** @return the UTC start and end of the day in the event's time zone, or null for a bad day */
    private static String[] dayBounds(String date) {
        try {
            // Parsed in the event zone, so start is the instant of that day's local midnight.
            Date start = dayFormat().parse(date);
            Calendar calendar = Calendar.getInstance(eventTimeZone());
            calendar.setTime(start);
            // The Calendar uses the event zone, so the next midnight is found by calendar day. On
            // a daylight-saving change the range is 23 or 25 hours, not 24.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            SimpleDateFormat utc = utcFormat();
            // Both bounds are rendered in UTC to compare with the stored starts. Two hours ahead
            // of UTC, the day runs from 22:00:00.000 on the previous UTC day to 22:00:00.000 on
            // its own.
            return new String[] {utc.format(start), utc.format(calendar.getTime())};
        } catch (ParseException e) {
            CCLogger.warn(TAG, "dayBounds", "bad date " + date);
            return null;
        }
    }

    private static TimeZone eventTimeZone() {
        TimeZone zone = Event.getSelectedEventTimeZone();
        // Without a selected event zone, the device default is used for both parsing and
        // formatting.
        return zone == null ? TimeZone.getDefault() : zone;
    }

    /**
     * A new instance is made per call because SimpleDateFormat is not thread-safe, and provider
     * queries can run on several threads at once.
     */
    private static SimpleDateFormat dayFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT, Locale.US);
        format.setTimeZone(eventTimeZone());
        return format;
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }
}

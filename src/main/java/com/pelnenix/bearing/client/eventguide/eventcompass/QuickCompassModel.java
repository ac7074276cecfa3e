/*
 * Queries the activities table for rows that have not yet ended and that start no later than the
 * end of today in the event's time zone. It then drops rows the user's groups may not see. If any
 * kept row has already started, all started rows are taken; otherwise only the earliest later
 * start and its ties are taken. Each kept row becomes a small JSON object, and the two flags tell
 * callers which case the list holds. loadWithMore rebuilds everything on each call and must run
 * before the getters report anything.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.database.Cursor;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activities of the quick compass card: those happening now, or else the next ones starting
 * today (all that start at that same time). Each item has the activity's "oid", "name" and
 * "startTime" (its start as the time of day in the event's time zone). Only activities the user's
 * groups may see count.
 */
public class QuickCompassModel extends Model<JSONArray> {

    private static final String TAG = QuickCompassModel.class.getSimpleName();

    private final List<JSONObject> items = new ArrayList<JSONObject>();
    private boolean happeningNow;
    private boolean upcoming;

    /** @return true when the items are happening now */
    public boolean isHappeningNow() {
        return happeningNow;
    }

    /** @return true when the items start later today */
    public boolean isUpcoming() {
        return upcoming;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    /** Finds the activities of this moment in the event database in use. */
    @Override
    public void loadWithMore(boolean more) {
        // Reset so that a second load does not mix old rows or flags with new ones.
        items.clear();
        happeningNow = false;
        upcoming = false;
        // Falls back to the device zone when no event zone is known. The zone decides both the
        // end-of-day bound and the shown start times.
        TimeZone timeZone = Event.getSelectedEventTimeZone();
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        // Activity times are stored in UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        // Times are compared as text. The fixed-width, zero-padded format makes string order equal
        // time order, which the query and the checks below rely on.
        String nowUtc = utc.format(now);

        // The end of today is worked out in the event's zone and then written in UTC, so the
        // bounds match the stored times. Ordering by start puts running activities first, then
        // later ones earliest first, with names compared ignoring case.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(
                "SELECT oid, name, start_datetime FROM activities WHERE end_datetime > ? AND start_datetime <= ?"
                        + " ORDER BY start_datetime, name COLLATE NOCASE",
                new String[] {nowUtc, utc.format(DateUtility.endOfDay(now, timeZone))});
        if (cursor != null) {
            // The start of the first upcoming row kept. Later rows are kept only if they start at
            // exactly this time.
            String nextStart = null;
            while (cursor.moveToNext()) {
                String oid = cursor.getString(0);
                String start = cursor.getString(2);
                if (!GroupRestriction.isUserAllowedToViewEntity("activities", oid)) {
                    continue;
                }
                // Example: at 10:00 UTC, a row starting at 09:30 is running and sets happeningNow.
                // Because sorting puts every running row first, later rows then fall to the
                // continue below.
                if (start.compareTo(nowUtc) <= 0) {
                    happeningNow = true;
                } else if (!happeningNow && (nextStart == null || nextStart.equals(start))) {
                    nextStart = start;
                    upcoming = true;
                } else {
                    continue;
                }
                // A start that fails to parse, or a JSON failure, only drops that row after a
                // warning. The flags set above stay set.
                try {
                    JSONObject item = new JSONObject();
                    item.put("oid", oid);
                    item.put("name", cursor.getString(1));
                    item.put("startTime", DateUtility.formatTimeOnly(utc.parse(start), timeZone));
                    items.add(item);
                } catch (JSONException | ParseException e) {
                    CCLogger.warn(TAG, "loadWithMore", "Unreadable activity " + oid + ": " + e.getMessage());
                }
            }
            cursor.close();
        }
        // Marked loaded even when the cursor is null, which leaves an empty list and both flags
        // false.
        setState(ModelState.loaded);
    }
}

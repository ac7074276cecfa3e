/*
 * Lists the days of an event as a list model. loadWithMore queries the event's schedule_dates list
 * from the content provider in a background task. It parses each row's "date" column as a
 * yyyy-MM-dd day in the event's time zone. Back on the main thread, it replaces the list and calls
 * didFinishLoad. Counts and items read the current list, which is empty until the first load
 * finishes.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.database.Cursor;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The days of an event that have activities, as Dates (the start of each day in the event's time
 * zone), read from the event's "schedule_dates" list; its delegates are told when they are loaded.
 */
public class EventDatesModel extends Model<List<Date>> {

    private static final String TAG = EventDatesModel.class.getSimpleName();

    private final Event event;
    /**
     * Replaced whole, never appended to, in onPostExecute on the main thread.
     */
    private List<Date> dates = new ArrayList<Date>();

    /**
     * @param event the event whose days are listed
     */
    public EventDatesModel(Event event) {
        this.event = event;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    /** @return the Date of the day at the position */
    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public boolean isEmpty() {
        return dates.isEmpty();
    }

    @Override
    public boolean hasMore() {
        // All days come in one load, so there is never more, and the "more" argument is ignored.
        return false;
    }

    /** Reads the days in the background, then tells the delegates. */
    @Override
    public void loadWithMore(boolean more) {
        // Delegates are told that loading started before the task begins.
        didStartLoad();
        AsyncTask<Void, Void, List<Date>> task = new AsyncTask<Void, Void, List<Date>>() {
            @Override
            protected List<Date> doInBackground(Void... params) {
                return readDates();
            }

            @Override
            protected void onPostExecute(List<Date> result) {
                dates = result;
                didFinishLoad();
            }
        };
        // Started through the New Relic instrumentation helper rather than by calling
        // task.execute() directly.
        AsyncTaskInstrumentation.execute(task);
    }

    private List<Date> readDates() {
        List<Date> result = new ArrayList<Date>();
        // Locale.US keeps parsing of the numeric pattern independent of the device locale.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Each day parses to its midnight in the event's zone; without an event or zone, the
        // device's default zone is used.
        if (event != null && event.getTimeZone() != null) {
            day.setTimeZone(event.getTimeZone());
        }
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(
                EventContentProvider.buildListUri(event, "schedule_dates").build(), null, null, null, null);
        // A null cursor gives an empty list rather than an error.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                try {
                    result.add(day.parse(cursor.getString(cursor.getColumnIndex("date"))));
                } catch (ParseException e) {
                    CCLogger.warn(TAG, "readDates", "bad date " + cursor.getString(cursor.getColumnIndex("date")));
                }
            }
        } finally {
            // The cursor is closed even if a row fails with something other than ParseException.
            cursor.close();
        }
        return result;
    }
}

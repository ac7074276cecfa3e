/*
 * Rewrites one derived column across the whole attendees table with a single UPDATE. The UPDATE
 * runs in an event-database transaction on an AsyncTask background thread. Afterwards the task
 * signals the selected event's attendees URI so that observing lists reload.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Builds the sort_index of every attendee for an attendee order: the names in that order, upper
 * case (e.g. "EXAMPLE ADA" for Ada Example ordered by last name), so the attendee list sorts and
 * groups by it. The attendee lists are told when it is done.
 */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {

    private final Attendee.AttendeeSortOrder sortOrder;

    public SortIndexUpdateTask(Attendee.AttendeeSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    protected Void doInBackground(Void... params) {
        StringBuilder index = new StringBuilder();
        // Each order-by column is wrapped in COALESCE and joined with spaces, so "last_name,
        // first_name" becomes COALESCE(last_name, '') || ' ' || COALESCE(first_name, '').
        for (String column : sortOrder.getOrderBy().split(",\\s*")) {
            index.append(index.length() == 0 ? "" : " || ' ' || ").append("COALESCE(").append(column).append(", '')");
        }
        // TRIM drops the leading space left by an empty first column: with no last name and the
        // first name Ada the joined value is ' Ada', stored as 'ADA'.
        final String sql = "UPDATE attendees SET sort_index = UPPER(TRIM(" + index + "))";
        StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT,
                new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db) {
                        db.execSQL(sql);
                        return true;
                    }
                });
        // Notifies the selected event's attendees URI only after the update has run.
        ApplicationDelegate.getContext().getContentResolver().notifyChange(
                EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build(), null);
        return null;
    }
}

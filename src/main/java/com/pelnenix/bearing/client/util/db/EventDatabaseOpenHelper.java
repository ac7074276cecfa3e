/*
 * Deprecated helper that binds a DatabaseHelper to one event database, named from the event oid
 * and opened at version 1. The oid is stored before init runs, and getDBName, getFullDBPath and
 * getEventOid all derive from it. On upgrade, after the base upgrade, it adds missing Attendees
 * and organizations columns, chosen by the old version.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Database helper for an event database.
 */
@Deprecated
public class EventDatabaseOpenHelper extends DatabaseHelper {
    private String eventOid;

    public EventDatabaseOpenHelper(Context context, String eventOid) {
        super(context, StorageManager.getEventDBName(eventOid), null, 1);

        this.eventOid = eventOid;

        init(context);
    }

    /**
     * A null oid skips base initialization entirely, so the helper is left uninitialized instead
     * of failing.
     */
    protected void init(Context context) {
        if (eventOid == null) {
            return;
        } else {
            super.init(context);
        }
    }

    @Override
    public DBContextType getDBContextType() {
        return DBContextType.EVENT;
    }

    public String getDBName() {
        return StorageManager.getEventDBName(eventOid);
    }

    @Override
    protected String getFullDBPath() {
        return DatabaseHelper.getEventDBFullPathForOid(eventOid);
    }

    @Override
    protected String getEventOid() {
        return eventOid;
    }

    /**
     * Checks for the existence of columns in tables and adds them if they don't exist,
     * depending on the old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // Cases fall through: old version 0 or 1 runs both Attendees checks, 2 only the sort_index
        // check, 3 neither; any other version returns before the organizations check. For example,
        // old version 2 adds sort_index if missing, then lead_retrieval_survey_oid.
        switch (oldVersion) {
            case 0:
            case 1:
                try {
                    // The probe select raises SQLiteException when the column is absent, which is
                    // the only signal used to add it.
                    db.rawQuery("SELECT visible_on_attendee_list FROM Attendees", null);
                } catch (SQLiteException e) {
                    db.execSQL("ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')");
                    // Adding the visibility column also deletes all attendee rows and the
                    // attendeesLastSyncDate setting, so no stored sync date outlives the cleared
                    // rows.
                    String deleteAttendees = String.format("DELETE FROM %s", "attendees");
                    db.execSQL(deleteAttendees);
                    String deleteAttendeesSyncTime = String.format("DELETE FROM %s where %s = '%s'",
                            "event_settings", "attribute_name", "attendeesLastSyncDate");
                    db.execSQL(deleteAttendeesSyncTime);
                }
            case 2:
                try {
                    db.rawQuery("SELECT sort_index FROM Attendees", null);
                } catch (SQLiteException e) {
                    db.execSQL("ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)");
                }
            case 3:
                break;
            default:
                return;
        }
        try {
            db.rawQuery("SELECT lead_retrieval_survey_oid FROM organizations", null);
        } catch (SQLiteException e) {
            db.execSQL("ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)");
        }
    }
}

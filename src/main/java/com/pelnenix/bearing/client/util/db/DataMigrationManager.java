/*
 * Preserves user-owned rows when a database file is replaced by a freshly shipped copy.
 * saveUserData snapshots the app or current event database into memory on the singleton, reading
 * each listed table through its filter. restoreUserData then closes the replaced handle and
 * inserts the snapshot in one transaction, keeping only the columns the new file has. The calls
 * must run in that order, with one restore per save. Both lock the instance, so they never
 * interleave.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the user's own data across the replacement of a database file: saveUserData reads it
 * out of the database in use, restoreUserData writes it into the new file.
 */
public class DataMigrationManager {

    private static final String TAG = DataMigrationManager.class.getSimpleName();

    /** The schema version of the app database that ships with this build. */
    public static final int APP_DB_VERSION = 1115;

    /** Per table, the rows that are the user's (null: all of them). */
    private static final Map<String, String> APP_USER_TABLES = new LinkedHashMap<String, String>();
    /**
     * Same shape as the app map, for event databases. Both maps are insertion-ordered, so tables
     * are saved and restored in the order listed.
     */
    private static final Map<String, String> EVENT_USER_TABLES = new LinkedHashMap<String, String>();

    static {
        // The value becomes the query's WHERE clause, so only rows with is_user_setting = 1 are
        // kept. A null value keeps the whole table.
        APP_USER_TABLES.put("app_settings", "is_user_setting = 1");
        APP_USER_TABLES.put("users", null);
        APP_USER_TABLES.put("events", null);
        APP_USER_TABLES.put("opened_events", null);

        EVENT_USER_TABLES.put("event_settings", "is_user_setting = 1");
        for (String table : new String[] {"bookmarks", "compass_items", "ratings", "contacts", "reminders",
                "schedule_items", "schedule_item_invitees", "social_connections", "notifications", "user_groups",
                "attachments"}) {
            EVENT_USER_TABLES.put(table, null);
        }
    }

    private static final DataMigrationManager INSTANCE = new DataMigrationManager();

    /**
     * Records where the snapshot came from: the kind of database, plus the event oid in use at
     * save time. The oid is read even for the app database, where restore ignores it.
     */
    private DBContextType savedType;
    private String savedEventOid;
    /**
     * Maps each table name to its saved rows. It is null when nothing is pending, which makes
     * restoreUserData return false.
     */
    private Map<String, List<ContentValues>> savedRows;

    public static DataMigrationManager getInstance() {
        return INSTANCE;
    }

    /** @return whether the app database is missing or of another schema than this build ships */
    public boolean databaseRecopyNeeded() {
        return PreferencesHelper.getAppDbVersion() != APP_DB_VERSION;
    }

    /**
     * Reads the user's rows out of the app database, or out of the event database in use.
     * @return false when there is no such database to read
     */
    public synchronized boolean saveUserData(DBContextType type) {
        // Cleared first, so a save that returns false never leaves an earlier snapshot to be
        // restored into the wrong file.
        savedRows = null;
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        if (StorageManager.getInstance().getWritableDatabase(type) == null) {
            return false;
        }
        Map<String, List<ContentValues>> rows = new LinkedHashMap<String, List<ContentValues>>();
        for (Map.Entry<String, String> table : userTables(type).entrySet()) {
            // Tables the current file lacks are skipped entirely. A table that exists but yields
            // no cursor is still saved, as an empty list.
            if (!helper.isTableExists(table.getKey(), type)) {
                continue;
            }
            List<ContentValues> tableRows = new ArrayList<ContentValues>();
            Cursor cursor = helper.cursorForQuery(table.getKey(), null, table.getValue(), null, null, null, null, type);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                        // the new file numbers its own rows; rows are matched by oid
                        values.remove("pk");
                        tableRows.add(values);
                    }
                } finally {
                    cursor.close();
                }
            }
            rows.put(table.getKey(), tableRows);
        }
        savedType = type;
        savedEventOid = StorageManager.getEventDatabaseOid();
        savedRows = rows;
        return true;
    }

    /** Writes the saved rows into the database file that replaced the one they came from. */
    public boolean restoreUserData() {
        return restoreUserData(null);
    }

    /**
     * Writes the saved rows into the database file that replaced the one they came from, each
     * table's columns that the new file lacks left out.
     * @return false when nothing was saved or the writing failed
     */
    public synchronized boolean restoreUserData(final ILongRunningProcessDelegate delegate) {
        if (savedRows == null) {
            return false;
        }
        final Map<String, List<ContentValues>> rows = savedRows;
        // Taken and cleared before writing, so each snapshot is restored at most once, even if the
        // transaction fails.
        savedRows = null;
        StorageManager storage = StorageManager.getInstance();
        // the handle still points at the replaced file
        if (savedType == DBContextType.APP) {
            storage.closeAppDatabase();
        } else {
            storage.closeEventDatabase(savedEventOid);
        }
        boolean success = storage.getDatabaseQueryHelper().executeInTransaction(savedType, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                int done = 0;
                for (Map.Entry<String, List<ContentValues>> table : rows.entrySet()) {
                    List<String> columns = columnsOf(db, table.getKey());
                    for (ContentValues values : table.getValue()) {
                        // Drops saved columns that the new table lacks. For a missing table
                        // columnsOf returns an empty list, which empties every row and so skips
                        // every insert.
                        values.keySet().retainAll(columns);
                        if (!values.keySet().isEmpty()) {
                            // CONFLICT_REPLACE lets a saved row overwrite a shipped row that
                            // clashes on a unique key, instead of aborting the whole transaction.
                            db.insertWithOnConflict(table.getKey(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                    done++;
                    if (delegate != null) {
                        // Reports 50 to 100 percent after each table. With 4 tables the steps are
                        // 50 + 50*1/4 = 62, then 75, 87 and 100, since the multiply happens before
                        // the integer division.
                        delegate.processDidUpdateToPercentComplete(DataMigrationManager.this, 50 + 50 * done / rows.size());
                    }
                }
                // Always commits. A runtime failure inside is caught by executeInTransaction,
                // which rolls back and returns false.
                return true;
            }
        });
        if (!success) {
            CCLogger.error(TAG, "restoreUserData", "Unable to restore the user data of " + savedType);
        }
        return success;
    }

    private static Map<String, String> userTables(DBContextType type) {
        return type == DBContextType.APP ? APP_USER_TABLES : EVENT_USER_TABLES;
    }

    private static List<String> columnsOf(SQLiteDatabaseHolder db, String table) {
        Cursor cursor = null;
        try {
            // LIMIT 0 yields the column names without fetching any rows.
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            return Arrays.asList(cursor.getColumnNames());
        } catch (RuntimeException e) {
            // the new file has no such table
            return new ArrayList<String>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

/*
 * Process-wide registry of open databases: one lazily created helper for the app database and a
 * map of helpers keyed by event oid. A static volatile oid picks the event database used by calls
 * that give no oid of their own. Changing that oid does not close the previous event's helper,
 * which stays in the map until closeEventDatabase. Helpers are created and closed inside
 * synchronized instance methods. The two static mutexes are separate locks handed out for callers'
 * own database work. forceReloadDatabase closes and then reopens a database, so a replaced file is
 * read afresh.
 */
package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open databases: the app database and one database per event. The event database in
 * use is that of the event whose oid was set with setEventDatabaseOid (the selected event).
 */
public class StorageManager {

    private static final String TAG = StorageManager.class.getSimpleName();

    /**
     * Shared instance returned by getInstance; all the helper state below belongs to it.
     */
    private static final StorageManager INSTANCE = new StorageManager();
    /**
     * These lock objects are only handed out by getMutexObject; this class never synchronizes on
     * them itself.
     */
    private static final Object APP_MUTEX = new Object();
    private static final Object EVENT_MUTEX = new Object();
    /**
     * Static and volatile, so a change made on any thread is seen by the next lookup. It is read
     * outside the instance lock.
     */
    private static volatile String eventDatabaseOid;

    private final DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper();
    private AppDatabaseOpenHelper appDatabaseOpenHelper;
    /**
     * Guarded by the instance lock. Entries survive changes of the selected oid and are removed
     * only by closeEventDatabase.
     */
    private final Map<String, EventDatabaseOpenHelper> eventDatabaseOpenHelpers = new HashMap<String, EventDatabaseOpenHelper>();

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return databaseQueryHelper;
    }

    /** @return the oid of the event whose database is in use, or null */
    public static String getEventDatabaseOid() {
        return eventDatabaseOid;
    }

    /** Makes the database of the event with that oid (or none, for null) the one in use. */
    public static void setEventDatabaseOid(String oid) {
        eventDatabaseOid = oid;
    }

    /** @return a lock for work that must not interleave with other work on that kind of database */
    public static Object getMutexObject(DBContextType type) {
        // Every type other than APP, null included, gets the event lock.
        return type == DBContextType.APP ? APP_MUTEX : EVENT_MUTEX;
    }

    /** @return the file name of an event's database */
    public static String getEventDBName(String oid) {
        // For example, oid abc gives abc.sqlite3. A null oid gives null.sqlite3, because string
        // concatenation prints null.
        return oid + ".sqlite3";
    }

    /** @return the file name of the database of the event in use */
    public static String getEventDBName() {
        // Uses the selected oid, so it gives null.sqlite3 while no event is selected.
        return getEventDBName(eventDatabaseOid);
    }

    /** @return the archive an event's database is unpacked from when its file is missing */
    public static String getEventDBSourceName(String oid) {
        // Joins the event's temporary archive folder, the database file name and .zip; for oid abc
        // that is <archive folder>/abc.sqlite3.zip.
        return EventRelatedPathHelper.getDatabaseArchiveTempPath(oid) + "/" + getEventDBName(oid) + ".zip";
    }

    /** Creates the folders the event assets and temporary files are kept in. */
    public static void initAssetFileSystem() {
        for (String path : new String[] {FileManager.getAssetAbsolutePath(), FileManager.getTempAbsolutePath()}) {
            File dir = new File(path);
            // mkdirs runs only when the folder is missing. A failure is logged and the loop still
            // goes on to the next folder.
            if (!dir.exists() && !dir.mkdirs()) {
                CCLogger.error(TAG, "initAssetFileSystem", "Unable to create " + path);
            }
        }
    }

    /**
     * @return the helper of the app database, or of the event database in use (null without one)
     */
    public synchronized DatabaseHelper getDatabaseOpenHelper(DBContextType type) {
        if (type == DBContextType.APP) {
            // Built on first request and kept until closeAppDatabase clears it.
            if (appDatabaseOpenHelper == null) {
                appDatabaseOpenHelper = new AppDatabaseOpenHelper(ApplicationDelegate.getContext());
            }
            return appDatabaseOpenHelper;
        }
        // Any non-APP type resolves through the selected oid; with no selection this returns null.
        return getEventDatabaseOpenHelper(eventDatabaseOid);
    }

    /**
     * Synchronized like its callers (the lock is re-entrant), so two threads asking for the same
     * oid share one helper instead of creating two.
     */
    private synchronized EventDatabaseOpenHelper getEventDatabaseOpenHelper(String oid) {
        if (oid == null) {
            return null;
        }
        EventDatabaseOpenHelper helper = eventDatabaseOpenHelpers.get(oid);
        if (helper == null) {
            helper = new EventDatabaseOpenHelper(ApplicationDelegate.getContext(), oid);
            eventDatabaseOpenHelpers.put(oid, helper);
        }
        return helper;
    }

    /** @return the open app database or event database in use, or null when it cannot be opened */
    public SQLiteDatabaseHolder getWritableDatabase(DBContextType type) {
        DatabaseHelper helper = getDatabaseOpenHelper(type);
        // The database itself is opened by the helper's getWritableDatabase, outside this class's
        // lock.
        return helper == null ? null : helper.getWritableDatabase();
    }

    /** @return the open database of the event in use, or null */
    public SQLiteDatabaseHolder getWritableDatabase() {
        return getWritableDatabase(DBContextType.EVENT);
    }

    /** @return the open database named by the context, or null */
    public SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContext context) {
        if (context.getType() == DBContextType.APP) {
            return getWritableDatabase(DBContextType.APP);
        }
        // Uses the context's own oid, not the selected one, so any event's database can be
        // reached. The helper is cached under that oid.
        EventDatabaseOpenHelper helper = getEventDatabaseOpenHelper(context.getEventOid());
        return helper == null ? null : helper.getWritableDatabase();
    }

    public synchronized void closeAppDatabase() {
        if (appDatabaseOpenHelper != null) {
            appDatabaseOpenHelper.close();
            // Nulled so that the next request builds a fresh helper and opens the file again.
            appDatabaseOpenHelper = null;
        }
    }

    /** Closes an event's database; it is opened again from its file when next used. */
    public synchronized void closeEventDatabase(String oid) {
        // Removing before closing makes the next lookup create a new helper. An oid with no helper
        // is a no-op.
        EventDatabaseOpenHelper helper = eventDatabaseOpenHelpers.remove(oid);
        if (helper != null) {
            helper.close();
        }
    }

    /** Closes and reopens the database, for when its file was replaced. */
    public void forceReloadDatabase(DBContext context) {
        if (context.getType() == DBContextType.APP) {
            closeAppDatabase();
        } else {
            closeEventDatabase(context.getEventOid());
        }
        // The result is discarded; the call only opens the new file now instead of on next use.
        getWritableDatabaseForDBContext(context);
    }
}

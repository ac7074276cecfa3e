/*
 * Locates, provisions and opens SQLCipher database files for either the app context or a per-event
 * context, and runs version hooks when a database is opened. Construction loads the cipher
 * libraries and, when a name is given, calls ensureDatabaseExists, which copies a bundled or
 * zipped database into place if the file is missing, then opens it and checks that sqlite_master
 * has rows. Opening goes through getWritableDatabase, which caches one open holder per instance,
 * tries a fixed key first and an empty password second, and calls onCreate, onUpgrade and onOpen
 * for subclasses to override. The isLoading flag, read and written under the instance lock,
 * rejects recursive opens and any close during an open.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

@Deprecated
public abstract class DatabaseHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;
    /**
     * Built once when the class is initialized, so ApplicationDelegate.getContext() must already
     * return a context the first time this class is loaded.
     */
    public static final String APP_DB_FULL_PATH = String.format("%s/%s", DatabaseHelper.getAbsoluteDatabaseStoragePath(), "tumbleweed.sqlite3");
    /**
     * Holds the IOException from the latest failed copyDatabase; nothing here clears it after a
     * later success.
     */
    Exception lastException;
    /**
     * The cached open database; it is replaced on each successful open and set to null by close().
     */
    private SQLiteDatabaseHolder writableDatabase;
    /**
     * True only while getWritableDatabase(String) is opening a file; close() and recursive opens
     * throw while it is set.
     */
    private boolean isLoading = false;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final int newVersion;
    private String name;
    /**
     * Set to true after the first successful ensureDatabaseExists, so later calls skip the file
     * and schema checks.
     */
    private boolean databaseExists = false;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) throws IllegalStateException {
        super();
        // Rejects 0 and negatives because a stored version of 0 is what makes an open run
        // onCreate.
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
        this.name = name;
        cursorFactory = factory;
        this.newVersion = version;
        //loadLibs must be done before calling ensureDatabaseExists() below.
        init(context);
    }

    public DatabaseHelper(Context context, String name) {
        this(context, name, null, 1115);
    }


    /**
     * With a null or empty name no file is checked or created here, so the first open happens
     * later.
     */
    protected void init(Context context){
        CipherHelper cipherHelper = new CipherHelper();
        cipherHelper.loadLibs(context);
        if (!StringUtility.isNullOrEmpty(this.name)) {
            ensureDatabaseExists();
        }
    }

    public static String getAbsoluteDatabaseStoragePath()  {
        File filesDir = ApplicationDelegate.getContext().getDir("databases", Context.MODE_PRIVATE);
        return filesDir.getAbsolutePath();
    }

    /**
     * Legacy location under external storage when it is available, otherwise under internal
     * storage; DatabaseManager moves its contents into the private databases directory.
     */
    public static String getOldDatabasePath()  {
        return String.format("%s/%s", getAbsoluteStoragePathPrefix(), "databases");
    }

    protected static String getAbsoluteStoragePathPrefix() {
        String toReturn;
        if (FileManager.getInstance().getExternalStorageAvailable()){
            toReturn = FileManager.getAppSDCardRoot();
        } else {
            toReturn = FileManager.getAppInternalStorageRoot();
        }
        return  toReturn;
    }

    public static String getEventDBFullPathForOid(String eventOid) {
        // Each event gets a subdirectory named by its oid that holds a file of the same name, e.g.
        // oid abc gives <databases>/abc/abc.sqlite3; a null oid yields null.
        return eventOid == null ? null : String.format("%s/%s/%s.sqlite3", DatabaseHelper.getAbsoluteDatabaseStoragePath(), eventOid, eventOid);
    }

    public static String getEventDBDirForOid(String eventOid) {
        return eventOid == null ? null : String.format("%s/%s", DatabaseHelper.getAbsoluteDatabaseStoragePath(), eventOid);
    }

    /**
     * Returns true once the file exists and its schema is non-empty. An IOException from copying
     * is logged and reported as false, and since the flag stays false a later call tries again.
     */
    public synchronized boolean ensureDatabaseExists() {

        if (!databaseExists) {
            try {
                if (createDatabase() && validateSchemaExists()) {
                    databaseExists = true;
                }
            } catch (IOException e) {
                CCLogger.error(TAG, "ensureDatabaseExists", String.format("Error - Could not create writableDatabase!. Error message = %s", e.getLocalizedMessage()), e);
            }
        }
        return databaseExists;
    }

    /**
     * Opens the database, checks whether sqlite_master has any rows, and closes both cursor and
     * holder before returning. Zero rows deletes the file so the next ensureDatabaseExists copies
     * a fresh one instead of reusing the empty file. A null holder or null cursor yields false
     * without deleting anything.
     */
    private boolean validateSchemaExists() {
        Cursor cursor = null;
        SQLiteDatabaseHolder db = null;
        boolean toReturn =  false;
        try {
            db = getWritableDatabase();
            if (db != null){
                // The cast through Object routes the query to the instrumented rawQuery when the
                // holder is a platform SQLiteDatabase; otherwise the holder's own rawQuery runs.
                if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)){
                    cursor = db.rawQuery("select * from sqlite_master", null);
                }else{
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db,"select * from sqlite_master",null);
                }
                if (cursor != null && cursor.getCount() == 0) {
                    CCLogger.error(TAG, "validateSchemaExists: ", "schema is empty!");
                    cursor.close();
                    cursor = null;
                    //Delete the db, so that next time we won't get the same empty db
                    String path = getFullDBPath();
                    if (path != null) {
                        File tmp = new File(path);
                        //noinspection ResultOfMethodCallIgnored
                        tmp.delete();
                    }
                } else {
                    if (cursor != null && cursor.getCount() > 0) {
                        toReturn = true;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return toReturn;
    }

    /**
     * Copies only when checkDatabase finds no file; an existing file returns true without its
     * contents being inspected.
     */
    public boolean createDatabase() throws IOException {
        boolean dbExist = checkDatabase();
        if (!dbExist) {
            dbExist = copyDatabase();
            if (!dbExist) {
                CCLogger.error(TAG, "createDatabase", "writableDatabase does not exist after copy");
            }
        }
        return dbExist;
    }

    public static boolean databaseFileExists(String eventOid){
        String path = getEventDBFullPathForOid(eventOid);
        if (path == null){
            return false;
        } else {
            File checkFl = new File(path);
            return checkFl.exists();
        }
    }

    /**
     * Reports false for a null or empty path, such as for an event helper whose getEventOid
     * returns null.
     */
    protected boolean checkDatabase() {
        boolean toReturn;
        try {
            String fullDBPath = getFullDBPath();
            if (TextUtils.isEmpty(fullDBPath)) {
                toReturn = false;
            } else {
                File checkFl = new File(fullDBPath);
                toReturn = checkFl.exists();
            }
        } catch (SQLiteException ex) {
            toReturn = false;
        }

        return toReturn;
    }

    protected String getFullDBPath(){
        return getDBContextType() == DBContext.DBContextType.APP? APP_DB_FULL_PATH : getEventDBFullPathForOid(getEventOid());
    }

    /**
     * The default returns null, so an event-context subclass that does not override this gets a
     * null path and no file.
     */
    protected String getEventOid(){return null;}

    /**
     * Closes any open handle before replacing the file, and restores isLoading afterwards, so
     * close() does not throw when called mid-open. The app context copies the bundled asset into
     * the private databases directory; the event context unzips the event's source archive into
     * its oid directory. The result is true when a path was produced, and getWritableDatabase then
     * opens the new file and applies the version steps.
     */
    protected boolean copyDatabase() {
        synchronized (this) {
            boolean toReturn = false;
            try {
                boolean wasInitializing = isLoading;
                isLoading = false;
                close();
                isLoading = wasInitializing;
                String createdPath = null;
                if(getDBContextType() == DBContext.DBContextType.APP){
                    File databaseFileDirectory = getDatabaseFileDirectory();
                    File destDB = new File(databaseFileDirectory, "tumbleweed.sqlite3");
                    // Creates an empty file first so the destination exists before copyFromBundle
                    // writes to that path.
                    destDB.createNewFile();
                    FileManager.copyFromBundle("databases/tumbleweed.sqlite3", DatabaseHelper.getAbsoluteDatabaseStoragePath() + "/tumbleweed.sqlite3");
                    createdPath = APP_DB_FULL_PATH;
                }else{
                    // Without an event oid there is no target directory, so nothing is copied.
                    if (DatabaseHelper.getEventDBFullPathForOid(getEventOid()) == null) return false;
                    createdPath = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(StorageManager.getEventDBSourceName(getEventOid()), DatabaseHelper.getEventDBDirForOid(getEventOid()), StorageManager.getEventDBName(getEventOid()));
                }
                toReturn = createdPath != null;
                if (!toReturn) {
                    CCLogger.error(TAG, ":copyDatabase failed");
                }
                getWritableDatabase();

            } catch (IOException e) {
                CCLogger.error(TAG, ":copyDatabase copy failed - " + e.getCause() + ", " + e.getMessage() + " (" + e.getClass() + ")");
                lastException = e;
            }
            return toReturn;
        }
    }

    private File getDatabaseFileDirectory() {
        return ApplicationDelegate.getContext().getDir("databases", Context.MODE_PRIVATE);
    }

    /**
     * Tries a key obtained by converting a fixed string first. A null result, from a failed open
     * or a missing file, leads to a second attempt with an empty password string.
     */
    SQLiteDatabaseHolder getWritableDatabase() {
        if (DEBUG) {
            CCLogger.log(TAG, "getWritableDatabase", String.format("opening context = %s, writableDatabase = %s", getDBContextType(), getDBName()));
        }
        // try with key
        SQLiteDatabaseHolder toReturn = getWritableDatabase(StringUtility.convertBase64String("YzYwMjQyYzYzOTQ5YzQ3ZDJjMzFjM2M1NjczZDFiMDQzN2Y1N2ExYjI3ODE3MzMyYmYwNWI0YTI2OGJjZDBjNgo"));
        if (toReturn == null){
            CCLogger.warn(String.format("Couldn't open DB with key, trying to open DB as unencrypted for db = %s",
                    getDBName()));
            //omit key
            toReturn = getWritableDatabase("");
        }
        return toReturn;
    }

    /**
     * Returns the cached holder while its database is open and writable, without checking the
     * password. Otherwise it opens the file for the current context with the given password; an
     * SQLException is logged, tracked and yields null. On success the previous database is closed
     * and the holder replaced, then a version mismatch runs onCreate (when the stored version is
     * 0) and onUpgrade in one transaction before the new version is stored; onOpen runs on every
     * fresh open.
     */
    synchronized SQLiteDatabaseHolder getWritableDatabase(String password) {
        if (this.writableDatabase != null) {
            SQLiteDatabase db = (SQLiteDatabase) this.writableDatabase.get();
            if (db != null && db.isOpen() && !db.isReadOnly()) {
                return this.writableDatabase;  // The database is already open for business
            }
        }
        if (password == null) {
            return null;
        }

        if (this.isLoading) {
            CCLogger.error(TAG, "getWritableDatabase", String.format("Error - getWritableDatabase called recursively. Throwing IllegalStateException. "));
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        boolean closeDb = false;
        SQLiteDatabase db = null;
        String path = null;
        try {
            this.isLoading = true;
            // A null name opens a database through create instead of a file, so no path is
            // resolved.
            if (this.name == null) {
                db = SQLiteDatabase.create(this.cursorFactory, password);
                success = db != null;
            } else {
                if(getDBContextType() == DBContext.DBContextType.APP){
                    path = APP_DB_FULL_PATH;
                } else  {
                    path = getEventDBFullPathForOid(getEventOid());
                }
                // A missing file leaves db null, so success stays false and the cached holder,
                // possibly null, is returned unchanged.
                if (path != null && new File(path).exists()){
                    SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                        @Override
                        public void preKey(SQLiteDatabase database) {
                            if(!((Object) database instanceof android.database.sqlite.SQLiteDatabase)){
                                database.execSQL("PRAGMA cipher_default_kdf_iter = 4000;");
                            }else{
                                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database,"PRAGMA cipher_default_kdf_iter = 4000;");
                            }
                        }

                        @Override
                        public void postKey(SQLiteDatabase database) {}
                    };
                    db = SQLiteDatabase.openDatabase(path, password, this.cursorFactory, 16, hook);
                }
                success = db != null;
            }
        } catch (SQLException e) {
            if (e instanceof SQLiteDatabaseCorruptException ){
                CCLogger.error(TAG, "getWritableDatabase", "database corrupt!", e);
            } else {
                CCLogger.error(TAG, "getWritableDatabase", String.format("Couldn't get a writableDatabase. Bad encryption key? path = %s. Error message = %s", path, e.getLocalizedMessage()), e);
            }
            ErrorTracker.logSilentException(DatabaseHelper.class, e);
            return null;
        } finally {
            // Cleared in finally so an open that throws does not leave the helper rejecting every
            // later open and close.
            this.isLoading = false;
            if (success) {
                if (this.writableDatabase != null) {
                    SQLiteDatabase oldDb = (SQLiteDatabase) this.writableDatabase.get();
                    if (oldDb != null) {
                        oldDb.close();
                    }
                }
                this.writableDatabase = new SQLCipherDatabase(db);
            } else if (closeDb) {
                db.close();
            }
        }

        if (!success) {
            if (db != null) {
                db.close();
            }
            db = null;
        }

        if (db != null) {
            int version = db.getVersion();
            // For example, a stored version of 0 with newVersion 1115 runs onCreate, then
            // onUpgrade(0, 1115), then stores 1115. An exception skips setTransactionSuccessful,
            // so endTransaction rolls the work back.
            if (version != this.newVersion) {
                try {
                    db.beginTransaction();
                    if (version == 0) {
                        onCreate(writableDatabase);
                    }
                    onUpgrade(this.writableDatabase, version, this.newVersion);
                    db.setVersion(this.newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
            }
            onOpen(this.writableDatabase);
        }

        return this.writableDatabase;
    }

    /**
     * Throws while an open is in progress; otherwise closes the cached database if it is open and
     * drops the holder so the next call reopens.
     */
    public synchronized void close() {
        if (this.isLoading) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (this.writableDatabase != null) {
            SQLiteDatabase db = (SQLiteDatabase) this.writableDatabase.get();
            if (db != null && db.isOpen()) {
                db.close();
            }
            this.writableDatabase = null;
        }
    }

    /**
     * Called only when the stored version is 0, inside the version transaction and before
     * onUpgrade.
     */
    public void onCreate(SQLiteDatabaseHolder db) {
        setupDbVersion(db);
    }

    private void setupDbVersion(SQLiteDatabaseHolder db) {
    }

    public abstract DBContext.DBContextType getDBContextType();

    public abstract String getDBName();

    /**
     * Subclasses migrate here; it runs in the same transaction, and its changes are kept only if
     * it returns normally.
     */
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {}

    /**
     * Runs after every fresh successful open, outside the version transaction; it is not called
     * when the cached holder is reused.
     */
    void onOpen(SQLiteDatabaseHolder db) {}

}

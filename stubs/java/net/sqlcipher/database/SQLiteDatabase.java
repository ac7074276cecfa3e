/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: SQLCipher's native library does
 * not load on this JVM, so each call hands on to android.database.sqlite.SQLiteDatabase, which
 * Robolectric runs. The password is accepted and not used, so files are plain SQLite.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;

public class SQLiteDatabase {

    /**
     * Builds cursors for queries; handed on to the platform as its own cursor factory.
     */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    /**
     * Leaves a corrupt file in place, so that opening it throws SQLiteDatabaseCorruptException
     * instead of the platform deleting the file.
     */
    private static final DatabaseErrorHandler KEEP_FILE = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(android.database.sqlite.SQLiteDatabase dbObj) {
        }
    };

    /** The platform database every call hands on to. */
    final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Nothing to load: the platform SQLite is used.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens a database in memory; the password is not used.
     */
    public static SQLiteDatabase create(CursorFactory factory, String password) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw convert(e, true);
        }
    }

    /**
     * Opens the file at path with the platform's open flags, calling the hook's preKey and postKey
     * on the open database where SQLCipher would apply the key. The password is not used. A file
     * that is not a database throws SQLiteDatabaseCorruptException and is kept.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory,
            int flags, SQLiteDatabaseHook hook) {
        try {
            SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase
                    .openDatabase(path, factory, flags, KEEP_FILE));
            if (hook != null) {
                hook.preKey(database);
                hook.postKey(database);
            }
            return database;
        } catch (android.database.sqlite.SQLiteException e) {
            throw convert(e, true);
        }
    }

    /**
     * Gives the SQLCipher type of a platform error: corrupt and disk I/O errors always, any other
     * error only when all is true (otherwise it is returned as it is).
     */
    private static RuntimeException convert(android.database.sqlite.SQLiteException e,
            boolean all) {
        if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
            return new SQLiteDatabaseCorruptException(e.getMessage());
        } else if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            return new SQLiteDiskIOException(e.getMessage());
        }
        // When all is false, a platform SQLiteException is returned as it is, and a catch of
        // net.sqlcipher.database.SQLiteException misses it, while SQLCipher throws its own type
        // for such errors.
        return all ? new SQLiteException(e.getMessage()) : e;
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        db.close();
    }

    public String getPath() {
        return db.getPath();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }

    /**
     * Corrupt and disk I/O errors come as the SQLCipher types, other errors as the platform's.
     */
    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw convert(e, false);
        }
    }

    /**
     * Corrupt and disk I/O errors come as the SQLCipher types, other errors as the platform's.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw convert(e, false);
        }
    }

    /**
     * Corrupt and disk I/O errors come as the SQLCipher types, other errors as the platform's.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw convert(e, false);
        }
    }

    /**
     * Corrupt and disk I/O errors come as the SQLCipher types, other errors as the platform's.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                    limit);
        } catch (android.database.sqlite.SQLiteException e) {
            throw convert(e, false);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Here every error, corrupt and disk I/O included, passes as the platform's exception,
        // while SQLCipher throws its own types.
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }
}

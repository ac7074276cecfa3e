/*
 * Central access point for SQL against the app or event database. Each call looks up the open
 * handle through StorageManager by type, and uses the event database when no type is given.
 * Platform SQLException is wrapped in DatabaseException together with the statement or table, and
 * a sentinel is returned instead of throwing when no database is open. Transactions serialize on
 * StorageManager's per-type mutex. Static helpers copy cursor rows into ContentValues and build
 * escaped LIKE patterns for callers to bind.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries and writes on the app database or the event database in use. A method that needs a
 * database returns null (or nothing) when that database is not open, and throws
 * DatabaseException when the statement fails.
 */
public class DatabaseQueryHelper {

    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();
    private static final char LIKE_ESCAPE = '\\';

    /**
     * Looked up on every call and never kept in a field, so the next call sees a database that
     * StorageManager has closed or switched.
     */
    private SQLiteDatabaseHolder database(DBContextType type) {
        return StorageManager.getInstance().getWritableDatabase(type);
    }

    /** A raw query on the event database in use. */
    public Cursor cursorForRawQuery(String sql) {
        // The cast selects the String[] overload. A bare null would match both two-argument
        // overloads and fail to compile.
        return cursorForRawQuery(sql, (String[]) null);
    }

    /** A raw query with bound arguments on the event database in use. */
    public Cursor cursorForRawQuery(String sql, String[] selectionArgs) {
        return cursorForRawQuery(sql, selectionArgs, DBContextType.EVENT);
    }

    /** A raw query on the given database. */
    public Cursor cursorForRawQuery(String sql, DBContextType type) {
        return cursorForRawQuery(sql, null, type);
    }

    private Cursor cursorForRawQuery(String sql, String[] selectionArgs, DBContextType type) {
        SQLiteDatabaseHolder db = database(type);
        if (db == null) {
            return null;
        }
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (SQLException e) {
            // The SQL text is passed to DatabaseException along with the cause, so the failing
            // statement travels with the error.
            throw new DatabaseException(sql, e);
        }
    }

    /** A query of one table (or view) on the given database. */
    public Cursor cursorForQuery(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String orderBy, String limit, DBContextType type) {
        SQLiteDatabaseHolder db = database(type);
        if (db == null) {
            return null;
        }
        try {
            // The having argument is always null: rows can be grouped, but the groups cannot be
            // filtered.
            return db.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
        } catch (SQLException e) {
            throw new DatabaseException(table + " where " + selection, e);
        }
    }

    /** @return the rows of a raw query on the event database in use, none without one */
    public List<ContentValues> resultsForQuery(String sql) {
        // Works only on the event database. The list is empty both when that database is closed
        // and when nothing matches, so callers cannot tell the two apart.
        List<ContentValues> results = new ArrayList<ContentValues>();
        Cursor cursor = cursorForRawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    cursorRowToContentValues(cursor, values);
                    results.add(values);
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    /** @return the row id, or -1 when the row was not written */
    public long insertWithOnConflict(DBContextType type, String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        SQLiteDatabaseHolder db = database(type);
        if (db == null) {
            // Uses the same -1 that SQLite's insert returns for a failed write, so callers handle
            // a closed database and a rejected row alike.
            return -1;
        }
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (SQLException e) {
            throw new DatabaseException("insert into " + table, e);
        }
    }

    /** @return the number of rows changed, -1 without a database */
    public int update(DBContextType type, String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabaseHolder db = database(type);
        if (db == null) {
            // The -1 separates a missing database from a statement that matched 0 rows.
            return -1;
        }
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            throw new DatabaseException("update " + table, e);
        }
    }

    /** @return the number of rows deleted, -1 without a database */
    public int delete(DBContextType type, String table, String whereClause, String[] whereArgs) {
        SQLiteDatabaseHolder db = database(type);
        if (db == null) {
            return -1;
        }
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            throw new DatabaseException("delete from " + table, e);
        }
    }

    /** Deletes every row of the table. */
    public void deleteAll(DBContextType type, String table) {
        // A null where clause deletes every row. Nothing is returned, so a closed database goes
        // unnoticed.
        delete(type, table, null, null);
    }

    /** Adds the columns of the attendee model that the event database's attendees table lacks. */
    public void alterAttendeesTable() {
        addMissingColumns("attendees", new Attendee());
    }

    /** Adds the columns of the contact model that the event database's contacts table lacks. */
    public void alterContactsTable() {
        addMissingColumns("contacts", new Contact());
    }

    /**
     * Reads the table's current column names, then issues one ALTER TABLE ADD COLUMN, with no
     * declared type, for each model property not among them. It works on the event database and
     * does nothing when that database is closed.
     */
    private void addMissingColumns(String table, SyncObject model) {
        // table_info is read afresh on each query; the column names of a cached "SELECT *" would
        // miss a column added since
        Cursor cursor = cursorForRawQuery("PRAGMA table_info(" + table + ")");
        if (cursor == null) {
            return;
        }
        List<String> columns = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        SQLiteDatabaseHolder db = database(DBContextType.EVENT);
        for (String column : model.propertyNames()) {
            if (!columns.contains(column)) {
                // Each ALTER runs on its own, outside any transaction, so columns added before a
                // failing statement stay added.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            }
        }
    }

    /** @return whether the database holds a table of that name */
    public boolean isTableExists(String table, DBContextType type) {
        // The name is bound as an argument. The type filter means a view or index of the same name
        // does not count.
        Cursor cursor = cursorForRawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] {table}, type);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the work in one transaction, committed when it returns true.
     * @return whether it was committed
     */
    public boolean executeInTransaction(DBContextType type, DBTransaction transaction) {
        // Looked up before the lock is taken. Without an open database nothing runs and false is
        // returned.
        SQLiteDatabaseHolder db = database(type);
        if (db == null) {
            return false;
        }
        // Transactions on one database type serialize on StorageManager's mutex for that type, so
        // two callers of this method never interleave their work.
        synchronized (StorageManager.getMutexObject(type)) {
            boolean success = false;
            db.beginTransaction();
            try {
                success = transaction.runWithDb(db);
                if (success) {
                    // Only a true return marks the transaction successful. A false return or an
                    // exception lets endTransaction roll back.
                    db.setTransactionSuccessful();
                }
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "executeInTransaction", "Transaction failed", e);
                success = false;
            } finally {
                db.endTransaction();
            }
            return success;
        }
    }

    /** Copies the cursor's current row, keeping integers, reals, text and blobs as their types. */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            // Each column keeps its stored SQLite type, so an INTEGER 7 becomes a Long, not the
            // string "7". Keys already in values with the same name are overwritten; other keys
            // are kept.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columns[i]);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cursor.getBlob(i));
                    break;
                // Reached for FIELD_TYPE_STRING, the only type left.
                default:
                    values.put(columns[i], cursor.getString(i));
                    break;
            }
        }
    }

    /** @return the SQL that follows a column name to match a term made by getBoundedLikeValue */
    public static String getBoundedLikeStatement() {
        // Pairs with getBoundedLikeValue. The clause uses a backslash as its escape character, so
        // the pattern must be bound as the single argument.
        return " LIKE ? ESCAPE '" + LIKE_ESCAPE + "'";
    }

    /** @return a LIKE pattern matching the term anywhere, its own % and _ taken literally */
    public static String getBoundedLikeValue(String term) {
        StringBuilder escaped = new StringBuilder("%");
        // Puts a backslash before each %, _ and backslash, then wraps the result in %. The term
        // 50%_off becomes %50\%\_off%, which matches those characters literally anywhere in the
        // column. A null term throws.
        for (char c : term.toCharArray()) {
            if (c == '%' || c == '_' || c == LIKE_ESCAPE) {
                escaped.append(LIKE_ESCAPE);
            }
            escaped.append(c);
        }
        return escaped.append('%').toString();
    }
}

/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder (SQLCipher's native library
 * does not load on this JVM): hands on to android.database.sqlite.SQLiteQueryBuilder.
 */
package net.sqlcipher.database;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    /**
     * Runs the built query on the platform database that db wraps.
     */
    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        // The query runs on the platform SQLite database held in db.db, unlike SQLCipher, whose
        // builder queries its own encrypted database.
        return builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having,
                sortOrder, limit);
    }
}

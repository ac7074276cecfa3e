/*
 * Couples a SQLCipher query builder with the database it runs against. Callers set tables,
 * projection and where clauses, then query without passing the database. The constructor is
 * package-private; SQLCipherDatabase.getSQLiteQueryBuilder makes a new instance on each call.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import java.util.Map;

/**
 * A query builder bound to one open database.
 */
public class SQLiteQueryBuilderHolder {

    private final SQLiteDatabase database;
    /**
     * Accumulates state across calls; appendWhere adds to earlier conditions, so reusing an
     * instance keeps them.
     */
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    SQLiteQueryBuilderHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    public void appendWhere(CharSequence inWhere) {
        // The text is appended as-is to the where clause and combined with the selection argument
        // when the query runs.
        builder.appendWhere(inWhere);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder) {
        // Same query with no row limit.
        return query(projection, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder, String limit) {
        // The builder composes the SQL from its tables, projection map and appended where clause,
        // then runs it on the bound database.
        return builder.query(database, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}

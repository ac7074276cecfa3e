/*
 * Engine-neutral contract for an open database. It mirrors the Android SQLiteDatabase methods the
 * app uses, so calling code does not depend on the implementation behind it. Only get() exposes
 * the underlying engine object, and getSQLiteQueryBuilder binds builders to the same database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * An open database, whatever engine is underneath.
 */
public interface SQLiteDatabaseHolder {

    /** @return the engine's own database object */
    Object get();

    /**
     * Each ? placeholder in sql is bound from selectionArgs, in order.
     */
    Cursor rawQuery(String sql, String[] selectionArgs);

    void execSQL(String sql);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit);

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String table, String whereClause, String[] whereArgs);

    /**
     * Pairs with endTransaction. Only a setTransactionSuccessful call in between makes
     * endTransaction commit.
     */
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    /** Lets other users of the database in between the statements of a long transaction. */
    boolean yieldIfContendedSafely();

    /** @return a query builder bound to this database */
    SQLiteQueryBuilderHolder getSQLiteQueryBuilder();

    void close();
}

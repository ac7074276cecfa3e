/*
 * Adapter that puts the SQLCipher engine behind the SQLiteDatabaseHolder interface. Every method
 * forwards unchanged to the wrapped net.sqlcipher SQLiteDatabase, so return values, exceptions and
 * transaction behaviour are the library's. Callers that need engine-specific features reach the
 * raw object through get(). Query builders are created bound to this same database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * An open SQLCipher database.
 */
public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * The single database every call goes to. close() closes it, and the wrapper has no way to
     * reopen it.
     */
    private final SQLiteDatabase database;

    public SQLCipherDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Object get() {
        // Returned as Object, so callers cast it to net.sqlcipher.database.SQLiteDatabase.
        return database;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    @Override
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        // Returns the library's result, which in this API is the new row id, or -1 when the insert
        // failed.
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    @Override
    public void beginTransaction() {
        // Transactions follow the usual pattern: begin, mark successful, then end in a finally
        // block. Ending without the mark rolls the work back.
        database.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public boolean yieldIfContendedSafely() {
        // The library may end and restart the current transaction to let another thread in; the
        // result tells whether it did.
        return database.yieldIfContendedSafely();
    }

    @Override
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        // A new builder on each call, so tables and where clauses never carry over from an earlier
        // query.
        return new SQLiteQueryBuilderHolder(database);
    }

    @Override
    public void close() {
        database.close();
    }
}

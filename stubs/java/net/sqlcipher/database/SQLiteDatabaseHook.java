/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (SQLCipher's native library
 * does not load on this JVM).
 */
package net.sqlcipher.database;

/**
 * Called by {@link SQLiteDatabase#openDatabase} around keying the opened database.
 */
public interface SQLiteDatabaseHook {

    /** Called on the open database before the key is applied. */
    void preKey(SQLiteDatabase database);

    /** Called on the open database after the key is applied. */
    void postKey(SQLiteDatabase database);
}

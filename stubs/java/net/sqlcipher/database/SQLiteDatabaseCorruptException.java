/*
 * Stand-in for SQLCipher's SQLiteDatabaseCorruptException (SQLCipher's native library does not load
 * on this JVM): thrown when the file is corrupt or not a database.
 */
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {

    public SQLiteDatabaseCorruptException(String message) {
        super(message);
    }
}

/*
 * Stand-in for SQLCipher's SQLiteException (SQLCipher's native library does not load
 * on this JVM): the base of the SQLite errors.
 */
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {

    public SQLiteException(String message) {
        super(message);
    }
}

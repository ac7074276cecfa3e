/*
 * Stand-in for SQLCipher's SQLiteDiskIOException (SQLCipher's native library does not load
 * on this JVM): thrown on a disk I/O error.
 */
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {

    public SQLiteDiskIOException(String message) {
        super(message);
    }
}

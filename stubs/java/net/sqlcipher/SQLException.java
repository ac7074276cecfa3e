/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (SQLCipher's native library does not load
 * on this JVM): the base of the SQLCipher exceptions.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }
}

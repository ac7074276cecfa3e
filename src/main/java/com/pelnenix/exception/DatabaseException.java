/*
 * An unchecked exception for failed database work, with or without the underlying cause.
 */
package com.pelnenix.exception;

/**
 * A database read or write that failed.
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

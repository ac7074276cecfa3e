/*
 * Checked exception that carries a message and the underlying cause when a schema migration cannot
 * be checked or run.
 */
package com.pelnenix.bearing.client.util.db;

/**
 * A schema migration that could not be checked or run.
 */
public class MigrationException extends Exception {
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

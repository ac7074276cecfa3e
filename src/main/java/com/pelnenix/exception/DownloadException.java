/*
 * A checked exception for a failed download, always carrying its cause.
 */
package com.pelnenix.exception;

/**
 * A download that failed.
 */
public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}

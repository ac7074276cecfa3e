/*
 * Sends a handled exception to the error log, tagged with the simple name of the class that caught
 * it and the exception's string form.
 */
package com.pelnenix.util;

/**
 * Records exceptions that the app recovers from, so that they are seen without a crash.
 */
public class ErrorTracker {

    /**
     * Records an exception that was caught and handled.
     * @param source the class that caught it
     * @param throwable what was caught
     */
    public static void logSilentException(Class<?> source, Throwable throwable) {
        CCLogger.error(source.getSimpleName(), "logSilentException", String.valueOf(throwable), throwable);
    }
}

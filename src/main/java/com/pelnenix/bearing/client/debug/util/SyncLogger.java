/*
 * Writes sync timings and response sizes at verbose level through one shared instance.
 * getSyncLogger hands that instance out only while DebugConstants.DEBUG_SYNC is on, so callers
 * must null-check it. The static logError methods bypass that switch and log under the caller's
 * own tag and method.
 */
package com.pelnenix.bearing.client.debug.util;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;

/**
 * Debug log of the event content sync: its times and the responses it got. Errors are always
 * logged.
 */
public class SyncLogger {
    private static final String TAG = SyncLogger.class.getSimpleName();
    private static final SyncLogger INSTANCE = new SyncLogger();

    /**
     * @return the logger while sync debugging is on, else null
     */
    public static SyncLogger getSyncLogger() {
        // Returns null while sync debugging is off, so callers that skip the null check would
        // throw.
        return DebugConstants.DEBUG_SYNC ? INSTANCE : null;
    }

    public void logStartTime(long millis) {
        CCLogger.verbose(TAG, "logStartTime", String.valueOf(millis));
    }

    public void logEndTime(long millis) {
        CCLogger.verbose(TAG, "logEndTime", String.valueOf(millis));
    }

    /** Logs the rows that came from url. */
    public void logResponse(String url, JSONArray response) {
        // Only the row count is logged, for example "<url> gave 12 rows". The response must not be
        // null.
        CCLogger.verbose(TAG, "logResponse", url + " gave " + response.length() + " rows");
    }

    public static void logError(String tag, String method, String message) {
        CCLogger.error(tag, method, message);
    }

    public static void logError(String tag, String method, String message, Exception exception) {
        CCLogger.error(tag, method, message, exception);
    }
}

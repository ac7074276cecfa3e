/*
 * Logs the outcome of a big sync and, when asked to report, passes it on to
 * SynchronizationClient's sync handler as a state message. The report flag lets a caller log
 * without moving the sync state.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Message;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Reports the course of a big sync (the event database downloaded again in full) to the sync's
 * state, which SynchronizationClient turns into broadcasts for the screens.
 */
public class BigSync {
    private static final String TAG = BigSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * The big sync failed: with report set, the sync state goes to 5, on which SynchronizationClient
     * restarts the regular sync and broadcasts "com.pelnenix.synchronizationClient.failed" (the
     * screens show the failure).
     * @param taskType the download task type that failed
     */
    static void bigSyncFailedDialog(boolean report, int taskType) {
        CCLogger.warn(TAG, "bigSyncFailedDialog", "big sync failed, task type " + taskType);
        if (report) {
            // Message.obtain with a null target gives a message whose what and obj are both 5;
            // sendMessage on the sync handler delivers it on that handler's looper.
            SynchronizationClient.getInstance().getSyncHandler().sendMessage(Message.obtain(null, 5, Integer.valueOf(5)));
        }
    }

    /**
     * Progress of the database download, in percent.
     */
    static void bigSyncPercentageDownloaded(boolean report, int percent) {
        // Progress is only logged, and only in a debug sync build; it never changes the sync
        // state.
        if (DEBUG && report) CCLogger.verbose(TAG, "bigSyncPercentageDownloaded", percent + "%");
    }
}

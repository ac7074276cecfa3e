package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One step of the sync. A task reports its end with a "done" message to the messenger it was
 * given (see SyncTaskHelper).
 */
public interface ISyncTask {

    /**
     * Runs the task with no one to report to.
     */
    void sync() throws InterruptedException;

    /**
     * Runs the task; replyTo (may be null) gets the "done" message when it ends.
     */
    void sync(Messenger replyTo) throws InterruptedException;

    /**
     * Asks the task to stop early.
     */
    void interrupt();
}

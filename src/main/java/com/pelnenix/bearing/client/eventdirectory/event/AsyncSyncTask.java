/*
 * Runs an ISyncTask's blocking sync off the main thread, interrupts it when the task is cancelled,
 * and on completion copies needsUpdate out of an EventSyncTask before dropping its reference to
 * the task.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.util.CCLogger;

public class AsyncSyncTask extends NamedAsyncTask<Void, Void, Void> {
    private static final String TAG = AsyncSyncTask.class.getSimpleName();

    private ISyncTask syncTask;
    /**
     * Set only in onPostExecute, and only when the wrapped task is an EventSyncTask; otherwise it
     * keeps its default of false.
     */
    public boolean needsUpdate = false;

    public AsyncSyncTask(ISyncTask syncTask) {
        this.syncTask = syncTask;
    }

    public ISyncTask getSyncTask() {
        return syncTask;
    }

    @Override
    protected Void doNamedInBackground(Void... voids) {
        try {
            syncTask.sync();
        } catch (InterruptedException e) {
            CCLogger.verbose(TAG, "doInBackground: ", "task interrupted.");
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // syncTask is nulled in onPostExecute, hence the check.
        if (syncTask != null) {
            syncTask.interrupt();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (syncTask instanceof EventSyncTask) {
            needsUpdate = ((EventSyncTask) syncTask).needsUpdate;
        }

        // After this, getSyncTask returns null.
        syncTask = null;
    }
}

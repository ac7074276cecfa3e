package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClientThread;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

/**
 * This thread polls for requests to be sent to the server and sends them.
 * Only makes one synchronous request at a time. If multiple requests occur while one is still running the
 * requests will be coalesced.
 */
public class UpSyncClientThread extends SynchronizationClientThread
{
    public static final String TAG = UpSyncClientThread.class.getSimpleName();
    /**
     * One cache per thread object, but every UpsyncCache shares a single static queue, so all
     * instances see the same pending items.
     */
    private final UpsyncCache cache = new UpsyncCache();

    private UpSyncHelper _userUpsync;

    public UpSyncClientThread()
    {
        super("UpSyncClientThread");
    }

    /**
     * Returns without syncing when there is no network or nothing is queued. Otherwise the syncing
     * flag is always cleared in the finally block, even on interrupt.
     */
    @Override
    protected void doSyncTask() throws InterruptedException {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (DEBUG) CCLogger.warn(">>>>> Up Sync Not Started: No network");
            return;
        }

        // Check if there is anything to sync first
        if (cache.peek() == null)
            return; // Not needed to log up sync if there is nothing in the queue.

        try {
            logStart();
            // Upsync is skipped until an event has been selected.
            if (Event.getSelectedEvent() != null)
            {
                sendChangesToServer();
            }
            else
            {
                CCLogger.warn(TAG, "doSyncTask", "No event selected skipping upsync");
            }
        }
        catch (InterruptedException interrupt) {
            CCLogger.warn(getClass(), "run", "interrupted" + interrupt.getMessage());
            // Rethrown so the base thread loop sees the interrupt and stops, rather than carrying
            // on polling.
            throw interrupt;
        } finally {
            getIsSyncing().set(false);
            logEnd();
        }
    }    

    public void sendChangesToServer() throws InterruptedException
    {
        if (DEBUG) CCLogger.log("UpSyncClientThread:sendChangesToServer");

        // Only the caller that flips the flag from false to true sends. Any concurrent caller
        // returns at once instead of waiting.
        if (getIsSyncing().compareAndSet(false, true))
        {
            // Holding the monitor while checking keeps the interrupt check consistent with code
            // that kills the thread under the same lock.
            synchronized (this) // avoid a race condition where the thread is being killed but is still running.
            {
                // check that we have not been interrupted
                if (this.isInterrupted())
                    throw new InterruptedException("UpSyncThread interrupted");
            }

            // Blocks until the queue is drained, abandoned or interrupted.
            getUserUpsync().sync();  // This will block until the request is finished.
        }
        else
        {
            if(DEBUG) CCLogger.log(" !!!!! Already syncing in another upsync thread -- leaving !!!!!");
        }
    }

    @Override
    public void logStart()
    {
        if (DEBUG) CCLogger.log(">>>>> Up Sync Start");
    }

    @Override
    public void logEnd()
    {
        if (DEBUG) CCLogger.log(">>>>> Down Sync Start");
    }

    public UpsyncCache getUpSyncCache() {
        return cache;
    }

    /**
     * Created lazily, sharing the thread-killed flag as its interrupt signal and this thread's
     * cache.
     */
    public UpSyncHelper getUserUpsync() {
        if (_userUpsync == null) {
            _userUpsync = new UpSyncHelper(getThreadKilled(), cache);
        }
        return _userUpsync;
    }
}

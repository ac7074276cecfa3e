/*
 * Runs background synchronization as one shared instance. It drives a down-sync manager and an
 * up-sync thread, and reacts to sync states published by its SyncHandler's observable. startSync
 * starts down-sync and then up-sync. stopSync stops both and sends the handler a message whose obj
 * is 0. When a big sync starts (state 2), it broadcasts a local intent, stops regular syncing and
 * sets the big-sync flag. On state 4 or 5 it restarts syncing, clears the flag and broadcasts
 * success or failure. On state 1 it clears caches and notifies the changed tables in a background
 * task.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationClient implements Observer {

    private static final String TAG = SynchronizationClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Created eagerly when the class loads, so getInstance has nothing to create and simply
     * returns this object.
     */
    private static SynchronizationClient instance = new SynchronizationClient();
    protected final SyncHandler syncHandler = new SyncHandler();
    private UpSyncClientThread _upSyncThread;
    private DownsyncManager downsyncManager;
    private boolean isBigSyncing = false;

    protected SynchronizationClient() {
        // Registering in the constructor means every state change published through syncHandler's
        // observable reaches update.
        syncHandler.getObservable().addObserver(this);
    }

    public synchronized static SynchronizationClient getInstance() {
        return instance;
    }

    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    public void enqueueUpsyncItem(QueuedShareItem item) {
        // getUpSyncThread creates the thread object if needed, so items can be queued before the
        // up-sync thread has been started.
        this.getUpSyncThread().getUpSyncCache().enqueue(item);
    }

    DownsyncManager getDownsyncManager() {
        if (downsyncManager == null) {
            // Created on first use and kept, so later starts and stops reach the same manager.
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }

        return downsyncManager;
    }

    /**
     * The delay is only logged; the down sync is started and run at once.
     */
    void startDownSyncThread(long delay) {
        if (DEBUG) {
            CCLogger.log(TAG, "startDownSyncThread", "delay " + delay);
        }

        // The handler is attached on every start, before start().sync() runs.
        this.getDownsyncManager().setSyncHandler(syncHandler);
        this.getDownsyncManager().start().sync();
    }

    void stopDownSyncThread() {
        if (DEBUG) {
            CCLogger.log(TAG, "stopDownSyncThread", null);
        }

        this.getDownsyncManager().stop();
    }

    /**
     * Synchronized so concurrent callers cannot each create their own thread object.
     */
    synchronized UpSyncClientThread getUpSyncThread() {
        if (_upSyncThread == null) {
            _upSyncThread = new UpSyncClientThread();
        }

        return _upSyncThread;
    }

    public void startUpSyncThread(long delay) {
        if (DEBUG) {
            CCLogger.log(TAG, "startUpSyncThread");
        }

        UpSyncClientThread upSyncThread = getUpSyncThread();
        // A thread flagged as syncing is left alone; otherwise it is started only if it is not
        // alive, since a Java Thread may be started only once.
        if (upSyncThread.isSyncing()) {
            if (DEBUG) {
                CCLogger.error(TAG, "startUpSyncThread",
                        "!!!!! Already UP syncing in another thread -- leaving !!!!!");
            }
        } else {
            // An already running upsync thread is left as it is
            if (!upSyncThread.isAlive()) {
                upSyncThread.start();
            }
        }
    }

    void stopUpSyncThread() {
        if (DEBUG) {
            CCLogger.log("SyncClient:stopUpSyncThread");
        }

        if (_upSyncThread != null) {
            if (_upSyncThread.isAlive()) {
                _upSyncThread.interrupt();
            }

            // Dropping the reference makes the next getUpSyncThread build a fresh thread, because
            // a finished Thread cannot be started again.
            _upSyncThread = null;
        }
    }

    /**
     * Stops the down and up sync threads and turns off progress.
     */
    public synchronized void stopSync() {

        // Stop and shutdown
        stopDownSyncThread();
        stopUpSyncThread();

        // Turn off progress
        Message message = Message.obtain();
        message.obj = 0;
        syncHandler.sendMessage(message);
    }

    /**
     * Start the sync threads
     * 
     */
    public synchronized void startSync(long delay) {
        startDownSyncThread(delay);
        startUpSyncThread(delay);
    }

    public void forceRedownloadDatabase(String databaseUrl) {
        this.getDownsyncManager().forceRedownloadEventDatabase(databaseUrl);
        // Set after the redownload is requested; update clears it again when the state reaches 4
        // or 5.
        isBigSyncing = true;
    }
    
    public boolean isBigSyncing() {
        return isBigSyncing;
    }

    @Override
    public void update(Observable observable, Object data) {

        // The cast assumes every observed Observable is a SyncObservable; the null check that
        // follows covers a null argument.
        SyncObservable syncObservable = (SyncObservable) observable;

        if (syncObservable != null) {
            switch (syncObservable.getSyncState()) {

                // big sync started
                case 2:
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                            new Intent("com.pelnenix.synchronizationClient.started"));
                    // Regular syncing is paused for the duration of the big sync, and the flag is
                    // set only after both threads are stopped.
                    this.stopSync();
                    isBigSyncing = true;
                    break;

                // successful or failed
                case 4:
                case 5:
                    // Both outcomes restart down and up syncing with no delay before the flag is
                    // cleared.
                    this.startSync(0);
                    isBigSyncing = false;
                    // For example, state 4 yields the success action and state 5 the failed
                    // action.
                    String broadCastAction = syncObservable.getSyncState() == 4
                            ? "com.pelnenix.synchronizationClient.success"
                            : "com.pelnenix.synchronizationClient.failed";

                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                            new Intent(broadCastAction));
                    break;
                    
                // tables changed
                case 1:
                    notifyTablesChanged(syncObservable);
                    break;
            }
        }
    }

    /**
     * Handles the changed tables of the given observable in a background task.
     */
    private void notifyTablesChanged(final SyncObservable syncObservable) {
        // The work runs off the calling thread, so update returns without waiting for cache
        // invalidation.
        AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                // Caches are cleared first, and only then are the observable's table changes
                // passed on, so listeners never read stale cached data.
                CacheManager.invalidate(InvalidationFlag.CLEAR).andThen().notify(syncObservable);
                return null;
            }  
        };
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        // Runs on the shared thread pool rather than the serial default, so several table-change
        // updates may run at once.
        AsyncTaskInstrumentation.executeOnExecutor(updateTask, executor, new Void[0]);
    }
}

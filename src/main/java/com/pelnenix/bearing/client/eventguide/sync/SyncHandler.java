/*
 * A main-thread handler that stores each sync state message's what as the state of its observable
 * and notifies the observers. Because it runs on the main looper, observers are always called on
 * the main thread, whichever thread sent the message.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Takes the sync state messages (what = state: 0 idle or stopped, 1 tables changed, 2 big sync
 * started, 4 big sync done, 5 big sync failed) on the main thread and hands each state to the
 * observers of its SyncObservable.
 */
public class SyncHandler extends Handler {
    private static final String TAG = SyncHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private final SyncObservable observable = new SyncObservable();

    /**
     * Runs on the main looper, whatever thread makes it.
     */
    public SyncHandler() {
        // Binding to the main looper rather than the creating thread's looper lets background
        // threads make the handler too.
        super(Looper.getMainLooper());
    }

    public SyncObservable getObservable() {
        return observable;
    }

    @Override
    public void handleMessage(Message msg) {
        if (DEBUG) CCLogger.verbose(TAG, "handleMessage", "sync state " + msg.what);
        // The state is set before notifyObservers so observers read the new value; messages are
        // handled in the order they were sent.
        observable.setSyncState(msg.what);
        observable.notifyObservers();
    }
}

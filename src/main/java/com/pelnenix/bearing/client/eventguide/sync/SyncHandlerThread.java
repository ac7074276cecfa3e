/*
 * A handler thread that makes its Handler on first request and routes every message of that
 * handler to this object's own handleMessage. It runs on the thread's looper, and subclasses
 * override handleMessage to act on the messages.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * A thread with a looper whose messages go to handleMessage on that thread.
 */
public class SyncHandlerThread extends HandlerThread {

    /**
     * The handler is made once and kept; it is guarded by the lock of getHandler.
     */
    private Handler handler;

    public SyncHandlerThread(String name) {
        super(name);
    }

    /**
     * Once the thread is started, waits until its looper is ready, so a message sent right after
     * start() is not lost.
     * @return the handler of this thread, or null when the thread is not alive
     */
    public synchronized Handler getHandler() {
        // The handler is made lazily under the lock, so concurrent callers share one handler.
        if (handler == null) {
            // getLooper blocks while a started thread prepares its looper, and returns null when
            // the thread is not alive; the handler then stays null and a later call tries again.
            Looper looper = getLooper();
            if (looper != null) {
                handler = new Handler(looper) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Delegating to the outer method lets subclasses override one method
                        // instead of making their own Handler.
                        SyncHandlerThread.this.handleMessage(msg);
                    }
                };
            }
        }
        return handler;
    }

    /**
     * Handles a message on this thread; subclasses say what to do.
     */
    protected void handleMessage(Message msg) {
    }
}

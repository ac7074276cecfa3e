/*
 * Base for sync threads that call doSyncTask repeatedly at minimum priority, sleeping the poll
 * interval between runs until interrupted. interrupt both interrupts the thread and sets a kill
 * flag that subclasses read through getThreadKilled. The syncing flag is exposed for subclasses to
 * set around their work. logStart and logEnd bracket a run and log how long it took.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Looper;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SynchronizationClientThread extends Thread {

    private static final String TAG = SynchronizationClientThread.class.getSimpleName();
    protected static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private final AtomicBoolean _killThread = new AtomicBoolean();    
    private final AtomicBoolean _isSyncing = new AtomicBoolean();
    /**
     * Milliseconds between sync runs: 60000 is one minute.
     */
    private long _pollInterval = 60000;
    protected long _startTime;

    public SynchronizationClientThread(String threadName) {
        super(threadName);
    }

    protected long getPollInterval() {
        return _pollInterval;
    }

    protected AtomicBoolean getIsSyncing() {
        return _isSyncing;
    }
    
    public boolean isSyncing() {
        return _isSyncing.get();
    }
    
    protected AtomicBoolean getThreadKilled() {
        return _killThread;
    }

    @Override
    public void interrupt() {
        if (DEBUG) {
            CCLogger.log(TAG + ":interrupt sync " + (_isSyncing.get() ? "WAS" : "WAS NOT")
                    + " syncing");
        }
        super.interrupt();
        // Setting the flag as well lets code that polls the flag, rather than the interrupt
        // status, notice the stop.
        _killThread.set(true);
    }

    public void logStart() {
        CCLogger.verbose(TAG, "logStart", "========== Sync Start ==========");
        _startTime = new Date().getTime();
    }

    public void logEnd() {
        long _endTime = new Date().getTime();
        
        long syncTime = _endTime - _startTime; // ms
        // Example: 125000 ms gives 125000 / 60000 = 2 minutes, and (125000 % 60000) / 1000 = 5
        // seconds.
        int minuites = (int) (syncTime / (1000 * 60));
        int seconds = (int) ((syncTime % (1000 * 60)) / (1000));
        
        String timeMesssage = minuites + "m:" + seconds + "s";
        CCLogger.verbose(TAG, "logEnd", "========== Sync End " + timeMesssage + "==========");
    }

    @Override
    public void run() {
        // This thread is built with a name only, so Thread.run has no Runnable to call and does
        // nothing.
        super.run();

        this.setPriority(Thread.MIN_PRIORITY);
        synchronized (this) {
            try {
                // Gives this thread a Looper so code run from doSyncTask can create Handlers; the
                // loop itself is never run.
                Looper.prepare(); 
                // An interrupt during sleep or doSyncTask throws InterruptedException, which
                // leaves the loop through the catch below.
                while (!Thread.interrupted()) {
                	doSyncTask();
                    Thread.sleep(getPollInterval());
                }
            } catch (InterruptedException e) {
                if (DEBUG) {
                    CCLogger.warn(TAG, "run", "interrupted");
                }
            }
        }
    }

    protected abstract void doSyncTask() throws InterruptedException;
}

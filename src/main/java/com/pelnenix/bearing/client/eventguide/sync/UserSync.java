/*
 * Sync task that refreshes the current user synchronously and then reports completion through
 * SyncTaskHelper to an optional reply Messenger. The interrupt flag can be shared with a thread's
 * kill flag through the constructor, and interrupt sets it.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserSync implements ISyncTask {
    
    private final AtomicBoolean interrupt;
    
    public UserSync() {
        // Without a shared flag, the task gets its own, so interrupt affects only this task.
        this(new AtomicBoolean());
    }
    
    public UserSync(AtomicBoolean threadKilled) {
        this.interrupt = threadKilled;
    }

    @Override
    public void sync() throws InterruptedException {
        // Passes a null replyTo to the reporting overload.
        this.sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        User.getInstance().updateSynchronously();
        
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}

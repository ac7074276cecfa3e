/*
 * Sends the done and big sync messages of sync tasks to the messenger given by their caller. The
 * task's simple class name goes in obj so the receiver knows which task is speaking. A null
 * messenger or a failed send drops the message, and a failed send is logged.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/**
 * Sends the messages of sync tasks to the messenger that runs them (DownsyncManager): "done" is
 * what 0 with the task's simple class name as obj, "big sync" is what 1 with the database URL
 * under "big_sync_url" in its data. A null messenger gets nothing.
 */
public class SyncTaskHelper {
    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    /**
     * Tells replyTo that the task ended.
     */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        // Status 0 marks a normal end.
        sendDoneMessage(task, replyTo, 0);
    }

    /**
     * Tells replyTo that the task ended, with a status in arg1 (0 normal, 3 interrupted).
     */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo, int status) {
        // Message.obtain takes from the platform's message pool; the message is handed to send and
        // not used after it.
        Message message = Message.obtain(null, 0, task.getClass().getSimpleName());
        message.arg1 = status;
        send(replyTo, message);
    }

    /**
     * Asks replyTo to download the event database again in full from url.
     */
    public static void sendBigSyncMessage(String url, ISyncTask task, Messenger replyTo) {
        Message message = Message.obtain(null, 1, task.getClass().getSimpleName());
        Bundle data = new Bundle();
        // The receiver reads the URL from the data bundle under this key, not from obj, which
        // holds the task name.
        data.putString("big_sync_url", url);
        message.setData(data);
        send(replyTo, message);
    }

    private static void send(Messenger replyTo, Message message) {
        // Tasks run without a reply target (sync()) pass null here, and their messages are dropped
        // in silence.
        if (replyTo == null) {
            return;
        }
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged, so the receiver never learns of that message.
            CCLogger.error(TAG, "send", "could not send " + message.obj + " message " + message.what, e);
        }
    }
}

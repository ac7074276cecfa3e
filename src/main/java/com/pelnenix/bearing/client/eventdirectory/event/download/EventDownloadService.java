/*
 * Forwards the download manager's bigsync events to bound clients over Messenger IPC. The service
 * adds itself as an EventDownloadManager callback for its whole lifetime and drops out in
 * onDestroy, so clients hear nothing while no instance exists. Requests and registrations all
 * arrive on a main-looper handler. Outgoing notices carry only a what code and no event oid.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bound service through which the sync (DownsyncManager) runs a bigsync: clients register their
 * messenger (what 1) and unregister it (what 2), and hand an EventDownloadRequest over (what 4) to
 * the EventDownloadManager. Clients are told how bigsync tasks go with the EVENT_DOWNLOAD_*_MSG
 * messages.
 */
public class EventDownloadService extends Service implements EventDownloadCallback {
    private static final String TAG = EventDownloadService.class.getSimpleName();

    public static final int EVENT_DOWNLOAD_TASK_DONE_MSG = 10;
    public static final int EVENT_DOWNLOAD_TASK_FAILED_MSG = 11;
    public static final int EVENT_DOWNLOAD_DOWNLOADING_MSG = 12;
    /** Carries the percentage done as an Integer in obj. */
    public static final int EVENT_DOWNLOAD_PROGRESS_MSG = 13;
    public static final int EVENT_DOWNLOAD_TASK_CANCELED_MSG = 14;

    /** Task type of a bigsync as its callbacks report it. */
    private static final int BIGSYNC_TASK_TYPE = 2;

    /**
     * Copy-on-write, so send can loop over a snapshot while the handler adds or removes clients,
     * without a ConcurrentModificationException.
     */
    private final List<Messenger> clients = new CopyOnWriteArrayList<Messenger>();

    /**
     * Bound to the main looper, so registration changes and executeTask calls all run on the main
     * thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Nothing checks for duplicates: a messenger registered twice gets every
                    // notice twice, and one what 2 removes only one copy.
                    clients.add(msg.replyTo);
                    return true;
                case 2:
                    clients.remove(msg.replyTo);
                    return true;
                case 4:
                    // obj must hold an EventDownloadRequest; any other object makes this cast
                    // throw.
                    EventDownloadManager.getInstance().executeTask((EventDownloadRequest) msg.obj);
                    return true;
                default:
                    return false;
            }
        }
    }));

    @Override
    public void onCreate() {
        super.onCreate();
        EventDownloadManager.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        EventDownloadManager.getInstance().removeCallback(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDownloadProgressUpdate(int taskType, int status, String eventOid) {
        // Only bigsync tasks (type 2) are forwarded; event downloads (type 3) are not passed on by
        // this service.
        if (taskType == BIGSYNC_TASK_TYPE) {
            send(EVENT_DOWNLOAD_DOWNLOADING_MSG);
        }
    }

    @Override
    public void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> tableChanged, boolean isUserInitiated) {
        if (taskType == BIGSYNC_TASK_TYPE) {
            send(EVENT_DOWNLOAD_TASK_DONE_MSG);
        }
    }

    @Override
    public void onDownloadFailed(int taskType, int status, String eventOid, Exception e, boolean isUserInitiated) {
        if (taskType == BIGSYNC_TASK_TYPE) {
            send(EVENT_DOWNLOAD_TASK_FAILED_MSG);
        }
    }

    private void send(int what) {
        for (Messenger client : clients) {
            try {
                client.send(Message.obtain(null, what));
            } catch (RemoteException e) {
                // A client whose send fails stays in the list until it sends what 2.
                CCLogger.warn(TAG, "send", "client gone: " + e.getMessage());
            }
        }
    }
}

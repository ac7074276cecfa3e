/*
 * Coordinates a repeating download sync: eight sync tasks, keyed 0 to 7, are queued on a dedicated
 * handler thread. Each task reports back through messenger to downsyncMgrHandler, and pendingTasks
 * holds the names of the tasks still running. When that set empties, the manager starts a queued
 * big sync, or rebuilds attendee sort indices, or finishes and schedules the next run a minute
 * later. A big sync binds EventDownloadService, waits on a latch for the connection and sends a
 * download request; when the download completes, tasks 4, 6 and 7 are rerun. Progress goes to
 * syncHandler as integer states, and lists of changed tables become ContentResolver notifications.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownsyncManager implements ISyncTaskCallback {

    private static final String TAG = DownsyncManager.class.getSimpleName();
    /**
     * Gates the verbose and log calls in this class.
     */
    public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Set by a state-1 message and held until the running tasks drain; startBigSync() clears it
     * after use.
     */
    private Bundle bigSyncBundle;
    private SyncHandlerThread downsyncThread;
    /**
     * This manager's own flag. The constructor copies only the value of the flag it is given, so
     * the tasks hold a different AtomicBoolean from this one.
     */
    private final AtomicBoolean killThread = new AtomicBoolean();
    /**
     * Simple class names of the queued tasks. Because it is a set, a task queued twice while still
     * pending adds only one entry, and the first done message for it removes that entry.
     */
    private final HashSet pendingTasks = new HashSet(8);
    /**
     * Opened by onServiceConnected. unbindBigSyncService replaces it with a fresh latch, so each
     * bind waits for its own connection.
     */
    CountDownLatch eventDownloadServiceCountDownLatch = new CountDownLatch(1);
    /**
     * The message handler for the downsync manager.
     */
    private final Handler downsyncMgrHandler = new Handler(new Handler.Callback() {

        // When false, done (0) and big sync (1) messages are ignored. State-2 messages toggle it:
        // stop() clears it and sync() sets it again.
        private boolean shouldHandleMessage = true;

        public boolean handleMessage(final Message msg) {
            final int state = msg.what;
            // State 0 and state 2 messages carry a String: the finished task's name or
            // "true"/"false".
            final String task = (String)msg.obj;
            switch (state) {
                //more for the "done" messages
                case 0:
                    // Done messages that arrive after stop() are dropped here, so a stopped
                    // manager never restarts itself.
                    if (!shouldHandleMessage) {
                        return false;
                    }
                    if(DEBUG)
                        CCLogger.verbose(TAG, "DownsyncManager, handleMessage: ", String.format("current pending tasks: %s, task to remove: %s", pendingTasks.toString(), task));
                    // The name must equal the simple class name that sendTask added, or the set
                    // never empties and finishSync is never reached.
                    pendingTasks.remove(task);
                    // Runs only when the last pending task reports done.
                    if (pendingTasks.size() <= 0) {
                        if (bigSyncBundle != null) {
                            startBigSync();
                            // No finishSync here: the big sync's download-done reply later queues
                            // tasks 4, 6 and 7, and their completion brings control back to this
                            // case with bigSyncBundle already cleared.
                            return false;
                        } else if (Attendee.AttendeeSortOrder.hasChanged()) {
                            //queue up the sort order updates.
                            if (DEBUG) CCLogger.verbose(TAG, "handleMessage: ", "queueing attendee sort index update task.");

                            // Rebuilds the sort indices on the thread pool. When that finishes,
                            // the current "attendeeOrder" value is stored as
                            // "last_attendee_sort_method" and the sync is finished.
                            new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()){
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    EventSetting.saveSettingValueForName(EventSetting.settingValueForName("attendeeOrder"), "last_attendee_sort_method");

                                    if (DEBUG) CCLogger.verbose(TAG, "handleMessage: ", "attendee sort index update finished.");

                                    finishSync();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {

                            finishSync();
                        }
                    }
                    break;
                //big sync operation
                case 1:
                    if (!shouldHandleMessage) {
                        return false;
                    }
                    // Sets only this manager's own flag, which startBigSync resets to false.
                    killThread.set(true);
                    // The big sync does not start yet; it starts when a later done message empties
                    // pendingTasks.
                    bigSyncBundle = msg.getData();
                    break;
                // Only the string "false" (in any case) disables handling; any other text enables
                // it.
                case 2: shouldHandleMessage = !task.equalsIgnoreCase(Boolean.toString(false));
                    break;
            }

            return true;
        }
    });
    /**
     * Set as replyTo on every task message, so tasks report to downsyncMgrHandler.
     */
    Messenger messenger = new Messenger(downsyncMgrHandler);
    SyncHandler syncHandler;

    private SparseArray<ISyncTask> tasks;
    private List<String> mllTables;
    /**
     * Receives the download service's replies. onServiceConnected registers it with the service,
     * and it also goes as replyTo with the stop request.
     */
    private Messenger bigSyncMessenger = new Messenger(new Handler(new Handler.Callback() {

        public boolean handleMessage (Message aMsg) {
            switch (aMsg.what) {
                case EventDownloadService.EVENT_DOWNLOAD_TASK_DONE_MSG:
                    // The big sync counter is incremented here only on HONEYCOMB (API 11) and
                    // later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        AnalyticsEngine.incrementBigSyncCount();
                    }
                    // After the database download, reruns UserAggregateSync, EventSync and
                    // NotificationSync, which puts names back into pendingTasks.
                    sendTask(4, 6, 7);
                    return true;
                case EventDownloadService.EVENT_DOWNLOAD_TASK_FAILED_MSG:
                    BigSync.bigSyncFailedDialog(true,2);
                    return true;
                case EventDownloadService.EVENT_DOWNLOAD_DOWNLOADING_MSG:
                    return true;
                case EventDownloadService.EVENT_DOWNLOAD_PROGRESS_MSG:
                    // The progress reply must carry an Integer in obj.
                    int progress = (Integer)aMsg.obj;
                    BigSync.bigSyncPercentageDownloaded(true,progress);
                    break;
                case EventDownloadService.EVENT_DOWNLOAD_TASK_CANCELED_MSG:
                    // A cancelled download unbinds the service, which also resets the latch and
                    // the bound flag.
                    unbindBigSyncService();
                    return true;
                default:
                    return false;

            }//end switch
            return true;

        }//end handle message
    }));
    Messenger eventDownloadServiceMessenger = null;

    boolean eventDownloadServiceBound;

    /**
     * Keys 0 to 7 are the values that sendTask and the sync thread use as message.what. Every task
     * receives the caller's AtomicBoolean, not this.killThread.
     */
    public DownsyncManager (final AtomicBoolean killThread) {
        this.killThread.getAndSet(killThread.get());

        tasks = new SparseArray<ISyncTask>();
        tasks.put(0, new ThemeSync(killThread));
        tasks.put(1, new UserSync(killThread));
        tasks.put(2, new AttendeeSync(killThread));
        tasks.put(3, new ContactSync(null, killThread));
        tasks.put(4, new UserAggregateSync(killThread));
        tasks.put(5, new DatabaseSync(this, killThread));
        tasks.put(6, new EventSync(killThread));
        tasks.put(7, new NotificationSync(null, killThread));
    }

    /**
     * During a big sync download the set is empty, so this returns false until tasks 4, 6 and 7
     * are queued.
     */
    public boolean isSyncing () {
        return pendingTasks.size() > 0;
    }

    public void setSyncHandler (SyncHandler handler) {
        syncHandler = handler;
    }

    /**
     * Dispatches on runtime type: an ArrayList is a list of changed tables and an Integer is a
     * state. Any other type is ignored.
     */
    public void sendMessage(Object obj) {
        if( obj instanceof ArrayList ) {
            sendMessage((ArrayList<?>)obj);
        }
        else if( obj instanceof Integer ) {
            sendMessage(((Integer)obj).intValue());
        }
    }

    /**
     * Created lazily; stop() nulls it, so the next call builds a new thread.
     */
    protected SyncHandlerThread getDownSyncThread() {
        if (downsyncThread == null) {
            downsyncThread = new SyncHandlerThread("DownSyncThread") {
                @Override
                protected void handleMessage(final Message msg) {
                    // message.what is the key into tasks. An unknown key runs no task.
                    final int task = msg.what;
                    final Messenger aMessenger = msg.replyTo;
                    final ISyncTask syncTask = tasks.get(task);
                    if (syncTask != null) {
                        try {
                            syncTask.sync(aMessenger);
                        } catch (final InterruptedException | IllegalStateException e) {
                            // An interrupted or failed task still sends a done message (code 3);
                            // without one its name would stay in pendingTasks and the run would
                            // never finish.
                            SyncTaskHelper.sendDoneMessage(syncTask, aMessenger, 3);
                        }
                    }

                    // Forwards state 1 to syncHandler after each task while other tasks are still
                    // pending.
                    if (pendingTasks.size() > 0) {
                        sendMessage(1);
                    }
                }
            };
        }
        return downsyncThread;
    }

    /**
     * Safe to call repeatedly: the thread starts only when it is not already alive. Returns this
     * so calls can be chained.
     */
    public DownsyncManager start () {
        if (!getDownSyncThread().isAlive()) {
            getDownSyncThread().start();
        }
        return this;
    }

    public void sync () {
        if (!getDownSyncThread().isAlive()) {
            CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
        } else if (!isSyncing()) {
            // Placed at the front of the queue so handling is enabled before any done message
            // already waiting is processed.
            downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(true));
            // Queues all eight tasks. If the thread's handler is still null, nothing is queued and
            // isSyncing stays false.
            sendTask(0,1,2,3,4,5,6,7);
        } else {
            CCLogger.warn(TAG, "sync: ", "already syncing. Current sync tasks: %s" + pendingTasks.toString());
        }
    }

    private void finishSync () {
        finishSync(false, true);
    }

    /**
     * Success after a big sync counts a big sync and saves its timestamp. Success otherwise counts
     * a down sync, and failure counts nothing. syncHandler always gets state 0.
     */
    final void finishSync (boolean wasBigSync, boolean success) {
        if (wasBigSync && success) {
            AnalyticsEngine.incrementBigSyncCount();
            //need to be able to store sync status so subsequent calls
            //understand when the last BigSync was.

            CCSyncTimeStampStore.getInstance().saveBigSyncTimeStamp();

        } else
        if ( success ) {
            AnalyticsEngine.incrementDownSyncCount();
        }
        sendMessage(0);
        if (!wasBigSync) {
            // Drops every queued message and callback on this handler, including an earlier
            // scheduled restart, so only one restart is ever pending.
            downsyncMgrHandler.removeCallbacksAndMessages(null);
            // A regular run schedules the next sync() for 60000 ms (60 seconds) later, so syncs
            // repeat each minute until stop().
            downsyncMgrHandler.postDelayed(getSyncStartRunnable(), 60000);
        }
    }

    /**
     * Builds a state-2 message that toggles shouldHandleMessage.
     */
    private Message getMesssageForHandleMessageState (final boolean state) {
        final Message message = Message.obtain();
        message.what = 2;
        message.obj = Boolean.toString(state);
        return message;
    }

    /**
     * Disables the handler first and then clears queued done messages, the scheduled restart and
     * the thread's queue. It then empties the pending set, quits the thread, reports state 0 and
     * drops the thread so start() can build a new one.
     */
    public void stop () {
        downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(false));
        downsyncMgrHandler.removeMessages(0, null);
        downsyncMgrHandler.removeCallbacks(syncStartRunnable);
        final Handler handler = getDownSyncThread().getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pendingTasks.clear();
        if (!getDownSyncThread().quitSafely()) {
            CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
        }
        sendMessage(0);
        downsyncThread = null;
    }

    /**
     * One instance is kept so that postDelayed and stop's removeCallbacks refer to the same
     * Runnable.
     */
    private Runnable syncStartRunnable;

    public Runnable getSyncStartRunnable () {
        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {

                @Override
                public void run () {
                    sync();
                }
            };
        }
        return syncStartRunnable;
    }

    /**
     * Links the big sync to EventDownloadService: connecting stores the service messenger and
     * opens the latch, and disconnecting clears them.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            eventDownloadServiceBound = true;
            // Used by the big sync thread once the latch opens.
            eventDownloadServiceMessenger = new Messenger(service);

            try {
                //register this handler to receive Event download replies from the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = bigSyncMessenger;
                eventDownloadServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }

            // Counted down even if registration failed, so the waiting big sync thread goes on to
            // send its request.
            eventDownloadServiceCountDownLatch.countDown();

        }//end OnServiceConnected


        @Override

        public void onServiceDisconnected(ComponentName name) {
            eventDownloadServiceMessenger = null;
            eventDownloadServiceBound = false;
        }//end OnServiceDisconnected

    };

    /**
     * The bind completes asynchronously; onServiceConnected later opens the latch that
     * startBigSync waits on.
     */
    void bindBigSyncService() {
        Intent intent = new Intent(ApplicationDelegate.getContext(), EventDownloadService.class);

        //now start binding to the service
        ApplicationDelegate.getContext().bindService(intent,serviceConnection, Service.BIND_AUTO_CREATE);
    }//end bindBigSyncService

    void unbindBigSyncService() {

        // Does nothing unless a connection was made, so repeated cancels are harmless.
        if (eventDownloadServiceBound) {

            //send a message to the service to stop the event-download..
            //this call will essentially stop the event download.

            if (eventDownloadServiceMessenger!=null) {
                try {
                    // Message 2 asks the service to stop the download.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = bigSyncMessenger;
                    eventDownloadServiceMessenger.send(msg);
                } catch (RemoteException e) {

                }//end catch
            }//end if

            //unbind the service now
            ApplicationDelegate.getContext().unbindService(serviceConnection);

            //and reset the flag
            eventDownloadServiceCountDownLatch = new CountDownLatch(1);
            eventDownloadServiceBound = false;
        }//end if

    }//end unbindBigSyncService


    /**
     * Clears the stored bundle so a later empty pending set does not start the same big sync
     * again.
     */
    private void startBigSync() {
        startBigSync(bigSyncBundle,false);
        bigSyncBundle = null;
    }

    /**
     * Binds first and then waits on a new thread, so the caller's thread never blocks on the
     * connection.
     */
    private void startBigSync(Bundle bigSyncBundle,final boolean isUserInitiated) {
        //bind to the bigSync service
        bindBigSyncService();

        if(DEBUG) CCLogger.verbose(TAG, "startBigSync: ", "");
        killThread.set(false);//reset the kill flag

        //grab a reference to the URL that the big-sync service is going to work on
        final String bigSyncUrl = bigSyncBundle.getString("big_sync_url");

        //using a non-UI thread execute the big Sync
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Waits at most 8000 ms (8 seconds) for onServiceConnected. A timeout reports
                    // failure state 5 and sends no request.
                    if (!eventDownloadServiceCountDownLatch.await(8000L, TimeUnit.MILLISECONDS)) {
                        sendBigsyncFailedMessage();
                        return;
                    }

                    //and now launch a download task for the url
                    EventDownloadRequest.Builder task = new EventDownloadRequest.Builder();
                    task.databaseUrl(bigSyncUrl).
                            taskType(4).
                            isUserInitiated(isUserInitiated).
                            eventOid(Event.getSelectedEventOid());

                    // Message 4 carries the built request, which has task type 4 and the selected
                    // event's oid.
                    Message message = Message.obtain(null, 4, task.build());
                    eventDownloadServiceMessenger.send(message);
                } catch (InterruptedException | RemoteException ignore) {
                    // An interrupted wait or a failed send is also reported as failure state 5.
                    sendBigsyncFailedMessage();
                }
            }
        }).start();

    }

    private void sendBigsyncFailedMessage() {
        // Sent straight to syncHandler as state 5, with 5 also in obj.
        Message msg = Message.obtain(null, 5, Integer.valueOf(5));
        syncHandler.sendMessage(msg);
    }

    /**
     * Starts a user-initiated big sync at once, without waiting for pending tasks to drain.
     */
    protected void forceRedownloadEventDatabase(String databaseUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("big_sync_url", databaseUrl);
        startBigSync(bundle, true);
    }


    /**
     * After a big sync, notifies the multi-level-lists URI of the selected event; nothing happens
     * when no event is selected.
     */
    final void notifyContentResolverForBigSync () {
        //big sync notification calls
        final ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        if (contentResolver != null) {
            final Event selectedEvent = Event.getSelectedEvent();
            if (selectedEvent != null) {
                contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "multi-level-lists").build(), null);
            }
        }
    } //end notifyContentResolverForBigSync

    /**
     * Each index must be a key in tasks (0 to 7). For example, sendTask(4, 6, 7) queues three
     * messages and adds "UserAggregateSync", "EventSync" and "NotificationSync" to pendingTasks.
     */
    protected void sendTask (final int... tasks) {
        final Handler handler = getDownSyncThread().getHandler();
        if (handler != null) {
            for (final int task : tasks) {
                final Message msg = Message.obtain();
                msg.what = task;
                // Gives the sync thread the reply target that it passes to each task.
                msg.replyTo = messenger;
                handler.sendMessage(msg);
                pendingTasks.add(this.tasks.get(task).getClass().getSimpleName());
            }
        }
    }

    public void sendMessage( ArrayList<?> obj ) {
        // Table lists become ContentResolver notifications rather than syncHandler messages.
        notifyContentResolver((ArrayList<?>)obj);
    }

    public void sendMessage(int state) {
        // States sent before setSyncHandler are dropped.
        if (syncHandler != null) {
            Message message = Message.obtain();
            message.what = state;
            syncHandler.sendMessage(message);
        }
    }

    /**
     * Maps changed table names to URI notifications for the selected event. For example,
     * ["activities"] notifies the activities entity URI, then multi-level-lists and event-compass,
     * then activity-tracks.
     */
    private void notifyContentResolver(ArrayList<?> tablesChanged){
        try {
            Event selectedEvent = Event.getSelectedEvent();
            // With no selected event, nothing is refreshed or notified.
            if (selectedEvent != null) {
                if (tablesChanged.contains("themes")) {
                    // Refreshes the cached theme JSON before any notification is sent.
                    Theme.refreshCachedThemeJson();
                }

                ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
                if (contentResolver != null) {

                    if (tablesChanged.contains("custom_list_items")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "custom-lists").build(), null);
                    }

                    if (tablesChanged.contains("maps")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "maps").build(), null);
                    }

                    if (tablesChanged.contains("locations")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "locations").build(), null);
                    }

                    if (tablesChanged.contains("activities")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent,"activities").build(), null);
                    }

                    if (tablesChanged.contains("launch_items")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "launch-items").build(), null);
                    }

                    if (tablesChanged.contains("banners")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent,"banners").build(), null);
                    }

                    if (tablesChanged.contains("contacts")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "contacts").build(), null);
                    }

                    if (tablesChanged.contains("maps")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "maps").build(), null);
                    }

                    if (tablesChanged.contains("surveys")) {
                        // Survey changes go out as a local broadcast rather than a URI
                        // notification.
                        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.eventSurveyUpdated"));
                    }

                    if (tablesChanged.contains("beacon_triggers")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "beacon_triggers").build(), null);
                    }

                    if (tablesChanged.contains("group_restrictions")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "group-restrictions").build(), null);
                    }

                    if (tablesChanged.contains("translations")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "translations").build(), null);
                    }

                    if (tablesChanged.contains("entity_policies")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "entity-policies").build(), null);
                    }

                    if (tablesChanged.contains("entity_policy_memberships")) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "entity-policy-memberships").build(), null);
                    }

                    // One match among the six tables in mllTables refreshes both the
                    // multi-level-lists URI and the event-compass list URI.
                    if (changesAffectMultiLevelLists(tablesChanged)) {
                        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "multi-level-lists").build(), null);
                        contentResolver.notifyChange(EventContentProvider.buildListUri(selectedEvent, "event-compass").build(), null);
                    }

                    // A change to any of these six tables refreshes the activity-tracks list.
                    if (tablesChanged.contains("activities") ||
                            tablesChanged.contains("tracks") ||
                            tablesChanged.contains("locations") ||
                            tablesChanged.contains("schedule_items") ||
                            tablesChanged.contains("group_restrictions") ||
                            tablesChanged.contains("assets")) {

                        contentResolver.notifyChange(EventContentProvider.buildListUri(selectedEvent,"activity-tracks").build(), null);
                    }

                }
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions from the lookups or notifications are logged rather than
            // propagated to the sync caller.
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", e);
        }
    }

    /**
     * Builds the list of table names on first use. Returns true as soon as one of them appears in
     * tablesChanged, and false for an empty list.
     */
    private boolean changesAffectMultiLevelLists(ArrayList<?> tablesChanged) {
        boolean result = false;
        if (mllTables == null) {
            mllTables = new ArrayList<String>();
            mllTables.add("organizations");
            mllTables.add("activities");
            mllTables.add("people");
            mllTables.add("tags");
            mllTables.add("maps");
            mllTables.add("group_restrictions");
        }

        for (String table : mllTables) {
            if (tablesChanged.contains(table)) {
                result = true;
                break;
            }
        }

        if (DEBUG) CCLogger.log(TAG, "changesAffectMultiLevelLists: result=" + result);

        return result;
    }//end of changesAffectMultiLevelLists

}

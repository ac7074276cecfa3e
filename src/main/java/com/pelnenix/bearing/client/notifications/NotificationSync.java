package com.pelnenix.bearing.client.notifications;

import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Pulls the notifications of the selected event from the server and stores the ones not already
 * saved. It honours a shared interrupt flag between steps, so other threads can stop it early.
 */
public class NotificationSync implements ISyncTask {
    private static final String TAG = NotificationSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    // Flag that is set by multiple threads to try and interrupt the running thread and command it to stop.
    private final AtomicBoolean interrupt;

    /**
     * The callback argument is not kept. The flag object is shared with the caller, so setting it
     * elsewhere stops this task too.
     */
    public NotificationSync(ISyncTaskCallback _syncCallback, AtomicBoolean interruptFlag) {
        interrupt = interruptFlag;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException {
        //This is the entry point for ISyncTask.
        String apid = AppSetting.settingValueForName("apid");
        // Without a stored apid, a random placeholder is used so the subscribe URL still has a
        // device token. It differs on every sync.
        if(TextUtils.isEmpty(apid)) {
            apid = "anonDevice-" + Math.random();
        }
        String eventOid = Event.getSelectedEventOid();
        String result = null;
        String requestUrl = null;
        try {
            // With no selected event nothing is requested, but the done message is still sent in
            // the finally block.
            if (eventOid != null && eventOid.length() >= 1) {
                String ident = User.getInstance().getIdent();
                String lastSyncDate = EventSetting.settingValueForName("notificationLastSyncDate");

                if(lastSyncDate == null)
                {
                    // Epoch 0 as the first "since" value asks the server for every notification.
                    lastSyncDate = DateUtility.formatDatetimeForRESTURL(new Date(0));
                }

                CompassUriBuilder builder = NotificationSyncHelper.buildSubscribeNotificationUri(apid, eventOid, "Event");
                builder.appendQueryParameter("since",  lastSyncDate);
                if (!TextUtils.isEmpty(ident)) {
                    builder.appendQueryParameter("ident", ident);
                }
                requestUrl = builder.build().toString();

                RequestFuture<String> future = RequestFuture.newFuture();
                StringRequest request = new NetworkQueue.CCStringRequest(requestUrl, future, future);
                NetworkQueue.getInstance().addToRequestQueue(request);

                // Blocks this thread for up to 8 seconds. On timeout a TimeoutException is thrown
                // and only logged, and the last sync date stays unchanged.
                result = future.get(8000L,  TimeUnit.MILLISECONDS);

                // Checked after the network wait so a stop requested meanwhile skips saving.
                checkInterrupt();

                saveObjectsUsingOldMethod(result, eventOid);

                // The next "since" value comes from the stored messages, not from this response.
                // If nothing is stored it falls back to epoch 0.
                EventSetting.saveSettingValueForName(getLastNotificationSyncDate(), "notificationLastSyncDate", true);

                if(DEBUG) {
                    CCLogger.log(TAG, "syncNotifications", "Response for " + requestUrl + ": " + result);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted sync just stops; the done message is still sent below.
        } catch (ExecutionException e) {
            CCLogger.error(TAG, "syncNotifications", String.format("Error trying to get notifications from server . Url = %s, Error " +
                            "message = %s", requestUrl, e.getMessage()));
        } catch (InstantiationException | JSONException | IllegalAccessException | TimeoutException e) {
            CCLogger.error(TAG, "syncNotifications", String.format("Error trying to get notifications from server . Url = %s, Error " +
                    "message = %s", requestUrl, e.getLocalizedMessage()), e);
        }  finally {
            // Runs on every path, including interrupts and errors, so the messenger always hears
            // that the task finished.
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    /**
     * Checks to see if we are supposed to stop processing and throws an interrupt signal if we should quit. This method
     * should be called frequently during the lifecycle of a sync in order to minimize the unresponsiveness of the
     * application when we need to stop a sync.
     *
     * @throws InterruptedException if the caller has signaled to the thread to stop.
     */
    public void checkInterrupt() throws InterruptedException {
        // Only the shared flag is read, not Thread.interrupted(). A plain thread interrupt does
        // not stop the loop here.
        if(interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    private static boolean saveNotification(Notification responseObject) throws Exception {
        if (DEBUG) {
            CCLogger.log(TAG, "saveNotification", "Saving notification " + responseObject);
        }

        // Add the read state and source state to this object
        responseObject.setNotificationState(Notification.NotificationState.UNREAD);
        // Marks the row as changed on the client side.
        responseObject.setUpdatedBy("C");

        long rowsAffected = responseObject.saveWithUpdatedAt(new Date());
        // A result of -1 is treated as a failed save. Any other row count counts as success.
        boolean saveSuccess = (rowsAffected != -1L);


        return saveSuccess;
    }

    /**
     * Returns the REST-formatted time one second after the newest stored message. For example, a
     * message at 10:00:00 UTC gives a "since" of 10:00:01, so that message is not fetched again.
     */
    private static String getLastNotificationSyncDate() {
        String lastDownloadTime = null;

        // The count covers all Notification rows, while the latest message comes from
        // EventNotification ordered by received_at. The date itself is taken from createdAt.
        if(getEventMessagesCount() > 0) {
            EventNotification latestEventNotification = getLatestEventMessage();

            if(latestEventNotification != null) {
                Date lastMessageDate = latestEventNotification.getCreatedAt();

                // The second is added in UTC, so local daylight-saving shifts cannot move it.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(lastMessageDate);
                cal.add(Calendar.SECOND, 1);

                lastDownloadTime = DateUtility.formatDatetimeForRESTURL(cal.getTime());
            }
        }

        //either this is first app use, or no date could be taken from the latest message
        if(StringUtility.isNullOrEmpty(lastDownloadTime)) {
            lastDownloadTime = DateUtility.formatDatetimeForRESTURL(new Date(0));
        }

        return lastDownloadTime;
    }

    private static long getEventMessagesCount() {
        Class<? extends SyncObject> cls = Notification.class;

        return SyncObject.getCount(cls);
    }

    private static EventNotification getLatestEventMessage() {
        Class<EventNotification> cls = EventNotification.class;
        String orderBy = String.format("%s DESC", "received_at");

        // The whole table is loaded and only the first row is kept.
        List<EventNotification> msgs = EventNotification.findByCriteria(cls, null, orderBy);

        EventNotification latestEventMessage = null;
        if (!msgs.isEmpty()) {
            latestEventMessage = msgs.get(0);
        }

        return latestEventMessage;
    }

    /**
     * Processes a JSON response from the web service.  The response can hold a single notification or a list of them.
     *
     * @param json An API response to process.
     * @param eventOid OID of the event the notifications belong to.
     *
     * @return Returns a flag indicating if the response was fully processed.
     */
    private boolean saveObjectsUsingOldMethod(String json, String eventOid) throws JSONException, IllegalAccessException, InstantiationException, InterruptedException {
        // Starts as true, so an empty list or a response where every item already exists counts as
        // fully processed.
        boolean notificationSaved = true;
        // response can be a single object, or an array of objects
        Object response = json.trim().startsWith("[")
                ? ObjectJSONSerializer.deserializeJSONObject(JSONArrayInstrumentation.init(json))
                : ObjectJSONSerializer.deserializeJSONObject(JSONObjectInstrumentation.init(json));

        // The deserializer may return either a list or a single object, depending on the response
        // shape.
        if(response instanceof List) {
            // We have multiple responses
            if(((List) response).isEmpty()) { // no notifications
                if (DEBUG) {
                    CCLogger.log(TAG, "syncNotifications: no new notifications.");
                }
            } else if (((List) response).get(0) instanceof Notification){
                List<Notification> responseList = (List<Notification>) response;
                for(Notification obj : responseList) {

                    // Checked before each item, so a stop takes effect between saves. Items
                    // already saved stay saved.
                    checkInterrupt();

                    // Insert the notification if it does not exist yet, skip it otherwise.
                    try {
                        if(!notificationExists(obj)) {
                            // The &= keeps a single failure from being hidden by later successes,
                            // and the loop still carries on with the remaining items.
                            notificationSaved &= saveNotification(obj);


                        }
                    } catch(Exception e) {
                        CCLogger.error(TAG, "syncNotifications", String.format("Error in saving notification from response. Response = %s, Error " +
                                "message = %s", response, e.getLocalizedMessage()), e);
                        notificationSaved = false;
                    }
                }

                // Notify observers that data has changed for this event
                if (notificationSaved) {
                    Uri uri = EventContentProvider.buildEntityUri(eventOid, "notifications").build();
                    ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        } else if (response instanceof Notification) {
            try {
                if(!notificationExists((Notification) response)) {
                    notificationSaved = saveNotification((Notification) response);
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "syncNotifications", String.format("Error in saving notification from response. Response = %s, Error " +
                        "message = %s", response, e.getLocalizedMessage()), e);
                notificationSaved = false;
            }
        } else {
            // Anything other than a list or a Notification, including null, is logged and reported
            // as not processed.
            notificationSaved = false;
            CCLogger.error(TAG, "syncNotifications", String.format("Unknown type of notification response. response = %s", response));
        }

        return notificationSaved;
    }

    private boolean notificationExists(Notification notification) {
        // Existence is decided by OID alone, so a notification that changed on the server is never
        // updated here.
        Notification foundNotification = SyncObject.findFirstByOid(Notification.class, notification.getOid());
        return (foundNotification != null);
    }
}

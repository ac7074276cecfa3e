/*
 * Builds the hub URL of each change and hands it, with the object, to one shared
 * CompassHubHandler. The URL is the schedule items or item invitees address, plus the oid when the
 * record already has one. Creates and updates of items take a SyncCallback that hands the hub's
 * answer back to the item. Deletes and invitee updates pass no callback. getInstance keeps a
 * single helper for the whole process, so every change goes through the same handler.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

/**
 * Sends the user's changes of my schedule to the hub: new, changed and removed schedule items and
 * the invitees' states. Offline or signed out, CompassHubHandler queues them for the upsync.
 */
public class MyScheduleSyncHelper {

    private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();
    /**
     * Created lazily by getInstance. That method is synchronized, so two threads asking at the
     * same time get the same helper.
     */
    private static MyScheduleSyncHelper instance;

    private final CompassHubHandler handler = new CompassHubHandler();

    public static synchronized MyScheduleSyncHelper getInstance() {
        if (instance == null) {
            instance = new MyScheduleSyncHelper();
        }
        return instance;
    }

    /** Sends a new item; the hub's answer gives it its oid. */
    public void addToSchedule(ScheduleItem item) {
        // The URL has no oid part here, because url leaves out a null oid.
        handler.doCreate(url(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL, null), item, new SyncCallback(item));
    }

    /** Sends the removal of an item. */
    public void deleteFromSchedule(ScheduleItem item) {
        // The item's oid is appended to the items address, so an oid "x1" addresses the items URL
        // followed by x1.
        handler.doDelete(url(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL, item.getOid()), item);
    }

    /** Sends the changes of an item. */
    public void updateScheduleItem(ScheduleItem item) {
        handler.doUpdate(url(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL, item.getOid()), item, new SyncCallback(item));
    }

    /** Sends an invitee of an item (a new invitation, or a reply to one). */
    public void updateInvitee(ScheduleItemInvitee invitee) {
        // Invitee changes go to the invitees address under the invitee's own oid, and no callback
        // is passed.
        handler.doUpdate(url(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEM_INVITEES_URL, invitee.getOid()), invitee);
    }

    /**
     * Appends the oid through appendEncodedPath when one is given. A null oid leaves the type's
     * bare address, which is what addToSchedule relies on.
     */
    private static String url(CompassUriBuilder.UrlType type, String oid) {
        CompassUriBuilder builder = new CompassUriBuilder(type);
        if (oid != null) {
            builder.appendEncodedPath(oid);
        }
        return builder.toString();
    }

    /**
     * Hands the hub's answer to the item it was about.
     */
    private static class SyncCallback implements HttpClientResultCallback {
        /**
         * This is the same item object the caller sent, so onSyncSuccess updates the caller's
         * instance.
         */
        private final ScheduleItem item;

        SyncCallback(ScheduleItem item) {
            this.item = item;
        }

        @Override
        public void didStartRequest() {
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            // The status code and headers are not looked at: every finished request hands its
            // result to the item unchanged.
            item.onSyncSuccess(result);
        }

        @Override
        public void didFinishWithError(HubError error) {
            // Only logs here; nothing is retried from this callback.
            CCLogger.warn(TAG, "didFinishWithError", "schedule item " + item.getOid() + " not sent: " + error.getHubErrorMessage());
        }
    }
}

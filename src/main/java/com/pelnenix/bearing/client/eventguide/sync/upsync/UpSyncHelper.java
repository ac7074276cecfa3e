/*
 * Drains the upsync queue one item at a time, turning each queued item into a blocking PUT, POST
 * or DELETE and then updating the local record with the outcome. A sync call runs only for a user
 * with profile info, and the busy flag lets only one caller drain at a time. Items leave the queue
 * before they are sent, so a failed item is kept only by re-enqueueing it, which also sets
 * abandonSync and ends the loop. The interrupt flag is shared with whoever built this helper and
 * is checked after each item.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpSyncHelper implements ISyncTask
{
    private static final String TAG = UpSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicBoolean interrupt;
    private final UpsyncCache cache;
    private boolean abandonSync;
    private Date lastUpSync;

    public UpSyncHelper(AtomicBoolean interrupt, UpsyncCache cache) {
        this.interrupt = interrupt;
        this.cache = cache;
        // Success stamps use this date, so every item synced by this helper gets the same
        // timestamp until the date is reset again.
        resetLastUpSyncDate();
    }

    public static JSONObject getParamsForSyncObject(IUpSyncable item, boolean isAuthenticatedRequest) {
        // If the item has nothing to sync and the request is authenticated, a new object carries
        // only the access token; unauthenticated, a null syncable is returned as null. A
        // JSONException on put leaves the token out silently.
        JSONObject toReturn = item.getSyncable();

        if (isAuthenticatedRequest) {
            if(toReturn == null) toReturn = new JSONObject();

            try {
                toReturn.put("access_token", AuthenticationHelper.getLocalAccessToken());
            } catch (JSONException e) {}
        }

        return toReturn;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // Cleared on every call so that an abandonment in an earlier run does not stop this one.
        abandonSync = false;

        if (User.getInstance().hasProfileInfo()) {
            // coalesce multiple requests
            if (busy.compareAndSet(false, true)) {
                // Reached only by the caller that won the busy flag; a concurrent caller skips
                // straight to the done message.
                while (cache.peek() != null) {
                    poll();
                    // Set when a failure re-queued its item. Continuing would just fail
                    // again on the same item.
                    if (abandonSync) break;
                    checkInterrupt();
                }
            }
            busy.set(false);
        } else {
            if (DEBUG) CCLogger.log(TAG, "sync: no authenticated user.  skipping upsync.");
        }

        // Sent both after a drain and after a skip, but not when checkInterrupt throws, because
        // that exception leaves the method first.
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        // The flag is shared, so a running sync loop throws InterruptedException at its next
        // check.
        this.interrupt.set(true);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    boolean poll() {
        // The cache removes and persists the head before the request, so a crash or dropped
        // failure loses the item.
        QueuedShareItem queueItem = cache.poll();
        return processQueueItem(queueItem);
    }

    private boolean processQueueItem(QueuedShareItem queueItem)
    {
        if (queueItem == null)
            return false;

        // Feed items are queued by oid only and are looked up from the DB.
        QueuedShareItem.Method method = queueItem.getMethod();
        CompassHttpResult result = null;

        Object upSyncItem;
        // A feed item deleted locally since it was queued comes back null and is dropped at the
        // next check.
        if("feed_items".equals(queueItem.getTableName()))
            upSyncItem = FeedItem.findFirstByOid(queueItem.getOid());
        else
            upSyncItem = queueItem.getItem();

        if (upSyncItem == null)
            return false;

        // Get the params to be posted from the IUpSyncable item
        JSONObject postData = null;
        // Items that are not IUpSyncable are sent with a null body.
        if(upSyncItem instanceof IUpSyncable)
            postData = getParamsForSyncObject((IUpSyncable) upSyncItem, true);

        switch (method)
        {
            case PUT:
                result = CompassHttpClient.getInstance().synchronousPut(queueItem.getUrl(), postData);
                break;
            case POST:
                result = CompassHttpClient.getInstance().synchronousPost(queueItem.getUrl(), postData);
                break;
            case DELETE:
                // DELETE sends no body, so the token goes in the query string instead.
                final String url = appendAccessToken(queueItem.getUrl());
                result = CompassHttpClient.getInstance().synchronousDelete(url, null);
                if (result.getError() == null) {
                    if (upSyncItem instanceof SyncObject)
                        ((SyncObject) upSyncItem).delete();
                    // Nulled so the success branches below do not save or update a record that was
                    // just deleted.
                    upSyncItem = null;
                }
                break;
            default:
                CCLogger.warn(TAG, "processQueueItem: un-processable method for upsync. method=" + method);
                break;
        }

        if (result != null)
        {
            if (result.getError() != null)
            {
                final String content = String.format("upsync failed with hubError=%s queueItem=%s", result.getError().getHubErrorMessage(), queueItem.toString());

                // Failed sync
                CCLogger.error(TAG, "processQueueItem", content);

                // Only retryable errors are re-enqueued; if the queue already holds an item for
                // the same oid, enqueue's merge rules decide which one stays.
                if (processFailureResult(result.getError()))
                {
                    cache.enqueue(queueItem);
                    // abandon everything because we won't be able to process any more items
                    abandonSync = true;
                }
                else if (result.getError().getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND)
                {
                    if (upSyncItem instanceof ScheduleItemInvitee)
                    {
                        if (SyncObject.findFirstByOid(ScheduleItem.class, ((ScheduleItemInvitee) upSyncItem).getScheduleItemOID()) != null)
                        {
                            // A fresh update date sorts the item behind older items, because the
                            // queue is ordered oldest updatedAt first.
                            queueItem.setUpdateDateToCurrentDate();
                            cache.enqueue(queueItem);
                            abandonSync = true;
                        }
                    }
                }
            }
            // sync results
            else if(upSyncItem instanceof FeedItem)
            {
                ((FeedItem)upSyncItem).setUpdatedAt(lastUpSync);
                ((FeedItem)upSyncItem).save();
            }
            else if(upSyncItem instanceof SyncObject)
            {
                // The data has been saved to the server, so reset the updated time so it won't be synced again
                resetLastUpSyncDate((SyncObject) upSyncItem);

                if(upSyncItem instanceof IUpSyncable)
                    ((IUpSyncable)upSyncItem).onSyncSuccess(result);
            }
        }

        return false;
    }

    private String appendAccessToken(String url)
    {
        return url + "?" + getAccessTokenForPost();
    }

    private String getAccessTokenForPost()
    {
        return "access_token=" + AuthenticationHelper.getLocalAccessToken();
    }

    /**
     * @param error - the error to process
     * @return true if the failed request may be retried, false if it should be discarded
     */
    boolean processFailureResult(HubError error) {
        HubError.HubErrorCode code = error.getStatusCode();
        boolean retry = false;
        // Only UNAUTHORIZED_REQUEST and DEVICE_OFFLINE give true; any other code falls through
        // with retry still false, and the failed item is discarded.
        switch (code) {
            case UNAUTHORIZED_REQUEST:
            case DEVICE_OFFLINE:
                retry = true;
        }
        return retry;
    }

    protected void resetLastUpSyncDate()
    {
        lastUpSync = new Date();
    }

    protected void resetLastUpSyncDate(SyncObject item)
    {
        if (item != null)
        {
            // Setting lastSync to the helper's sync date marks the item as sent, so it is not
            // picked up again as changed.
            item.setLastSync(lastUpSync);
            item.update();
        }
    }
}

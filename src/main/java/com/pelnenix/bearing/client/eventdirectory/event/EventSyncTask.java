/*
 * Runs as one sync step for a single event. sync makes one blocking GET to the event's directory
 * info URL and compares the database URL it returns with the stored one. The sync(Messenger)
 * variant then reports completion, so a caller can read needsUpdate afterwards.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * Asks the hub's directory for a downloaded event's current entry; needsUpdate tells whether the hub
 * now offers another database for it, so the event has to be downloaded again.
 */
public class EventSyncTask implements ISyncTask {
    private static final String TAG = EventSyncTask.class.getSimpleName();

    private final String eventOid;
    /**
     * Stays false whenever sync returns early or the hub answers with an error.
     */
    public boolean needsUpdate = false;

    public EventSyncTask(String eventOid) {
        this.eventOid = eventOid;
    }

    @Override
    public void sync() throws InterruptedException {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event == null || !event.getIsDownloaded() || TextUtils.isEmpty(event.getDirectoryInfoUrl())) {
            return;
        }
        Uri.Builder url = Uri.parse(event.getDirectoryInfoUrl()).buildUpon();
        // The secret goes along as a query parameter, as in EventDownloadTask.fetchDirectoryEntry.
        if (event.getEventSecret() != null) {
            url.appendQueryParameter("secret", event.getEventSecret());
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url.toString());
        if (result == null || result.getError() != null) {
            CCLogger.warn(TAG, "sync", "No directory entry for " + eventOid);
            return;
        }
        JSONObject entry = (JSONObject) result.getResult().getObject();
        // An entry without database_url yields null, so a stored URL "a" against a missing one
        // gives true, while both null gives false.
        needsUpdate = !TextUtils.equals(event.getDatabaseUrl(), entry.optString("database_url", null));
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        sync();
        // Sent only after sync returns, so the receiver sees the final needsUpdate.
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        // one request, nothing to stop in between
    }
}

/*
 * Runs one event download as a Runnable on whatever thread executes it. The database and asset
 * archives are each fetched into a .download file and then moved to a final path. A final file
 * that is already present counts as done, which is how a paused download resumes. pause and cancel
 * both raise the stop flag that the LargeFileDownloader watches. run checks that flag before
 * starting and after the downloads, and only a cancel removes the temp files. Callbacks report
 * task type 3 with statuses 2, 3, 0 and 5.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads an event from the directory: reads its directory entry, fetches its database archive
 * and its asset archive, unpacks the assets into the event folder, stores the event and sets up its
 * database, which is unpacked from the archive when first opened (see EventMigrationTask). The
 * queue state goes to EventCache, the progress out as com.pelnenix.event.Download* broadcasts.
 */
public class EventDownloadTask extends EventMigrationTask implements Runnable, ILongRunningProcessDelegate {
    private static final String TAG = EventDownloadTask.class.getSimpleName();

    /** The download type of the broadcasts, as in com.pelnenix.event.DownloadUpdate. */
    public static final String DOWNLOAD_TYPE = "event";
    /** Reported to callbacks as the task type, the request type of an event download. */
    private static final int TASK_TYPE = 3;

    private final EventDownloadRequest request;
    private final EventDownloadCallback callback;
    /**
     * Shared with each LargeFileDownloader, so setting it from pause or cancel stops a running
     * transfer.
     */
    private final AtomicBoolean stop = new AtomicBoolean();
    /**
     * Set before stop in cancel, so once run sees the stop it can tell a cancel from a pause.
     */
    private volatile boolean canceled;
    /**
     * The last failure cause, from the directory request or a downloader error. It may stay null,
     * and it is passed as is to the error broadcast and to onDownloadFailed.
     */
    private Exception error;
    /**
     * The offset, 0 or 50, that processDidUpdateToPercentComplete adds for the half now
     * downloading.
     */
    private int progressBase;

    EventDownloadTask(EventDownloadRequest request, EventDownloadCallback callback) {
        super(request.getEventOid());
        this.request = request;
        this.callback = callback;
    }

    /**
     * Stops the download; its files stay, so the next download of the event goes on from there.
     */
    void pause() {
        stop.set(true);
    }

    /**
     * Stops the download and drops its files.
     */
    void cancel() {
        canceled = true;
        stop.set(true);
    }

    @Override
    public void run() {
        // A task paused or canceled while still queued never starts and reports nothing.
        if (stop.get()) {
            return;
        }
        setFlag("downloading");
        broadcast(DownloadReceiver.getStartAction(DOWNLOAD_TYPE), 0);
        callback.onDownloadProgressUpdate(TASK_TYPE, 2, eventOid);

        JSONObject eventJson = fetchDirectoryEntry();
        // A database URL given in the request wins over the one in the directory entry.
        String databaseUrl = request.getDatabaseUrl() != null ? request.getDatabaseUrl()
                : eventJson == null ? null : eventJson.optString("database_url", null);
        String assets = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid) + "/assets.zip";
        // Short-circuits: without a directory entry nothing is fetched, and the assets are fetched
        // only after the database archive is in place.
        boolean downloaded = eventJson != null
                && download(databaseUrl, EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid)
                        + "/" + StorageManager.getEventDBName(eventOid) + ".zip", StorageManager.getEventDBSourceName(eventOid), 0)
                && download(eventJson.optString("assets_url", null),
                        EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid) + "/assets.zip", assets, 50);
        // Checked before stop, because cancel sets both flags.
        if (canceled) {
            cleanupTempDirectory();
            return;
        }
        if (stop.get()) {
            // A pause returns silently, keeping the finished files for the next run.
            return;
        }
        if (!downloaded) {
            fail();
            return;
        }

        callback.onDownloadProgressUpdate(TASK_TYPE, 3, eventOid);
        // A failed unpack is only logged; the download still goes on to store the event.
        if (FileManager.getInstance().unzipZipArchiveFromPathToPath(assets, EventRelatedPathHelper.getEventFolder(eventOid), true) == null) {
            CCLogger.warn(TAG, "run", "No assets unpacked for " + eventOid);
        }
        // stored first, so that the migration records the opened event
        Event event = Event.fromJSON(eventJson);
        event.save();
        // On a failed migration the event row stays saved but is not marked downloaded.
        if (migrateEvent() != EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
            fail();
            return;
        }
        // Saved a second time so that the downloaded flag is stored only after a successful
        // migration.
        event.setIsDownloaded(true);
        event.save();
        cleanupTempDirectory();
        // The queue entry is removed before listeners hear of completion, and the change on the
        // events URI lets its observers reload.
        EventCache.getInstance().removeEventFromCache(eventOid);
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);

        broadcast(DownloadReceiver.getCompleteAction(DOWNLOAD_TYPE), 100);
        // An empty list: no table changes are reported for a fresh download.
        callback.onDownloadCompleted(TASK_TYPE, 0, eventOid, new ArrayList<String>(), request.isUserInitiated());
    }

    /**
     * @return the event's directory entry (the events table's columns and "assets_url"), asked with
     * the event's secret when access to it was granted; null when the hub does not answer
     */
    private JSONObject fetchDirectoryEntry() {
        Uri.Builder url = Uri.parse(request.getDirectoryInfoUrl()).buildUpon();
        Event stored = SyncObject.findFirstByOid(Event.class, eventOid);
        // The secret comes from the stored event, if one already exists for this oid.
        if (stored != null && stored.getEventSecret() != null) {
            url.appendQueryParameter("secret", stored.getEventSecret());
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url.toString());
        if (result == null || result.getError() != null) {
            error = result == null ? null : result.getError().getException();
            return null;
        }
        return (JSONObject) result.getResult().getObject();
    }

    /**
     * Downloads url to the file whileDownloading, which becomes the file done when complete; a
     * done file is kept from an earlier, paused download.
     * @param progressBase the progress, 0-100, at which this half of the download starts
     */
    private boolean download(String url, String whileDownloading, String done, int progressBase) {
        // An existing final file, left by an earlier run that was paused after this half, counts
        // as done and skips the transfer.
        if (new File(done).exists()) {
            return true;
        }
        this.progressBase = progressBase;
        LargeFileDownloader downloader = new LargeFileDownloader(url, whileDownloading, stop);
        downloader.setDelegate(this);
        // Succeeds only if the transfer returns a non-null result and the move to the final name
        // works.
        return downloader.downloadFile() != null && FileManager.getInstance().moveFileSafely(whileDownloading, done);
    }

    private void fail() {
        CCLogger.error(TAG, "fail", "Unable to download event " + eventOid, error);
        setFlag("failed");
        Intent intent = new Intent(DownloadReceiver.getErrorAction(DOWNLOAD_TYPE));
        intent.putExtra("error", "Unable to download event " + eventOid);
        intent.putExtra("exception", error);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        callback.onDownloadFailed(TASK_TYPE, 5, eventOid, error, request.isUserInitiated());
    }

    private void setFlag(String flag) {
        // Only events already in EventCache are reflagged; for any other event the flag is
        // dropped.
        JSONObject event = EventCache.getInstance().getCachedEvent(eventOid);
        if (event != null) {
            EventCache.getInstance().addEventToCache(event, flag);
        }
    }

    private void broadcast(String action, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("progress", progress);
        try {
            // If building the JSON fails, the failure is logged and the broadcast still goes out
            // with only the progress extra.
            intent.putExtra("downloadJSONObject", new JSONObject().put("oid", eventOid).put("progress", progress).toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "broadcast", "Unable to describe download of " + eventOid, e);
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /*
     * ILongRunningProcessDelegate, for the LargeFileDownloader
     */

    @Override
    public void processDidUpdateToPercentComplete(Object process, int value) {
        // Each half covers 50 points. A downloader at 40% during the assets half reports 50 + 40 /
        // 2 = 70, and integer division turns 33% into 16.
        broadcast(DownloadReceiver.getUpdateAction(DOWNLOAD_TYPE), progressBase + value / 2);
    }

    @Override
    public void processDidComplete(Object process, String message) {
    }

    @Override
    public void processDidError(Object process, String reason, Exception e) {
        // Only recorded here; the failure itself is decided by the result of downloadFile.
        error = e;
    }
}

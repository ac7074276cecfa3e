/*
 * Replaces one event's database with an archive fetched from a URL, re-running migration and
 * restoring user data around the swap. run downloads the zip into the app cache directory, unzips
 * it under the event database name, moves the file into place, and reports progress, completion or
 * failure to the callback. Every failure path calls onDownloadFailed and deletes the cache files
 * whose path contains the oid. Success also deletes them, before completion is reported with a
 * one-table change list.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.util.ArrayList;

/**
 * Task that handles downloading an archived database
 */
public class EventBigsyncTask extends EventMigrationTask implements Runnable {

    private final static String TAG = EventBigsyncTask.class.getSimpleName();
    
    /**
     * Task type reported with every callback from this task.
     */
    final int taskType = 2;
    final String databaseUrl;
    final EventDownloadCallback callback;
    /**
     * Passed through unchanged to the completion and failure callbacks.
     */
    final boolean isUserInitiated;
    
    public EventBigsyncTask(String eventOid, String databaseUrl, EventDownloadCallback callback, boolean isUserInitiated) {
        super(eventOid);
        this.databaseUrl = databaseUrl;
        this.callback = callback;
        this.isUserInitiated = isUserInitiated;
    }
    
	@Override
	public void run() {
		bigSyncEvent();
	}
	
	/**
     * Bigsync event
     */
    private void bigSyncEvent() {

        // nothing to sync if the event no longer exists
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event == null) {
            // Failure is reported with a null exception, so the manager's DownloadException check
            // does not pause other downloads.
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        // download database (status 2)
        if (callback != null) {
            callback.onDownloadProgressUpdate(taskType, 2, eventOid);
        }

        // The file name includes the oid, so cleanupTempFolder, which matches on the oid, removes
        // the zip afterwards.
        String databaseTempFilename = "db-" + eventOid + ".zip";
        File databaseZipLocation = new File(ApplicationDelegate.getContext().getCacheDir(), databaseTempFilename);
        
        LargeFileDownloader downloader = new LargeFileDownloader(databaseUrl, databaseZipLocation.getAbsolutePath());

        String downloadFileName = downloader.downloadFile();
        // A null or empty returned name counts as a failed download. Any file left at the zip path
        // is then removed by the cleanup, since its name carries the oid.
        if (TextUtils.isEmpty(downloadFileName)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        // unpack database (status 3)
        if (callback != null) {
            callback.onDownloadProgressUpdate(taskType, 3, eventOid);
        }
        
        // Extracts into the cache directory under the event's database file name taken from
        // StorageManager. The returned name is later resolved against that same directory in
        // copyDatabaseForBigSync.
        String unzipFilename = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(databaseZipLocation.getAbsolutePath(),
        																							 ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(),
        																							 StorageManager.getEventDBName(eventOid));

        if (TextUtils.isEmpty(unzipFilename)) {
        	sendDownloadFailedMessageAndCleanupTempFolder(null);
        	return;
        }

        // copying database (status 4)
        if (callback != null) {
            callback.onDownloadProgressUpdate(taskType, 4, eventOid);
        }

        // copy database 
        if (copyDatabaseForBigSync(unzipFilename)) {
        	
        	// cleanup database files
        	cleanupTempFolder();
        	
        	// Completion always reports the activities table as changed, with status 0.
        	ArrayList<String> tablesChanged = new ArrayList<String>();
            tablesChanged.add("activities");
            if (callback != null) {
                callback.onDownloadCompleted(taskType, 0, eventOid, tablesChanged, isUserInitiated);
            }
        } else {
            // delete databases 
        	sendDownloadFailedMessageAndCleanupTempFolder(null);
        }
    }

    /**
     * Migrate Event DB + user data
     */
    protected boolean copyDatabaseForBigSync(String fromFilename) {

        boolean success = false;

        // A null name returns false without touching user data or the database.
        if (fromFilename != null) {

            // back up user data before the event database is replaced
            DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);

            // The unzip result is a name relative to the cache directory, so it is joined with
            // that path here.
            String fromFullPath = StringUtility.stringByAddingPathComponent(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), fromFilename);
            // The move result is kept, but the steps below run regardless, so user data is
            // restored and the broadcast sent even when the move failed.
            success = FileManager.getInstance().moveFileSafely(fromFullPath, DatabaseHelper.getEventDBFullPathForOid(eventOid));

            StorageManager.getInstance().forceReloadDatabase(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid));

            EventDatabaseMigrationUtility.MigrationStatus status = migrateEvent(eventOid);
            // Success requires both the move and a SUCCESS migration status.
            if (status == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS && success) {
                success = true;
            } else {
                success = false;
            }

            // Paired with saveUserData above; it runs whether or not the move or the migration
            // succeeded.
            DataMigrationManager.getInstance().restoreUserData();

            String DID_MIGRATE_DB_ACTION = "com.pelnenix.didMigrateDb";
            // Sent on every attempt with a non-null name, whether it failed or not, with the oid
            // as an extra. It goes through the local broadcast manager, so only receivers in this
            // process see it.
            Intent intent = new Intent(DID_MIGRATE_DB_ACTION);
            intent.putExtra("oid", eventOid);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

        }

        return success;
    }

    /*============================================================
                            UTILITIES
    ============================================================*/
	
	private void sendDownloadFailedMessageAndCleanupTempFolder(Exception exception) {

	    if(callback != null){
	        callback.onDownloadFailed(taskType, 5, eventOid, exception, isUserInitiated);
	    }
	    cleanupTempFolder();
	}
    
    protected void cleanupTempFolder() {
    	File tmpFolder = ApplicationDelegate.getContext().getCacheDir();
        if (tmpFolder == null || !tmpFolder.exists()) {
            return;
        }

        // Deletes cache files whose path contains this task's event oid.
        if (eventOid == null) {
            return;
        }

        // Scans only the direct children of the cache directory. File.delete does not remove a
        // non-empty directory, and its result is ignored.
        File[] files = tmpFolder.listFiles();
        for (File aFile : files) {

            if (aFile.getAbsolutePath().contains(eventOid)) {
                aFile.delete();
            }
        }
    }
}

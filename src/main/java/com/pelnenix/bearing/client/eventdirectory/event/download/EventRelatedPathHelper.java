/*
 * Builds every path from an event oid by plain string concatenation, with no file system access,
 * so the same oid always yields the same paths. Temporary download files sit in one folder per
 * event, under a .download name while a transfer runs.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;

/**
 * Where an event's files go: its asset folder, its database, the archives a download keeps while
 * it runs, and the archives of an event bundled with the app.
 */
public class EventRelatedPathHelper {

    private static String getTempFolder(String eventOid) {
        // Ends in a slash, so for oid "abc" the database download path is the temp root followed
        // by "abc/database.download".
        return FileManager.getTempAbsolutePath() + eventOid + "/";
    }

    /** @return the folder of the event's assets */
    public static String getEventFolder(String eventOid) {
        return FileManager.getEventAssetAbsolutePath(eventOid);
    }

    /** @return the folder of the event's database, null without an oid */
    public static String getDatabaseDestinationFolder(String eventOid) {
        return DatabaseHelper.getEventDBDirForOid(eventOid);
    }

    /**
     * The event database's file name, as StorageManager names it.
     */
    public static String getDatabaseDestinationFilename(String eventOid) {
        return StorageManager.getEventDBName(eventOid);
    }

    /** @return the asset path of the database archive bundled with the app */
    public static String getBundledDatabase(String eventOid) {
        // Relative asset paths inside the app package, not absolute file paths.
        return "bundled/" + eventOid + "/database.zip";
    }

    /** @return the asset path of the asset archive bundled with the app */
    public static String getBundledAssets(String eventOid) {
        return "bundled/" + eventOid + "/assets.zip";
    }

    public static String getDatabaseArchiveTempPath(String eventOid) {
        // The finished database archive's path; its .download twin below holds the archive while
        // the transfer runs.
        return getTempFolder(eventOid) + "database";
    }

    public static String getDatabaseArchiveTempPathWhileDownloading(String eventOid) {
        return getTempFolder(eventOid) + "database.download";
    }

    public static String getAssetArchiveTempPath(String eventOid) {
        return getTempFolder(eventOid) + "assets";
    }

    public static String getAssetArchiveTempPathWhileDownloading(String eventOid) {
        return getTempFolder(eventOid) + "assets.download";
    }

    /**
     * Theme and icon-pack archives share the event's temp folder with its other downloads.
     */
    public static String getAllEventThemesArchiveTempPathWhileDownloading(String eventOid) {
        return getTempFolder(eventOid) + "themes.download";
    }

    public static String getAllIconPacksArchiveTempPathWhileDownloading(String eventOid) {
        return getTempFolder(eventOid) + "icons.download";
    }
}

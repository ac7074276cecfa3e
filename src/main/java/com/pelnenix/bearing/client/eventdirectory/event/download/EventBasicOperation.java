/*
 * Base for per-event download steps; it holds the event oid and deletes that event's temporary
 * folders. cleanupTempDirectory asks the path helper for the asset, theme, icon pack and database
 * temp locations, both finished and in-progress, and removes each one through FileManager.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.util.file.FileManager;

import java.io.File;

public abstract class EventBasicOperation {
    private final static String TAG = EventBasicOperation.class.getSimpleName();
    /**
     * Set once in the constructor; every temp path below is derived from it.
     */
    protected final String eventOid;

    public EventBasicOperation(String eventOid) {
        super();
        this.eventOid = eventOid;
    }

    protected void cleanupTempDirectory() {

        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAssetArchiveTempPath(eventOid)));

        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid)));

        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid)));


    }
}

package com.pelnenix.bearing.client.eventdirectory.event.download;

import java.util.ArrayList;

/**
 * Told how a download task goes. Task types: 2 bigsync, 3 event download. Statuses: 2 download,
 * 3 unpack, 4 copy, 0 done, 5 failed.
 */
public interface EventDownloadCallback {

    /**
     * The task reached a new stage.
     */
    void onDownloadProgressUpdate(int taskType, int status, String eventOid);

    /**
     * The task finished; tableChanged names the event tables whose rows changed.
     */
    void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> tableChanged, boolean isUserInitiated);

    /**
     * The task failed; e may be null.
     */
    void onDownloadFailed(int taskType, int status, String eventOid, Exception e, boolean isUserInitiated);
}

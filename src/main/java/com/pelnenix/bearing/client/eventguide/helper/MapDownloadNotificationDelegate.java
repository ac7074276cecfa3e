/*
 * Maps one step's own 0 to 100 percent onto the map's overall progress: the download step fills
 * the first share and the inflate step fills the rest. Each update refreshes the notification and
 * sends a local broadcast. The step is fixed per delegate, so the two steps' ranges join only when
 * both delegates get the same parts.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Reports one step of getting a map's tiles (downloading or unpacking the archive) as the map's
 * overall progress: in the map notification and in the local broadcast com.pelnenix.MAP_PROGRESS
 * (extras "oid", "progress" in percent as a float, and "title"), which the map screen shows.
 * The download fills the first part of the progress, the unpacking the rest.
 */
public class MapDownloadNotificationDelegate implements ILongRunningProcessDelegate {

    private static final String TAG = MapDownloadNotificationDelegate.class.getSimpleName();

    /** The step a delegate reports. */
    public enum DownloadInflate {DOWNLOAD, INFLATE}

    private final Map map;
    private final int inflateParts;
    private final int totalParts;
    private final DownloadInflate downloadInflate;
    private final NotificationHelper notificationHelper;

    /**
     * @param inflateParts the parts of the progress that unpacking takes, of totalParts; the
     *                     download takes the others
     */
    public MapDownloadNotificationDelegate(Map map, int inflateParts, int totalParts, DownloadInflate downloadInflate,
            NotificationHelper notificationHelper) {
        this.map = map;
        this.inflateParts = inflateParts;
        this.totalParts = totalParts;
        this.downloadInflate = downloadInflate;
        this.notificationHelper = notificationHelper;
    }

    @Override
    public void processDidUpdateToPercentComplete(Object process, int value) {
        // Example: inflateParts 1 of totalParts 4 gives a download share of 75. A download at 40
        // then shows 30, and unpacking at 40 shows 75 + 40 × 25 / 100 = 85.
        float downloadShare = 100f * (totalParts - inflateParts) / totalParts;
        float progress = downloadInflate == DownloadInflate.DOWNLOAD
                ? value * downloadShare / 100
                : downloadShare + value * (100 - downloadShare) / 100;
        String title = ApplicationDelegate.getContext().getString(downloadInflate == DownloadInflate.DOWNLOAD
                ? R.string.map_progress_downloading : R.string.map_progress_unpacking, map.getName());

        // The notification gets the percent truncated to an int, while the broadcast keeps the
        // float.
        notificationHelper.showMapProgress(title, (int) progress);
        Intent intent = new Intent("com.pelnenix.MAP_PROGRESS");
        intent.putExtra("oid", map.getOid());
        intent.putExtra("progress", progress);
        intent.putExtra("title", title);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    @Override
    public void processDidComplete(Object process, String message) {
        // Completion reports 100 for this step only, so a finished download shows the end of its
        // own share, not the overall end.
        processDidUpdateToPercentComplete(process, 100);
    }

    @Override
    public void processDidError(Object process, String reason, Exception e) {
        // Only logs; neither the notification nor the broadcast is told of the failure.
        CCLogger.warn(TAG, "processDidError", String.format("map %s: %s", map.getOid(), reason));
    }
}

/*
 * Runs a worker thread that downloads and inflates map tile archives for the event that was active
 * when the worker was built. run queues the image maps that lack local tiles. For each map it then
 * removes old tile folders, downloads the archive unless one is already present, unzips it,
 * deletes the archive and broadcasts a ready or failed intent with the map's oid. Cancellation is
 * cooperative: cancel stops any download in progress and sets isCancelled, which run checks
 * between maps and after each download. notifyFinished reports the outcome through the manager's
 * handler.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class MapThread extends Thread {
    private static final String TAG = MapThread.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

    /**
     * Strong reference that run and cleanOldMaps use to reach the manager's query and folder-check
     * helpers.
     */
    private MapInflateManager mapInflateManager;

    private WeakReference<MapInflateManager> inflateManager;
    private LargeFileDownloader largeFileDownloader;
    private NotificationHelper notificationHelper;

    /**
     * Set by shutdown from another thread and read by run, so it is atomic.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean();
    /**
     * Copy-on-write so that MapInflateManager.isUpdating can read it from another thread while run
     * clears and fills it.
     */
    private final List<Map> mapsToDownload = new CopyOnWriteArrayList<Map>();
    private final Handler handler;
    private Map singleMap;
    /**
     * Taken from the active event at construction and stays null when no event is active. It
     * selects the database for getAllImageMaps and the paths for tiles and archives.
     */
    private String eventOid;

    public MapThread(MapInflateManager mapInflateManager, Context context, final Handler handler) {
        this.mapInflateManager = mapInflateManager;
        this.notificationHelper = new NotificationHelper(context);
        this.handler = handler;

        Event event = ActiveEventHelper.getActiveEvent(context);
        if (event != null) {
            eventOid = event.getOid();
        }
    }

    public void setInflateManager(MapInflateManager inflateManager) {
        this.inflateManager = new WeakReference<MapInflateManager>(inflateManager);
    }

    /**
     * Each call builds a new progress delegate, so the download step and the inflate step of the
     * same map get separate ones.
     */
    protected ILongRunningProcessDelegate getMapNotificationDelegate(final Map aMap, MapDownloadNotificationDelegate.DownloadInflate downloadInflate) {
        return new MapDownloadNotificationDelegate(aMap, 1, 4, downloadInflate, notificationHelper);
    }

    /**
     * Removes map folders that are not newer than the given map when the stored maps differ from it.
     *
     * @return true if at least one old map folder was found for removal
     */
    protected boolean cleanOldMaps(final Map aMap) {
        boolean retVal = false;
        // Works only when the map has a tile base directory for this event. Old folders are sought
        // in the map's parent directory, and a folder is removed when its name is not newer than
        // the map's tile folder name. Example: folders 100 and 300 with a tile folder name of 200
        // remove 100 and keep 300. retVal turns true even when a delete fails.
        if (aMap != null && aMap.getFullTileBaseDir(eventOid) != null) {
            final File baseDir = new File(aMap.getParentDirForMap(eventOid));

            boolean cleanuptNeeded = mapInflateManager.mapsNeedCleanup(aMap, baseDir);
            if (cleanuptNeeded) {
                // here is our map to insert - now remove old
                final String[] children = baseDir.list();
                for (String aMapDirName : children) {
                    File aMapDir = new File(baseDir.getAbsolutePath(), aMapDirName);
                    if (aMapDir.isDirectory() && !mapInflateManager.folderIsNewer(aMapDir.getName(), aMap)) {
                        if (FileManager.getInstance().deleteDirectory(aMapDir)) {
                            if (DEBUG) {
                                CCLogger.log(TAG, "cleanOldMaps: removed old map folder named " + aMapDir.getAbsolutePath());
                            }
                        }
                        retVal = true;
                    }
                }

            }
        }

        return retVal;
    }

    /**
     * Stores the downloader in a field so onCancelled can stop it mid-transfer. A null path from
     * downloadFile makes run skip both the copy and the inflate.
     */
    protected String downloadMap(final Map aMap) {
        if (aMap == null) {
            return null;
        }

        String url = aMap.getTilePackageUrl();
        String tempFilePath = MapPathUtil.fullTempDownloadLocation(aMap, eventOid);
        largeFileDownloader = getLargeFileDownloader(url, tempFilePath);
        largeFileDownloader.setDelegate(getMapNotificationDelegate(aMap, MapDownloadNotificationDelegate.DownloadInflate.DOWNLOAD));
        return largeFileDownloader.downloadFile();
    }

    public List<Map> getMapsToDownload() {
        return mapsToDownload;
    }

    /**
     * Single creation point for the downloader, so a subclass in this package can supply a
     * different one.
     */
    LargeFileDownloader getLargeFileDownloader(String url, String tempFilePath) {
        return new LargeFileDownloader(url, tempFilePath);
    }

    /**
     * Inflates the archive at the fixed archive location into the map's tile base directory, and a
     * non-null name from the unzip counts as success. The archive is deleted whether or not the
     * unzip worked, so a failed map that is queued again is downloaded rather than re-inflated.
     */
    protected boolean unpackMap(final Map aMap) {
        boolean result = false;
        if (aMap == null) {
            return false;
        }

        String zipPath = MapPathUtil.fullArchiveDownloadLocation(aMap, eventOid);
        String unzipPath = aMap.getFullTileBaseDir(eventOid);
        String fileName = FileManager.getInstance().unzipZipArchiveFromPathToPath(zipPath, unzipPath, true, getMapNotificationDelegate(aMap, MapDownloadNotificationDelegate.DownloadInflate.INFLATE));
        if (fileName != null) {
            if (DebugConstants.DEBUG_INFLATER) {
                CCLogger.log(TAG, String.format("doInBackground map %s unpacked", aMap.getName()));
            }
            result = true;
        } else {
            CCLogger.error(TAG, String.format("unpackMap: failed to unpack map %s", aMap.getName()));
        }

        File zip = new File(zipPath);
        if (zip.exists()) {
            zip.delete();
        }
        return result;
    }

    @Override
    public void run() {
        // Thread.run does nothing here because this thread was created without a Runnable; the
        // body below does the work.
        super.run();
        setName(getClass().getSimpleName());
        setPriority(MIN_PRIORITY);

        if (singleMap == null) {
            if (DEBUG) {
                CCLogger.log(TAG, "onStartLoading: loading all maps");
            }

            final List<Map> allMaps;
            // On a null result the thread ends here without sending a message to the handler.
            if (null == (allMaps = mapInflateManager.getAllImageMaps(eventOid))) {
                return;
            }

            // Only image maps whose tiles are missing for this event are queued; maps that already
            // have tiles are left untouched.
            mapsToDownload.clear();
            for (final Map map : allMaps) {
                final boolean tilesExist = ImageMapHelper.tilesExistLocallyForMap(map, eventOid);
                if (!tilesExist) {
                    mapsToDownload.add(map);
                }
            }
        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "onStartLoading: loading as single map map=" + singleMap);
            }
            mapsToDownload.clear();
            mapsToDownload.add(singleMap);
        }


        // The empty and cancelled cases still report through notifyFinished, so the manager clears
        // its task.
        if (mapsToDownload.isEmpty() || isCancelled.get()) {
            notifyFinished();
            return;
        }

        for (final Map aMap : mapsToDownload) {
            if (null != aMap) {
                if (isCancelled.get()) {
                    notifyFinished();
                    return;
                }

                // Old folders are removed before the new archive is fetched.
                cleanOldMaps(aMap);

                boolean archiveExistsLocally;

                String fullDownloadLocation = null;
                // An archive left from an earlier pass skips the download. fullDownloadLocation
                // then stays null, and that archive is inflated as it is.
                archiveExistsLocally = FilesystemUtil.fileExists(MapPathUtil.fullArchiveDownloadLocation(aMap, eventOid));

                if (!archiveExistsLocally) {
                    fullDownloadLocation = downloadMap(aMap);

                    // The download lands at a temporary path and is copied to the archive location
                    // that unpackMap reads. The temporary file is deleted only when the copy
                    // reports more than zero bytes. An IOException is logged, and the map still
                    // goes on to unpackMap.
                    if (fullDownloadLocation != null) {
                        File downloadFile = new File(fullDownloadLocation);
                        File unpackFile = new File(MapPathUtil.fullArchiveDownloadLocation(aMap, eventOid));
                        try {
                            if (com.pelnenix.bearing.client.util.file.FileManager.copy(downloadFile, unpackFile) > 0) {
                                downloadFile.delete();
                            }
                        } catch (IOException e) {
                            CCLogger.warn(TAG, "unpackMap:doInBackground", "Map not copied to download location - " + e.getMessage());
                        }
                    }
                    // Cancellation during a download is checked before any inflate, so a stopped
                    // transfer is never unzipped.
                    if (isCancelled.get()) {
                        notifyFinished();
                        return;
                    }
                }

                /* A map downloaded in this pass or already archived locally gets inflated */
                boolean inflateSuccess = (archiveExistsLocally || fullDownloadLocation != null) && unpackMap(aMap);

                // One broadcast goes out per map, success or failure, carrying the map's oid under
                // the oid extra.
                Intent resultIntent;
                if (inflateSuccess) {
                    resultIntent = new Intent("com.pelnenix.MAP_READY");
                } else {
                    resultIntent = new Intent("com.pelnenix.MAP_FAILED");
                }
                resultIntent.putExtra("oid", aMap.getOid());
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(resultIntent);
            }
        }

        // After the last map, the progress notification is dismissed before the outcome is
        // reported.
        NotificationHelper.dismissMapNotification();
        notifyFinished();
    }

    protected void notifyFinished() {
        if (DEBUG) {
            CCLogger.log(TAG, "onPostExecute:", String.format("finished map task. maps=%s", mapsToDownload.toString()));
        }

        // 1 = finished, 2 = cancelled
        Message msg = Message.obtain();
        // The flag is read again here, so a cancel that arrives after the last check still reports
        // 2 and stops the downloader.
        if (!isCancelled.get()) {
            msg.obj = 1;
        } else {
            msg.obj = 2;
            onCancelled();
        }

        // dispatchMessage runs handleMessage immediately on this worker thread instead of queueing
        // it, which is what lets the manager compare task with Thread.currentThread().
        handler.dispatchMessage(msg);
    }

    protected void onCancelled() {
        CCLogger.warn(TAG, "onCancelled: Map task will be canceled!");
        NotificationHelper.dismissMapNotification();

        // Null until the first download starts.
        if (null != largeFileDownloader) {
            largeFileDownloader.stop();
        }
    }

    /**
     * Sets the flag that run polls, then posts an interrupt to run 60 seconds later on the
     * manager's handler as a backstop for a thread that is still blocked.
     */
    public void shutdown() {
        isCancelled.set(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interrupt();
            }
        }, TimeUnit.SECONDS.toMillis(60));
    }

    /**
     * A thread that was never started or has already ended is left as is. Otherwise the current
     * download is stopped first and the flag is set after.
     */
    public void cancel() {
        if (isAlive()) {
            onCancelled();
            shutdown();
        }
    }
}

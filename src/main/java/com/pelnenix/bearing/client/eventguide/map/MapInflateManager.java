/*
 * Keeps one shared manager that decides when map tile archives must be fetched and inflated for
 * the selected event, and owns at most one MapThread worker at a time. A content observer on the
 * event's maps URI calls updateMaps whenever map rows change. updateMaps, startMapUnpack and
 * loadSingleMap all lead to loadMaps, which starts a worker only when the task field is null. The
 * worker reports back through the handler, which clears task so a later request can start a new
 * thread. While it runs, MapThread calls back into getAllImageMaps, mapsNeedCleanup and
 * folderIsNewer.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapInflateManager implements CCMapConstants {
    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

    private static MapInflateManager instance;

    /**
     * Held weakly so the singleton does not keep a context alive; once it is collected, getContext
     * returns null, and observer registration and unregistration are skipped.
     */
    WeakReference<Context> contextRef;
    WeakReference<ISuccessFailure> delegateRef;
    /**
     * The worker in progress, or null when idle. isWorking, loadMaps and the handler all key off
     * this field, so it must be nulled whenever a worker ends or is abandoned.
     */
    protected MapThread task;

    private MapInflateManager() {
        super();
    }

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that first creates
     * the instance; the content observer's callbacks are delivered on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // 1 = finished, 2 = cancelled
                if (1 == ((Integer) msg.obj).intValue()) {
                    CCLogger.verbose(TAG, "handleMessage: ", "map finished");
                    // MapThread.notifyFinished calls dispatchMessage directly, so this runs on the
                    // worker thread itself. The check clears task only when the reporting worker
                    // is still the stored one, so a worker abandoned by loadSingleMap cannot clear
                    // its replacement.
                    if (task == Thread.currentThread()) {
                        task = null;
                    }
                } else if (2 == ((Integer) msg.obj).intValue()) {
                    CCLogger.verbose(TAG, "handleMessage: ", "map failed");
                    if (task == Thread.currentThread()) {
                        task = null;
                    }
                }
            }
        }
    };

    /**
     * Any change under the maps URI triggers a rescan; notifications this observer would receive
     * about its own changes are declined.
     */
    private final ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(final boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            updateMaps();
        }
    };

    /**
     * When no instance exists yet, it is created with a null context, and the observer stays
     * unregistered until a context is supplied.
     */
    public static MapInflateManager getInstance() {
        if (null != instance) {
            return instance;
        }
        return getInstance(null);
    }

    /**
     * Every call replaces the stored context; getInstance() with no argument leaves an existing
     * instance's context as it is, so an observer registered earlier stays registered.
     */
    public static MapInflateManager getInstance(final Context context) {
        if (null == instance) {
            instance = new MapInflateManager();
        }

        instance.setContext(context);

        return instance;
    }

    Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    /**
     * Moves the observer from the old context to the new one. The old registration is removed only
     * when the old context is still reachable and differs from the new one; registration is then
     * attempted against the new context.
     */
    public void setContext(final Context context) {
        if (getContext() != null && getContext() != context) {
            unregisterContentObserver();
        }

        contextRef = new WeakReference<>(context);
        registerContentObserver();
    }

    /**
     * Holds the caller waiting for a map loading announcement as a weak reference.
     */
    protected void setDelegate(final ISuccessFailure delegate) {
        delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Get the current task.  If we don't have one, create a new one.
     *
     * @return a @MapThread
     */
    protected MapThread getTask() {
        // Lazily builds the worker with the current context and this manager's handler. The thread
        // is not started here, because a Thread may be started only once and loadMaps owns that
        // step.
        if (null == task) {
            task = new MapThread(this, getContext(), handler);
            task.setInflateManager(this);
        }

        return task;
    }

    /**
     * Rescans only when an event is selected and there are map rows. GEO maps are skipped, and any
     * other map whose tiles are missing for the active event clears the event's MAPS_READY flag
     * and asks for a worker. Example: one GEO map plus two other maps, one of them lacking tiles,
     * gives one map to unpack, so the flag is reset and loadMaps is called; a worker that is
     * already running is left alone.
     */
    public void updateMaps() {
        if (Event.getSelectedEvent() != null) {
            List<Map> maps = SyncObject.allObjectsOfClass(Map.class);
            if (!maps.isEmpty()) {
                ArrayList<Map> mapsToUnpack = new ArrayList<Map>();
                Event event = ActiveEventHelper.getActiveEvent(getContext());

                if (event != null) {
                    String eventOid = event.getOid();
                    for (Map map : maps) {
                        if ( (Map.MapType.GEO != map.getType()) && !ImageMapHelper.tilesExistLocallyForMap(map, eventOid)) {
                            if (DEBUG) {
                                CCLogger.log(TAG, "update", "map tiles need updating! new map found for map=" + map);
                            }
                            mapsToUnpack.add(map);
                        }
                    }

                    if (mapsToUnpack.size() > 0) {
                        PreferencesHelper.setBooleanPreferenceForEvent(event.getOid(), PreferencesHelper.MAPS_READY, false);
                        loadMaps();
                    }
                }
            }
        }
    }

    /**
     * Needs both a selected event and a live context; without either, nothing is registered, and
     * only a later setContext call tries again.
     */
    private void registerContentObserver() {
        Event event = Event.getSelectedEvent();
        if (null == event) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - no event selected");
        } else if (getContext() == null) {
            //do nothing while no context is available.
        } else{
            Uri uri = EventContentProvider.buildEntityUri(event, "maps").build();
            if (null == uri || TextUtils.isEmpty(uri.toString())) {
                CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri = " + uri);
            } else {
                try {
                    // Passing true also reports changes on URIs below the maps URI; an
                    // IllegalArgumentException from the resolver is logged rather than thrown.
                    getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
                } catch (IllegalArgumentException error) {
                    CCLogger.error(TAG, "registerContentObserver", "Unable to register content observer.", error);
                }
            }
        }
    }

    private void unregisterContentObserver() {
        if (getContext() != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * True from the moment loadMaps stores a task until the handler, stop or loadSingleMap clears
     * it.
     */
    public boolean isWorking() {
        return task != null;
    }

    public void startMapUnpack() {
        if (!isWorking()) {
            loadMaps();
        } else {
            CCLogger.warn(TAG, String.format("startMapUnpack already working"));
        }
    }

    /**
     * A null map is ignored. A running worker whose download list lacks the map is cancelled and
     * dropped, so loadMaps can start a new one. If the map is already in that list, the running
     * worker is kept and loadMaps does nothing.
     */
    public void loadSingleMap(Map aMap, ISuccessFailure delegate) {
        if (null != aMap) {
            setDelegate(delegate);

            if (null != task && !isUpdating(aMap)) {
                CCLogger.warn(TAG, "loadSingleMap: interrupting running map task.");
                task.cancel();
                task = null;
            }

            loadMaps();
        }
    }

    private void loadMaps() {
        // A thread is started only when none is stored, so at most one started worker is
        // referenced here.
        if (null == task) {
            task = getTask();
            task.start();
        }
    }

    /**
     * The list is filled inside MapThread.run, so right after a worker starts it is still empty
     * and this returns false. Membership is decided by contains, which uses Map.equals.
     */
    public boolean isUpdating(Map map) {
        boolean updating;
        if (null == task) {
            updating = false;
        } else {
            final List<Map> mapsToDownload = task.getMapsToDownload();
            updating = mapsToDownload != null && mapsToDownload.contains(map);
            if (!updating && DEBUG) {
                CCLogger.log(TAG, String.format("isUpdating: map not updating %s.  mapsToDownload=%s", map, mapsToDownload));
            }
        }
        return updating;
    }

    @SuppressWarnings("unchecked")
	protected List<Map> getAllImageMaps(final String db_id) {
        final StringBuilder whereStatement = new StringBuilder();
        whereStatement.append(String.format("%s = ?", "map_type"));
        return SyncObject.findByCriteria(false, Map.class, new DBContext.EventDb(db_id), whereStatement.toString(), new String[]{Map.MapType.IMAGE.toString()}, null, null);
    }

    /**
     * Reports cleanup when the parent directory holds more than one entry, or exactly one whose
     * name differs from the map's tile folder name. A missing or unreadable directory (list
     * returns null) or an empty one needs no cleanup. Example: entries 100 and 200 give true; a
     * lone entry 200 with a tile folder name of 200 gives false.
     */
    protected boolean mapsNeedCleanup(final Map aMap, final File parentDir) {
        final String[] mapDirs;
        boolean needsCleanup = false;

        mapDirs= parentDir.list();
        if (mapDirs != null) {
            if (mapDirs.length > 1) {
                needsCleanup = true;
            } else if (mapDirs.length == 1) {
                String expectedName = aMap.getTileFolderName();
                String existingMapName = mapDirs[0];
                if (!expectedName.equals(existingMapName)) {
                    needsCleanup = true;
                }
            }
        }

        return needsCleanup;
    }

    /**
     * Both names are read as millisecond timestamps and compared strictly, so equal names are not
     * newer. Example: folder 200 against tile folder 100 gives true, and 100 against 100 gives
     * false. A non-numeric folder name is logged and yields false, while a non-numeric tile folder
     * name on the map throws NumberFormatException.
     */
    protected boolean folderIsNewer(final String testFolder, final Map compareMap) {
        boolean newer = false;
        Date folderDate;

        try {
            folderDate = new Date(Long.valueOf(testFolder));
        } catch (NumberFormatException e) {
            CCLogger.error(TAG, "folderIsNewer", String.format("Error [testFolder=%s, compareMap=%s]. Error message = %s", testFolder, compareMap.getTileFolderName(), e.getLocalizedMessage()), e);
            return newer;
        }

        Date compareDate = new Date(Long.valueOf(compareMap.getTileFolderName()));
        newer = folderDate.after(compareDate);
        return newer;
    }

    /**
     * Cancels only a thread that is still alive, but drops the reference either way, so isWorking
     * turns false at once.
     */
    public void stop() {
        if (isWorking()) {
            if (task.isAlive()) {
                task.cancel();
            }
            task = null;
        }
    }
}

/*
 * Singleton that starts event downloads and passes their callbacks on to registered listeners. A
 * prepare request is recorded in EventCache as queued, tracked by oid in a map, and run on a
 * single-thread executor. Each bigsync request gets its own thread and is not tracked. The manager
 * is itself the callback given to the tasks, so completion and failure remove the oid from the map
 * before listeners are told. Pause and cancel stop the tracked task, then either change the cached
 * flag or drop the cached entry.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadManager implements EventDownloadCallback {

    public final static String TAG = EventDownloadManager.class.getSimpleName();

    /**
     * Maps each oid to its queued or running prepare task. An entry lives from submission until
     * completion, failure, pause or cancel, and hasDownloads reads whether the map is empty.
     */
    protected Map<String, EventDownloadTask> mDownloaderMap;
    /**
     * A single thread, so prepare tasks run strictly in submission order.
     */
    private ExecutorService mExecutorService;

    private static EventDownloadManager instance;

    /**
     * A plain list, called in registration order. Callbacks from EventBigsyncTask arrive on that
     * task's own thread.
     */
    ArrayList<EventDownloadCallback> callbacks = new ArrayList<EventDownloadCallback>();

    private EventDownloadManager() {
        mDownloaderMap = Collections.synchronizedMap(new LinkedHashMap<String, EventDownloadTask>());
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public static EventDownloadManager getInstance() {
        if (instance == null) {
        	synchronized (EventDownloadManager.class) {
	        	instance = new EventDownloadManager();
			}
        }
        return instance;
    }
    
    public void executeTask(EventDownloadRequest taskDescription){
    	
    	// Any other task type, including the Builder's default 0, is ignored without error.
    	switch (taskDescription.getTaskType()) {
		case 3: // prepare event
			executePrepareEvent(taskDescription);
			break;
		case 4: // bigsync
			executeBisSyncTask(taskDescription.getEventOid(),
							   taskDescription.getDatabaseUrl(), taskDescription.isUserInitiated());
			break;
		default:
			break;
		}
    }

    public void executePrepareEvent(EventDownloadRequest taskDescription) {
        
    	AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, taskDescription.getEventOid());
        
        // check to see if the oid has already been queued
        if (!mDownloaderMap.containsKey(taskDescription.getEventOid())) {

        	JSONObject event = taskDescription.getEventJSON();
            if (event == null) {
                // Without event JSON, a minimal object holding only the oid is cached, so the is*
                // checks can still find the event.
                event = new JSONObject();
                try {
                    event.put("oid", taskDescription.getEventOid());
                    event.put("flag", "queued");
                } catch (JSONException e) {
                    
                }
            }

           // Cached before the task exists, so isQueued is true even if the executor has not
           // started the task yet.
           EventCache.getInstance().addEventToCache(event, "queued");
           
            AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, taskDescription.getEventOid());

            // create the event download task
            EventDownloadTask aTask = new EventDownloadTask(taskDescription, this);
            // Put into the map before submission, so that a fast completion's remove finds the
            // entry instead of leaving a stale one.
            mDownloaderMap.put(taskDescription.getEventOid(), aTask);

            //queue the task to execute 
            executeEventDownloadTask(aTask);

        }
    }

    protected void executeEventDownloadTask(EventDownloadTask task) {
        mExecutorService.execute(task);
    }

    public void executeBisSyncTask(String eventOid, String eventDatabaseUrl, boolean isUserInitiated) {
        // Bigsync tasks bypass the map and the executor, so pause, cancel and hasDownloads do not
        // see them.
        new Thread(new EventBigsyncTask(eventOid, eventDatabaseUrl, this, isUserInitiated)).start();
    }
    
    public void addCallback(EventDownloadCallback callback) {

        // Duplicates are rejected by equals, so each listener is called once per event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(EventDownloadCallback callback) {
        callbacks.remove(callback);
    }

    public void pauseDownload(String eventOid) {

        if (mDownloaderMap.containsKey(eventOid)) {

            EventDownloadTask task = mDownloaderMap.get(eventOid);

            if (task != null) {
                task.pause();
            }

            // The cached flag still changes to pausedDownload below even when no task was tracked,
            // as long as the oid is cached.
            mDownloaderMap.remove(eventOid);
        }
        
        JSONObject event = EventCache.getInstance().getCachedEvent(eventOid);
        if(event != null){
        	EventCache.getInstance().addEventToCache(event, "pausedDownload");
        }
    }

    public void cancelDownload(String eventOid) {
        if (mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask task = mDownloaderMap.get(eventOid);

            if (task != null) {
                task.cancel();
            }

            mDownloaderMap.remove(eventOid);
        }

        // The cache entry is removed in every case, so a cancelled event no longer reports any
        // state.
        EventCache.getInstance().removeEventFromCache(eventOid);
    }

    public void pauseAllDownloads() {
        ArrayList<EventDownloadTask> tasks;
        // The snapshot and the clear both happen under the map's lock, so no entry is added or
        // removed between them; pausing then runs outside the lock.
        synchronized (mDownloaderMap) {
            tasks = new ArrayList<EventDownloadTask>(mDownloaderMap.values());
            mDownloaderMap.clear();
        }
        for (EventDownloadTask aTask : tasks) {

            if (aTask != null) {
            	aTask.pause();
            }
            
            if(!TextUtils.isEmpty(aTask.eventOid)){
            	String eventOid = aTask.eventOid;
            	JSONObject event = EventCache.getInstance().getCachedEvent(eventOid);
            	if(event != null){
            		EventCache.getInstance().addEventToCache(event, "pausedDownload");
            	}
            }
        }
    }

	@Override
	public void onDownloadProgressUpdate(final int taskType, final int status,
			String eventOid) {
		
		for (int i = 0; i < callbacks.size(); i++) {
        	
        	callbacks.get(i).onDownloadProgressUpdate(taskType, status, eventOid);
		}
	}

	@Override
	public void onDownloadCompleted(final int taskType, final int status, String eventOid, ArrayList<String> tableChanged, boolean isUserInitiated) {
		
        // Removing the entry first means hasDownloads is already false when listeners run after
        // the last task.
        mDownloaderMap.remove(eventOid);

        for (int i = 0; i < callbacks.size(); i++) {
        	
        	callbacks.get(i).onDownloadCompleted(taskType, status, eventOid, tableChanged, isUserInitiated);
		}
	}

    @Override
    public void onDownloadFailed(final int taskType, final int status, String eventOid, Exception exception, boolean isUserInitiated) {
        
        mDownloaderMap.remove(eventOid);

        // a download exception pauses all other downloads as well
        if(exception instanceof DownloadException) {
            // Marks every download still tracked as pausedDownload in the cache and empties the
            // map.
            pauseAllDownloads();
        }

        for (int i = 0; i < callbacks.size(); i++) {
        	
        	callbacks.get(i).onDownloadFailed(taskType, status, eventOid, exception, isUserInitiated);
		}
    }
    

    /** To know if there are any downloads in progress*/
    public boolean hasDownloads() {
    	    	
    	return !mDownloaderMap.isEmpty();
    }
    
}

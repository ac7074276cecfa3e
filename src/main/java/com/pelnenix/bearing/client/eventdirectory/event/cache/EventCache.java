/*
 * Keeps the download state of events in memory as a map from oid to event JSON, mirrored into a
 * single app setting. The singleton loads that setting when it is constructed, and every add or
 * remove rewrites the whole map as one JSON object. Each event's state lives in its "flag" field:
 * addEventToCache sets it, and the is* queries compare it against fixed strings.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.util.DebugConstants;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event Cache for managing events (queue state)
 * 
 * This cache handles adding/updating, removing, persisting and restoring events
 */
public class EventCache {
    /*============================================================
                               PROPERTIES
    ============================================================*/
    public final static String TAG = EventCache.class.getSimpleName();

    private static EventCache _instance;

    /**
     * Synchronized, insertion-ordered map keyed by event oid. getCache hands out this same
     * instance, so code that iterates it from outside must lock on it.
     */
    private final Map<String, JSONObject> cache;
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;
    
    /**
     * When true, the next getCache reloads from settings before returning.
     */
    private boolean isDirty = false;

    private EventCache() {
        cache = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
        // restore cache
        restoreCache();
    }

    public static EventCache getInstance() {
        if (_instance == null) {
            _instance = new EventCache();
        }
        return _instance;
    }

    public Map<String, JSONObject> getCache() {

        if (isDirty) {
            restoreCache();
            isDirty = false;
        }

        return cache;
    }

    /**
     * Merges the stored entries into the map with put. Entries already in memory but absent from
     * storage stay, and stored values that are not JSON objects are skipped.
     */
    protected synchronized void restoreCache() {

        JSONObject dd = (JSONObject) SettingsHelper.settingJSONForName("cachedDownloadInfo", DBContext.DBContextType.APP);
        if (dd != null) {
            Iterator<String> oids = dd.keys();
            while (oids.hasNext()) {
                String oid = oids.next();
                JSONObject anEvent = dd.optJSONObject(oid);
                if (anEvent != null) {
                    cache.put(oid, anEvent);
                }
            }
        }
    }

    protected synchronized void save() {
        // The map is locked while the JSONObject copy is built, because the JSONObject(Map)
        // constructor iterates it.
        synchronized (cache) {
            JSONObject dd = new JSONObject(cache);
            SettingsHelper.saveAppSettingValueForName(dd.toString(), "cachedDownloadInfo");
        }
    }

    /**
     * This adds an event to the cache or updates the status of the event
     */
    public synchronized JSONObject addEventToCache(JSONObject event, String status) {
        
        // The event is changed in place, so the caller's object carries the new flag too. A
        // JSONException from put is ignored, and the event is then stored with its previous flag.
        try {

            event.put("flag", status);

        } catch (JSONException e) {


        }
        // Events without an oid all land under the same default key and replace one another.
        String oid = event.optString("oid");
        getCache().put(oid, event);


        // Each add persists the full map, so the cost grows with the number of cached events.
        save();

        return event;
    }

    public synchronized void removeEventFromCache(String eventOid) {

        if (eventOid != null) {
            getCache().remove(eventOid);
            save();
        }
    }

    public synchronized JSONObject getCachedEvent(String eventOid) {
        JSONObject matchingEvent = null;
        // Returns null for an unknown oid. The object returned is the cached instance, so edits to
        // it change the cache but reach storage only on the next add or remove.
        matchingEvent = getCache().get(eventOid);

        return matchingEvent;
    }

    public boolean isQueued(String eventOid) {
        JSONObject event = getCachedEvent(eventOid);

        // Each is* check returns false for an unknown oid. An event matches at most one of them,
        // since they all compare the same flag field.
        if (event != null && "queued".equals(event.optString("flag"))) {
            return true;
        }
        return false;
    }

    public boolean isPaused(String eventOid) {
        JSONObject event = getCachedEvent(eventOid);

        if (event != null && "pausedDownload".equals(event.optString("flag"))) {
            return true;
        }
        return false;
    }

    public boolean isFailed(String eventOid) {
        JSONObject event = getCachedEvent(eventOid);

        if (event != null && "failed".equals(event.optString("flag"))) {
            return true;
        }
        return false;
    }

    public boolean isDownloading(String oid) {
        JSONObject event = getCachedEvent(oid);

        if (event != null && "downloading".equals(event.optString("flag"))) {
            return true;
        }
        return false;
    }
}

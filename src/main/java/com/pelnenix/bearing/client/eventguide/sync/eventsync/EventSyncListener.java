/*
 * Handles the hub's event answer on behalf of an EventSync task and then sends that task's done
 * message. It copies the fetched columns into the stored event with the same oid and saves it. It
 * also brings the selected event's in-memory values up to date when that is the same event.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import com.android.volley.Response;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the hub's answer to EventSync's fetch, {"event": {...}} with the events table's columns:
 * the stored event (and the selected one, when it is that event) takes the new values and the time
 * of the change as its last update, then EventSync's "done" message is sent.
 */
public class EventSyncListener implements Response.Listener<String> {
    private static final String TAG = EventSyncListener.class.getSimpleName();

    private final boolean loadingPreviewEvents;
    private final EventSync eventSync;

    /**
     * @param loadingPreviewEvents whether the fetch was for a preview event
     * @param eventSync the task whose "done" message goes out once the answer is stored
     */
    public EventSyncListener(boolean loadingPreviewEvents, EventSync eventSync) {
        this.loadingPreviewEvents = loadingPreviewEvents;
        this.eventSync = eventSync;
    }

    @Override
    public void onResponse(String response) {
        try {
            // An answer without an "event" object saves nothing, but still ends the task below.
            JSONObject json = new JSONObject(response).optJSONObject("event");
            if (json != null) {
                saveEvent(Event.fromJSON(json));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "onResponse", "unreadable event (preview " + loadingPreviewEvents + "): " + response, e);
        }
        // The done message goes out on every path, including unreadable answers, so the sync
        // always moves on past this task.
        SyncTaskHelper.sendDoneMessage(eventSync, eventSync.replyTo);
    }

    private void saveEvent(Event fetched) {
        Event stored = SyncObject.findFirstByOid(Event.class, fetched.getOid());
        // An event that is not stored already is not inserted; the answer is ignored.
        if (stored == null) {
            return;
        }
        Date changed = fetched.getUpdatedAt();
        // putAll overwrites the stored columns the answer holds and keeps the others.
        stored.getContentValues().putAll(fetched.getContentValues());
        // The fetched updated-at time is used when the answer has one; otherwise the time of
        // saving is used.
        stored.setLastUpdate(changed != null ? changed : new Date());
        stored.save();
        Event selected = Event.getSelectedEvent();
        if (selected != null && stored.getOid().equals(selected.getOid())) {
            // The selected event is a separate object in memory, so it gets the saved values here;
            // without this it would show the old values until it is read again.
            selected.getContentValues().putAll(stored.getContentValues());
        }
    }
}

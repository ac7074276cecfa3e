package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that was opened on this device, with the event's JSON as it was then; kept in the app
 * database, one row per event.
 */
@DatabaseTable(tableName = "opened_events")
@DBContext(DBContext.DBContextType.APP)
public class OpenedEvent extends SyncObject {

    private static final String TAG = OpenedEvent.class.getSimpleName();

    /**
     * The opened event of the selected event, as last saved, read when first asked for (empty when
     * there is none). Rows read from the database are made with this constructor too.
     */
    public OpenedEvent() {
    }

    public OpenedEvent(JSONObject eventJson) {
        setOid(eventJson.optString("oid"));
        put("event_json", eventJson.toString());
    }

    public OpenedEvent(Event event) {
        this(event.toJSON());
    }

    /** @return the URL of the event's game settings, or null */
    public String getGameSettingsUrl() {
        String json = getAsString("event_json");
        if (json == null && getOid() == null) {
            OpenedEvent saved = findFirstByOid(OpenedEvent.class, Event.getSelectedEventOid());
            json = saved == null ? null : saved.getAsString("event_json");
        }
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json).optString("game_settings_url", null);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getGameSettingsUrl", "Unreadable event JSON of " + getOid(), e);
            return null;
        }
    }
}

/*
 * Fetches an event's game settings with a blocking GET and writes them into the game provider. The
 * constructor keeps the parsed JSON object and throws at once when none came back. save then goes
 * through the four settings tables in a fixed order. For each table it turns every array element
 * into ContentValues, with every value stored as text plus the event_oid, deletes the event's old
 * rows of that table and bulk-inserts the new ones.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event's game settings as the hub serves them: the event's oid and the rows of the tables
 * game_info, categories, achievements and rule_actions, each an array of objects keyed by column.
 */
public class GameJSON {

    private static final String[] TABLES = {"game_info", "categories", "achievements", "rule_actions"};

    private final JSONObject settings;

    /**
     * Downloads the settings.
     * @throws IllegalArgumentException when the URL gives no settings
     */
    public GameJSON(String url) {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        Object body = result == null || result.getResult() == null ? null : result.getResult().getObject();
        // Rejects a body that is not a JSON object, such as an array or plain text, and any result
        // that carries an error. When result is null, body is null too, so result.getError() is
        // never reached.
        if (!(body instanceof JSONObject) || result.getError() != null) {
            throw new IllegalArgumentException("no game settings at " + url + (result == null ? "" : " (status " + result.getStatusCode() + ")"));
        }
        settings = (JSONObject) body;
    }

    /**
     * Replaces the event's game settings in the game provider with these.
     * @throws IllegalArgumentException when a table's rows are not objects
     */
    public void save(ContentResolver resolver) {
        String eventOid = settings.optString("event_oid");
        try {
            for (String table : TABLES) {
                JSONArray rows = settings.optJSONArray(table);
                // A missing or non-array table gives zero rows, but the delete below still runs,
                // so the event's old rows of that table are removed.
                ContentValues[] values = new ContentValues[rows == null ? 0 : rows.length()];
                for (int i = 0; i < values.length; i++) {
                    JSONObject row = rows.getJSONObject(i);
                    values[i] = new ContentValues();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // getString turns numbers into text, so points 5 is stored as "5";
                        // SQLite's INTEGER column affinity turns it back into a number.
                        values[i].put(key, row.getString(key));
                    }
                    // Put after the row's own keys, so it overrides any event_oid inside a row.
                    values[i].put("event_oid", eventOid);
                }
                // Each table's values are all built before its delete. A JSONException in a later
                // table therefore leaves the earlier tables already replaced and that table
                // untouched.
                resolver.delete(GameContentProvider.getUri(table), "event_oid = ?", new String[]{eventOid});
                resolver.bulkInsert(GameContentProvider.getUri(table), values);
            }
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("unreadable game settings of " + eventOid, e);
        }
    }
}

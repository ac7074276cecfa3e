/*
 * Saves a downloaded JSON array of session records, each wrapped as {"activity": {...}}, into the
 * activities table and returns how many were saved. A feature flag picks the path. The newer path
 * maps each record with Jackson into the sync client's Session model, stores its ContentValues,
 * updates My Schedule and broadcasts a schedule update. The older path removes nested collections
 * from each record and hands the rest to the superclass. JSON that cannot be parsed is logged and
 * yields a count of 0.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDeserializer extends StreamingJsonDeserializer
{
	private static final String TAG = SessionDeserializer.class.getSimpleName();
	
	public SessionDeserializer()
	{
		super("activities");
	}

    @Override
    public long deserializeAndSaveObjects(String jsonArray) throws SyncException, DatabaseException {
        long ssToReturn = 0;

        try {
            // The flag is read on each call, so a batch follows whichever path is enabled at that
            // moment.
            if (ApplicationSettings.isFeatureEnabled("android_new_sync")) {
                ssToReturn = saveSessions(jsonArray);
            } else {
                JSONArray strippedParentArray = getStrippedArray(jsonArray);
                ssToReturn = super.deserializeAndSaveObjects(JSONArrayInstrumentation.toString(strippedParentArray));
            }
        } catch (JSONException e) {
            // A parse failure partway through leaves the count at 0, even if earlier records were
            // already saved, and the update broadcast is skipped.
            CCLogger.warn(TAG, "Unable to parse json from " + jsonArray);
        }

		return ssToReturn;
	}
    private long saveSessions(String jsonArray) throws JSONException {
        long toReturn = 0;
        JSONArray jsonSessionsArray = JSONArrayInstrumentation.init(jsonArray);

        for (int x = 0; x < jsonSessionsArray.length(); x++) {
            JSONObject jsonSession = jsonSessionsArray.getJSONObject(x);
            // A record without an "activity" object throws JSONException, which ends the whole
            // loop and is caught by the caller.
            JSONObject jsonSessionObject = jsonSession.getJSONObject("activity");

            ObjectMapper objectMapper = new ObjectMapper();
            com.pelnenix.syncclient.model.Session session = null;
            try {

                session =  objectMapper.readValue(
                        JSONObjectInstrumentation.toString(jsonSessionObject).getBytes(),
                        com.pelnenix.syncclient.model.Session.class);
            } catch (IOException e) {
                CCLogger.error("Failed reading value: " + jsonSessionObject);

            }

            // An unreadable record is skipped, and the records after it are still saved.
            if (session == null) {
                continue;
            }

            // The same ContentValues feed both the save and the client Session passed to
            // MyScheduleHandler, which is called whether or not the save returned a positive
            // result.
            ContentValues contentValues = session.parse();
            long result = saveObject(contentValues);
            com.pelnenix.bearing.client.model.Session sessionObject = new com.pelnenix.bearing.client.model.Session(contentValues);
            MyScheduleHandler.updateFromSchedule(sessionObject);

            // Only a positive save result counts; with three records, one unreadable and two
            // saved, the method returns 2.
            if (result > 0) {
                toReturn+=1;
            }
        }
        // At most one broadcast is sent per batch, and only when at least one record counted.
        if (toReturn > 0) {
            Intent intent = new Intent("com.pelnenix.schedule.updated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
        return toReturn;
    }
    private JSONArray getStrippedArray(String jsonArray) throws JSONException {
        JSONArray stripped = new JSONArray();
        JSONArray parentArray = JSONArrayInstrumentation.init(jsonArray);

        for (int x = 0; x < parentArray.length(); x++)
        {
            // Keys are removed from the parsed record in place before it is re-wrapped.
            JSONObject jsonObject = parentArray.getJSONObject(x).getJSONObject("activity");

            //STRIP RELATED
            if (jsonObject.has("oeg_related_activities"))
                jsonObject.remove("oeg_related_activities");

            // Strip entity policies
            if (jsonObject.has("entity_policies"))
                jsonObject.remove("entity_policies");
            if (jsonObject.has("parent_entity_policies"))
                jsonObject.remove("parent_entity_policies");

            //STRIP SUBSESSIONS
            if (jsonObject.has("subsessions"))
                jsonObject.remove("subsessions");

            // A fresh wrapper holds only the "activity" key, so any other keys beside it in the
            // incoming element are dropped.
            JSONObject newJsonObject = new JSONObject();
            newJsonObject.put("activity", jsonObject);

            stripped.put(newJsonObject);
        }

        return stripped;
    }
}

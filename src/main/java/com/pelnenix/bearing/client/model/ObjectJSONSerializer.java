/*
 * Turns hub JSON into unsaved model rows. The array form calls the single-object form for each
 * element. That form finds the model class from the wrapper's key, builds an instance with its
 * no-argument constructor, and fills it with only the JSON fields that are columns of that class.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads rows from the hub's JSON, where each row is wrapped in its model's underscored name, e.g.
 * [{"event_notification": {"oid": ..., "title": ...}}].
 */
public class ObjectJSONSerializer {

    private static final String TAG = ObjectJSONSerializer.class.getSimpleName();

    /**
     * @return the List of the rows (not saved); a wrapper naming no model is left out
     */
    public static Object deserializeJSONObject(JSONArray array)
            throws JSONException, IllegalAccessException, InstantiationException {
        List<SyncObject> objects = new ArrayList<SyncObject>();
        for (int i = 0; i < array.length(); i++) {
            SyncObject object = deserializeJSONObject(array.getJSONObject(i));
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * @return the one row (not saved), or null when the wrapper names no model
     */
    public static SyncObject deserializeJSONObject(JSONObject wrapper)
            throws JSONException, IllegalAccessException, InstantiationException {
        // Takes the wrapper's first key as the model name and ignores any further keys. Each
        // keys() call returns a fresh iterator, so next() here still gives the first key.
        String name = wrapper.keys().hasNext() ? wrapper.keys().next() : null;
        Class<? extends SyncObject> clazz = ClassUtility.classWithRelativeString(JSONStringUtility.stringToClassName(name));
        // An unknown name is skipped rather than failing the whole array, which the array form
        // relies on by dropping nulls.
        if (clazz == null) {
            CCLogger.warn(TAG, "deserializeJSONObject", "No model for " + name);
            return null;
        }
        // The class needs a public no-argument constructor; otherwise the reflective exceptions
        // propagate to the caller.
        SyncObject object = clazz.newInstance();
        object.setContentValues(columnValues(object, wrapper.getJSONObject(name)));
        return object;
    }

    /** @return the JSON's fields that are columns of the row's class */
    public static ContentValues columnValues(SyncObject object, JSONObject json) throws JSONException {
        ContentValues values = SyncObject.jsonToContentValues(json);
        // Drops every JSON field that is not one of the class's declared columns, such as a hub
        // field the model lacks, so it never reaches an insert.
        values.keySet().retainAll(object.propertyNames());
        return values;
    }
}

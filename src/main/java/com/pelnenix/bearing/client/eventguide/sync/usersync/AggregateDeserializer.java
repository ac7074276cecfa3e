/*
 * Maps user aggregate JSON rows to row models and back. A single key holding an object is taken as
 * the row's name, and the name lets an AggregateMappable model choose its field renames. fromJSON
 * renames JSON names to columns, keeps the fields that are columns, and lets the model add extra
 * values from the unrenamed fields. toJSON renames the other way and wraps the result under the
 * given root name.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns rows of the user aggregate into row models and back. A row is wrapped in its singular
 * name, {"schedule_item": {...}}; an AggregateMappable model renames some fields (JSON name to
 * column on the way in, column to JSON name on the way out).
 */
public class AggregateDeserializer {

    private static final String TAG = AggregateDeserializer.class.getSimpleName();

    /**
     * @param json the row wrapped in its name, or the row's fields alone
     * @return the row (not saved), holding the fields that are columns of the class; null when the
     * class can't be made or the JSON read
     */
    public static <T extends SyncObject> T fromJSON(Class<T> clazz, JSONObject json) {
        try {
            // newInstance needs a reachable constructor without arguments; without one the
            // exception below gives null.
            T object = clazz.newInstance();
            String objectName = null;
            JSONObject fields = json;
            // A JSON object with exactly one key whose value is an object counts as wrapped, so
            // {"schedule_item": {"oid": "a"}} gives the name "schedule_item" and the inner fields.
            // A bare row gives a null name.
            if (json.length() == 1 && json.optJSONObject(json.keys().next()) != null) {
                objectName = json.keys().next();
                fields = json.getJSONObject(objectName);
            }
            // The copy is renamed so that fields keeps the hub's names for
            // appendExtraDeserializedValues.
            JSONObject renamed = new JSONObject(fields.toString());
            if (object instanceof AggregateMappable) {
                for (String[] mapping : ((AggregateMappable) object).getMappingFrom(objectName)) {
                    if (renamed.has(mapping[0])) {
                        // Each mapping is [JSON name, column]: the value moves to the column name
                        // and the JSON name is removed, so {"item_id": 7} under ["item_id", "oid"]
                        // becomes {"oid": 7}.
                        renamed.put(mapping[1], renamed.get(mapping[0]));
                        renamed.remove(mapping[0]);
                    }
                }
            }
            // Only the renamed fields that are columns of the class are kept as the row's values.
            object.setContentValues(ObjectJSONSerializer.columnValues(object, renamed));
            if (object instanceof AggregateMappable) {
                ((AggregateMappable) object).appendExtraDeserializedValues(fields, objectName);
            }
            return object;
        } catch (InstantiationException | IllegalAccessException | JSONException e) {
            CCLogger.error(TAG, "fromJSON", "Unable to read " + clazz.getSimpleName() + " from " + json, e);
            return null;
        }
    }

    /** @return {rootName: the row's values}, with the JSON names of an AggregateMappable model */
    public static JSONObject toJSON(SyncObject object, String rootName) {
        // When writing fails, the object returned may lack the root, or hold fewer fields.
        JSONObject toReturn = new JSONObject();
        try {
            JSONObject fields = object.toJSON();
            if (fields != null && object instanceof AggregateMappable) {
                for (String[] mapping : ((AggregateMappable) object).getMappingFrom(rootName)) {
                    if (fields.has(mapping[1])) {
                        // The mapping runs backwards here, column to JSON name, so a value stored
                        // under "oid" goes out under "item_id".
                        fields.put(mapping[0], fields.get(mapping[1]));
                        fields.remove(mapping[1]);
                    }
                }
            }
            toReturn.put(rootName, fields);
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", "Unable to write " + object, e);
        }
        return toReturn;
    }
}

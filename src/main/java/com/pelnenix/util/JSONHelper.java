package com.pelnenix.util;

import android.content.ContentValues;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the JSON helper class
 * Used for common operations for JSONObject.
 *
 */
public abstract class JSONHelper {
    private static final String TAG = JSONHelper.class.getSimpleName();

    /**
     * Convert a ContentValues to a JSONObject
     * @param values content values to convert
     * @return the JSONObject equivalent
     */
    public static JSONObject contentValueToJSONObject(ContentValues values) {
        JSONObject toReturn;

        // A null input yields null rather than an empty object, so callers must null-check the
        // result.
        if (values == null) {
            toReturn = null;
        } else {
            toReturn = new JSONObject();
            Set<Map.Entry<String, Object>> valueSet = values.valueSet();
            Iterator<Map.Entry<String, Object>> iterator = valueSet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                try {
                    // Keys come straight from ContentValues, so each key appears once; a value
                    // that JSONObject rejects is logged and skipped, and the rest of the entries
                    // are still copied.
                    toReturn.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    CCLogger.error(String.format("%s:contentValueToJSONObject failed to parse entry value. %s", JSONHelper.class.getSimpleName(), e));
                }
            }
        }
        return toReturn;
    }

    /**
     * Check to see if two JSONObjects are equivalent
     *
     * We use Jackson's JSON reader here to transform the
     * JSONObjects to JsonNodes in order to compare them
     * for equality. Jackson allows for us to compare JSON
     * strings where elements are in different positions. The
     * standard JSONObject does not allow for such comparison.
     */
    public static boolean jsonEquals(JSONObject jsonA, JSONObject jsonB) {
        // Jackson node equality ignores the order of object fields, which plain string comparison
        // of two JSONObjects would not.
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Either argument being null throws NullPointerException here, since neither branch of
            // the conditional accepts null.
            final JsonNode rootNodeA = mapper.readTree(
                    jsonA instanceof JSONObject
                    ? JSONObjectInstrumentation.toString((JSONObject) jsonA)
                    : jsonA.toString());

            final JsonNode rootNodeB = mapper.readTree(
                    jsonB instanceof JSONObject
                    ? JSONObjectInstrumentation.toString((JSONObject) jsonB)
                    : jsonB.toString());
            // Nested objects and arrays compare structurally; arrays still compare in element
            // order.
            return rootNodeA.equals(rootNodeB);
        } catch (IOException e) {
            CCLogger.error(TAG, "jsonEqual", "failed to parse json ", e);
        }
        // A parse failure is reported as "not equal" rather than thrown.
        return false;
    }
}

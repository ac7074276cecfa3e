/*
 * Wraps one Social Wall item as ContentValues ready for a database write, filled either through
 * setters or from a feed JSON object. Dates are stored as UTC strings, and the actor and object
 * parts are stored as JSON text. The nested SocialWallItemObject parses that stored object text
 * back so its fields can be read.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper for a Social Wall item. Its properties are kept as
 * content values; the actor and object are stored as JSON strings.
 */
public class SocialWallItem {

    private static final String TAG = SocialWallItem.class.getSimpleName();
    /**
     * Keys used are "oid", "verb", "published", "actor" and "object".
     */
    private ContentValues contentValues;

    public SocialWallItem()
    {
        contentValues = new ContentValues();
    }

    public SocialWallItem(JSONObject jsonObject) {

        // Must run first so the map exists before initFromJSON writes into it.
        this();
        initFromJSON(jsonObject);
    }

    private void initFromJSON(JSONObject item) {
        try {
            // A missing "id" throws here, so no field is set and the failure is only logged.
            setOid(item.getString("id"));
            setVerb(item.optString("verb"));
            setPublished(DateUtility.stringToDate(item.optString("published")));

            if (item.has("actor")) {
                // getJSONObject throws if "actor" is not an object, which skips "object" while
                // keeping the fields already set.
                Object jsonObject = item.getJSONObject("actor");
                setActor((jsonObject instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject)jsonObject) : jsonObject.toString());
            }

            if (item.has("object")) {
                Object jsonObject = item.getJSONObject("object");
                setObject((jsonObject instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject)jsonObject) : jsonObject.toString());
            }
        } catch (JSONException e) {
            // Parsing is not rolled back, so the item may hold only the fields set before the
            // failure.
            CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + item);
        }
    }


    public void setOid(String oid) {
        this.contentValues.put("oid", oid);
    }

    public String getOid()
    {
        return contentValues.getAsString("oid");
    }

    public void setVerb(String verb)
    {
        this.contentValues.put("verb", verb);
    }

    public void setPublished(Date published) { putUTC("published",published); }

    public void setActor(String actor) {
        this.contentValues.put("actor", actor);
    }

    public void setObject(String object) {
        this.contentValues.put("object", object);
    }

    /**
     * A non-null date is written as a UTC database string, while null stores an explicit SQL NULL
     * rather than leaving the key absent.
     */
    public void putUTC(String key, Date value) {
        if (value != null) {
            String dateString = SyncDateHelper.formatForDB(value, DateFormatterConstants.UTC_TZ);
            contentValues.put(key, dateString);
        } else {
            contentValues.putNull(key);
        }

    }

    /**
     * Returns the internal map itself, so changes made by the caller change this item.
     */
    public ContentValues getContentValues() {
        return contentValues;
    }

    /**
     * A utility class for accessing, from Java, data stored
     * in the <code>Object</code> field of a Social Wall item.
     * {@link ContentValues} doesn't have semantics for retrieving
     * JSONObjects, so the fields are read here.
     */
    public static class SocialWallItemObject {
        private JSONObject obj;
        /**
         * A null or malformed value becomes an empty JSONObject, so every getter then returns its
         * default.
         */
        public SocialWallItemObject(String value) {
            value = (value != null) ? value : "";
            JSONObject toSet;
            try {
                toSet = new JSONObject(value);
            } catch (JSONException e) {
                toSet = new JSONObject();
            }
            obj = toSet;
        }

        public FeedItem.ObjectType getObjectType() {
            // A missing objectType passes "" to fromName.
            return FeedItem.ObjectType.fromName(obj.optString("objectType", ""));
        }

        public String getImageUrl() {
            return obj.optString("image", "");
        }

        public String getText() {
            return obj.optString("content", "");
        }

        public String getLink() {
            return obj.optString("link", "");
        }
    }


}

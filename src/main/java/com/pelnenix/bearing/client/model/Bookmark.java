/*
 * Keeps the user's bookmarks of event rows and mirrors each change to the hub. findBookmark
 * ignores rows whose status is "deleted", so toggleBookmark, createBookmarkAndSync and
 * deleteBookmarkAndSync all see a removal that is still waiting on the hub as no bookmark.
 * Creating a bookmark saves the row first and then posts it; the hub's answer goes to
 * onSyncSuccess, which takes on the oid the hub gave. Removing a bookmark marks the row, sends a
 * DELETE to its oid's path, and drops the row only once the hub has answered.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A row the user bookmarked, a row of the bookmarks table, sent to the hub when made or removed.
 * A removed bookmark stays with status "deleted" until the hub took the removal (the upsync of a
 * queued removal needs the row), and is then deleted.
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements AggregateMappable, IUpSyncable {

    private static final String TAG = Bookmark.class.getSimpleName();
    /**
     * Values of the status column. Any status other than DELETED, including none, counts as
     * bookmarked.
     */
    private static final String ADDED = "added";
    private static final String DELETED = "deleted";

    /**
     * Adds the columns that name the bookmarked row and the bookmark's state to those that
     * SyncObject declares.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("status", String.class);
        return toReturn;
    }

    /** @return the bookmark of the row, or null when it is not bookmarked */
    public static Bookmark findBookmark(String tableName, String oid) {
        // The NULL test is needed because SQL's "status != ?" is unknown for a NULL status, so
        // such rows would otherwise be left out.
        return findFirstByCriteria(Bookmark.class,
                "entity_table_name = ? AND entity_record_oid = ? AND (status IS NULL OR status != ?)",
                new String[] {tableName, oid, DELETED});
    }

    /** Bookmarks the row, or removes its bookmark. @return whether the row is bookmarked now */
    public static boolean toggleBookmark(String tableName, String oid) {
        if (findBookmark(tableName, oid) == null) {
            return createBookmarkAndSync(tableName, oid);
        }
        // deleteBookmarkAndSync returns true when it removed a bookmark, so the negation yields
        // false: the row is no longer bookmarked.
        return !deleteBookmarkAndSync(tableName, oid);
    }

    /** Bookmarks the row and sends the bookmark to the hub. @return whether it was saved */
    public static boolean createBookmarkAndSync(String tableName, String oid) {
        Bookmark bookmark = findBookmark(tableName, oid);
        // A live bookmark already exists, so nothing is saved or sent and the call still counts as
        // a success.
        if (bookmark != null) {
            return true;
        }
        bookmark = new Bookmark();
        bookmark.put("entity_table_name", tableName);
        bookmark.put("entity_record_oid", oid);
        bookmark.put("status", ADDED);
        // Sets the same updated_by value that deleteBookmarkAndSync sets when it marks a removal.
        bookmark.setUpdatedBy("C");
        // A save result of -1 means the row was not stored, so nothing is sent to the hub.
        if (bookmark.save() == -1) {
            return false;
        }
        final Bookmark created = bookmark;
        new CompassHubHandler().doCreate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARKS_URL).toString(),
                bookmark, new HttpClientResultCallback() {
                    @Override
                    public void didStartRequest() {
                    }

                    @Override
                    public void didFinishWithError(HubError error) {
                    }

                    @Override
                    public void didFinishRequest(int statusCode, HttpHeaders headers, Object responseObject) {
                        // The row was saved before the request, so the oid the hub returns can
                        // replace the local one.
                        created.onSyncSuccess(responseObject);
                    }
                });
        return true;
    }

    /** Removes the row's bookmark and sends the removal to the hub. @return whether there was one */
    public static boolean deleteBookmarkAndSync(String tableName, String oid) {
        final Bookmark bookmark = findBookmark(tableName, oid);
        if (bookmark == null) {
            return false;
        }
        // The row is kept, marked as deleted, rather than deleted now, because the DELETE request
        // below is given this row and its oid.
        bookmark.put("status", DELETED);
        bookmark.setUpdatedBy("C");
        // The save result is not checked, so the method returns true even if the mark was not
        // stored.
        bookmark.save();
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARKS_URL);
        builder.appendEncodedPath(bookmark.getOid());
        new CompassHubHandler().doDelete(builder.toString(), bookmark, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishWithError(HubError error) {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object responseObject) {
                // The row is removed locally only after the hub's answer. If the request fails,
                // the row stays marked as deleted and findBookmark keeps ignoring it.
                bookmark.delete();
            }
        });
        return true;
    }

    /**
     * Returns an empty mapping for every object name.
     */
    @Override
    public String[][] getMappingFrom(String objectName) {
        return new String[0][];
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject json, String objectName) {
    }

    /** @return {"bookmark": {...}} without the audit columns */
    @Override
    public JSONObject getSyncable() {
        // The fields are nested under the "bookmark" key, and the three audit columns are removed
        // before sending.
        JSONObject toReturn = AggregateDeserializer.toJSON(this, "bookmark");
        JSONObject fields = toReturn.optJSONObject("bookmark");
        if (fields != null) {
            fields.remove("updated_at");
            fields.remove("updated_by");
            fields.remove("created_at");
        }
        return toReturn;
    }

    /** Takes the oid the hub gave the bookmark ({"bookmark": {"oid": ...}}). */
    @Override
    public void onSyncSuccess(Object result) {
        // Unwraps the HTTP result into its JSON body. Any other object is passed on unchanged and
        // then fails the JSONObject test below.
        if (result instanceof CompassHttpResult && ((CompassHttpResult) result).getResult() != null) {
            result = ((CompassHttpResult) result).getResult().getObject();
        }
        JSONObject fields = result instanceof JSONObject ? ((JSONObject) result).optJSONObject("bookmark") : null;
        String newOid = fields == null ? null : fields.optString("oid", null);
        // For example, an answer of {"bookmark":{"oid":"b2"}} for a row whose oid is "b1" calls
        // updateWithNewOid("b2"). An answer carrying the same oid, or no oid, changes nothing.
        if (newOid != null && !newOid.equals(getOid())) {
            updateWithNewOid(newOid);
        } else if (fields == null) {
            CCLogger.warn(TAG, "onSyncSuccess", "Unexpected answer " + result);
        }
    }
}

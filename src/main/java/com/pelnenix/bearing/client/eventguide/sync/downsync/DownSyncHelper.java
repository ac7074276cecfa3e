/*
 * Fetches the down sync row counts from the hub and keeps what they say until the next fetch. The
 * helper stores the database URL (for a full download instead), the answer's date, and one
 * SyncRowCount per table. Later steps read these through the getters and fetch each table's
 * deletions from the URL the counts gave. All requests go through get, which returns only a body
 * of the asked JSON type and turns interruption, hub errors and wrong bodies into exceptions.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the hub what changed in the event's content since the last down sync ("lastDownSyncUTC"):
 * per table, the counts of new, updated and deleted rows with the URLs of the changes and the
 * deletions, or a URL of the whole database to download instead. The hub's answer time becomes
 * the last response date, the basis of the next down sync.
 */
public class DownSyncHelper extends AbstractSyncHelper {

    /**
     * Null unless the last row count answer named a database URL.
     */
    private String databaseDownloadUrl;
    /**
     * Filled anew by each resetDownSyncRowCounts call; it holds only SyncRowCount objects, which
     * totalSyncRowCount relies on when it casts.
     */
    private final List<SyncObject> syncRowCounts = new ArrayList<SyncObject>();

    /**
     * Fetches the row counts of the changes since the last down sync.
     */
    public void resetDownSyncRowCounts() throws InterruptedException, SyncException {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_ROW_COUNTS);
        // The last down sync time is sent as "since", formatted in the hub's date format in UTC.
        builder.appendQueryParameter("since", DateUtility.localDateStringForDateAndFormat(
                fetchSyncEventSetting("lastDownSyncUTC"), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ));
        JSONObject json = (JSONObject) get(builder.toString(), JSONObject.class);

        // The answer's sync date becomes the last response date, the basis of the next down sync.
        setLastResponseDate(DateUtility.stringToDate(json.optString("sync_date")));
        // The isNull check is needed because optString turns a JSON null into the text "null",
        // which would be taken as a URL.
        databaseDownloadUrl = json.isNull("database_url") ? null : json.optString("database_url", null);
        // The counts of an earlier fetch are dropped before the new ones are added.
        syncRowCounts.clear();
        JSONArray counts = json.optJSONArray("row_counts");
        // A missing "row_counts" array adds no rows.
        for (int i = 0; counts != null && i < counts.length(); i++) {
            JSONObject count = counts.optJSONObject(i);
            SyncRowCount row = new SyncRowCount();
            row.setTableName(count.optString("table_name"));
            row.setNewCount(count.optInt("new_count"));
            row.setUpdatedCount(count.optInt("updated_count"));
            row.setDeletedCount(count.optInt("deleted_count"));
            // A missing URL stays null instead of becoming an empty string.
            row.setChangesUrl(count.optString("changes_url", null));
            row.setDeletionsUrl(count.optString("deletions_url", null));
            syncRowCounts.add(row);
        }
    }

    /**
     * @return the URL of the whole event database when the hub wants it downloaded again, else null
     */
    public String getDatabaseDownloadUrl() {
        return databaseDownloadUrl;
    }

    /**
     * @return the number of changed rows over all tables
     */
    public int totalSyncRowCount() {
        int total = 0;
        for (SyncObject row : syncRowCounts) {
            // For example, a table with 2 new, 3 updated and 1 deleted row adds its totalSyncCount
            // to the sum over all tables.
            total += ((SyncRowCount) row).totalSyncCount();
        }
        return total;
    }

    /**
     * @return a SyncRowCount per changed table
     */
    public List<SyncObject> getSyncRowCounts() {
        return syncRowCounts;
    }

    /**
     * Fetches the deletions of the table: [{"deleted_item": {...}}, ...].
     */
    public List<DeletedItem> fetchDeletedFor(SyncRowCount syncRowCount) throws SyncException, InterruptedException {
        JSONArray rows = (JSONArray) get(syncRowCount.getDeletionsUrl(), JSONArray.class);
        List<DeletedItem> deletedItems = new ArrayList<DeletedItem>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            // fromJSON returns null for a row it can't read, so the list may hold nulls.
            deletedItems.add(AggregateDeserializer.fromJSON(DeletedItem.class, rows.optJSONObject(i)));
        }
        return deletedItems;
    }

    private Object get(String url, Class<?> type) throws SyncException, InterruptedException {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        // Thread.interrupted also clears the flag; a request that ran while the thread was
        // interrupted ends the step with InterruptedException instead of using the answer.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (result.getError() != null) {
            throw new SyncException("request failed: " + url + " " + result.getError().getHubErrorMessage());
        }
        Object body = result.getResult() == null ? null : result.getResult().getObject();
        // isInstance is false for null, so an empty answer fails here as well.
        if (!type.isInstance(body)) {
            throw new SyncException("unexpected answer from " + url + ": " + body);
        }
        return body;
    }
}

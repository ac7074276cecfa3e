/*
 * Downloads the signed-in user's data for the selected event from the user aggregate sync endpoint
 * and writes it into the local event database. sync checks for an authenticated user and a
 * selected event, then blocks on a Volley request whose URL carries a since date taken from rows
 * this sync wrote before. parseUserAggregate sorts each aggregate type into objects to save or
 * delete, filtering duplicates and stamping survivors, and commits both in one transaction. After
 * that it notifies schedule URIs, caches badge data, stores a timestamp and broadcasts. The static
 * lastDownSync, the changed-table set and the shared interrupt flag carry state between these
 * steps, and every path of sync ends in one done message.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.external.net.NoSSLv3Factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAggregateSync implements ISyncTask{

    private static final String TAG = UserAggregateSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Static, so every instance shares it. It is set by resetLastDownSyncDate when the URL is
     * built and is later stamped onto each saved object, so that URL must be built before rows are
     * stamped.
     */
    private static Date lastDownSync;
    /**
     * Filled while rows are parsed and read after the commit to pick which content URIs to notify.
     * It is cleared at the start of each non-empty parse.
     */
    private HashSet<Class> changedTableClasses = null;
    private HashMap<String, String> aggregateMap;
    /**
     * Supplied by the caller and set by interrupt(). This class never clears it, so once set,
     * every later checkInterrupt on the same flag throws.
     */
    private final AtomicBoolean interrupt;
    private Messenger replyTo;
    static {
        //For KitKat devices we want to disable SSLv3 using our custom factory.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // Runs once when the class loads and replaces the default socket factory for every
            // HttpsURLConnection in the process, not just this sync.
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
        }
    }

    /**
     * Recomputes lastDownSync from the database on every call, as a side effect on the shared
     * static. The reset never leaves it null because it falls back to the epoch, so the since
     * parameter is always appended, with millisecond precision.
     */
    public static String getUserAggregateSyncUrl() {
        resetLastDownSyncDate();
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);
        builder.appendAccessToken();
        if ( lastDownSync != null ) {
            String dateString = DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(lastDownSync);
            builder.appendQueryParameter("since", dateString);
        }
        return builder.toString();
    }

    /**
     *  Maps pluralized aggregate types to their singular names.
     */
    Map<String, String> getUserAggregateMapping() {
        // Built on first use. The singular value is the key that wraps each row, e.g. a
        // "schedule_items" row looks like {"schedule_item": {...}}. Keys not listed here map to
        // null.
        if ( aggregateMap == null) {
            aggregateMap = new HashMap<String, String>();
            aggregateMap.put("bookmarks", "bookmark");
            aggregateMap.put("photos", "photo");
            aggregateMap.put("checkins", "checkin");
            aggregateMap.put("ratings", "rating");
            aggregateMap.put("schedule_items", "schedule_item");
            aggregateMap.put("notes", "note");
            aggregateMap.put("deleted_items", "deleted_item");
            aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }
        return aggregateMap;
    }

    public UserAggregateSync(AtomicBoolean interrupt) {
        // The flag is shared by reference, so the caller's own interrupt() or set(true) stops this
        // task too.
        this.interrupt = interrupt;
    }

    // For the background sync, we don't have a messenger sending us to the
    // broadcast receiver.
    @Override
    public void sync() throws InterruptedException{
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // Both early exits come before the try, so each path still sends exactly one done message.
        if ( !AuthenticationHelper.isAuthenticated() ) {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG));
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }
        if (Event.getSelectedEvent()==null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;

        }
        this.replyTo = replyTo;
        try {

            // The future serves as both the success and the error listener, so get() either
            // returns the JSON or throws ExecutionException wrapping the Volley error.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(
                    Request.Method.GET,
                    getUserAggregateSyncUrl(),
                    null,
                    future,
                    future);

            // Caching is off so each sync reaches the server instead of replaying an earlier
            // aggregate.
            request.setShouldCache(false);
            // Retry any failure up to 5 times.
            request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 5, 1.25f));

            // DefaultRetryPolicy grows the timeout by 1.25 times itself on each retry (5 s, then
            // 11.25 s, then about 25.3 s). The 25 s wait below therefore bounds the whole exchange
            // however many retries remain.
            NetworkQueue.getInstance().addToRequestQueue(request);

            JSONObject response = null;
            try {
                // Wait for response.
                response = future.get(25000, TimeUnit.MILLISECONDS);

                // The timestamp and the broadcast follow only when both parse steps finish. If
                // parseUserAggregate throws, for example because the "aggregate" key is missing,
                // the badge, the timestamp and the broadcast are all skipped.
                if (response != null) {

                    parseUserAggregate(response);
                    parseUserBadge(response);

                    CCSyncTimeStampStore.getInstance().saveUserAggregateSyncTimeStamp();
                    broadcastUserAggregateSynced();
                }
            } catch (InterruptedException e) {
                // checkInterrupt raises this too during parsing. It is logged here and not
                // rethrown, so an interrupted sync returns normally with nothing committed.
                CCLogger.error(TAG, "sync", "Interrupted while waiting for response.", e);
            } catch (JSONException e) {
                CCLogger.error(TAG, "sync", "Error parsing response - " + response, e);
            } catch (TimeoutException e) {
                CCLogger.error(TAG, "sync", "Timed out while waiting for response.", e);
            }
        } catch (ExecutionException e) {
            // Network failures land here once retries are used up. future.get sits in the inner
            // try, which does not catch this type.
            CCLogger.error(TAG, "sync", "Failed to execute request.", e);
        } finally {
            // Runs on success, on every caught error, and on any exception that escapes.
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    @Override
    public void interrupt() {
        // Takes effect only at the next checkInterrupt, which is between aggregate types. It
        // cannot stop the network wait or a commit that has already started.
        interrupt.set(true);
    }

    /**
     * Requires an "aggregate" object; getJSONObject throws otherwise and the error reaches sync.
     * Returns false without touching the database or the changed-table set when every array is
     * empty. A type whose value is not an array is logged and skipped, so the other types still
     * commit.
     */
    private boolean parseUserAggregate(JSONObject jsonResult) throws InterruptedException, JSONException {
        boolean result = false;
        JSONObject aggregate = jsonResult.getJSONObject("aggregate");

        if ( !isEmpty(aggregate) ) {
            Iterator<String> embeddedTypeIterator = aggregate.keys();
            Set<SyncObject> objectsToSave = new HashSet<SyncObject>();
            Collection<SyncObject> objectsToDelete = null;
            // Cleared before collecting so that the notifications after the commit cover only this
            // run's tables.
            resetChangedTableClasses();
            // Iterate over all available user aggregate types.
            while (embeddedTypeIterator.hasNext()) {
                String embeddedTypePluralized = embeddedTypeIterator.next();
                try {
                    JSONArray resultRows = aggregate.getJSONArray(embeddedTypePluralized);
                    if ( embeddedTypePluralized.equals("deleted_items") ) {
                        // Deleted items skip duplicate filtering, stamping and change marking in
                        // syncEmbeddedType and are returned as deserialized.
                        objectsToDelete = syncEmbeddedType(embeddedTypePluralized, resultRows);
                    } else {
                        objectsToSave.addAll(syncEmbeddedType(embeddedTypePluralized, resultRows));
                    }
                } catch (JSONException ex) {
                    CCLogger.error(TAG, "parseUserAggregate", String.format("Error [jsonResult=%s]. Error for key= %s, message = %s", jsonResult, embeddedTypePluralized, ex.getLocalizedMessage()), ex);
                }
                // Throwing here drops everything collected so far; nothing reaches
                // commitToDatabase.
                checkInterrupt();

            }
            // Commit to database.
            result = commitToDatabase(objectsToSave, objectsToDelete);
        }
        return result;
    }

    private void broadcastUserAggregateSynced() {
        Intent intent = new Intent("com.pelnenix.userAggregateSynced");
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    private void parseUserBadge(JSONObject response) {
        // Hands the whole response to the badge cache under the current user's ident and saves it.
        MyBadgeCache helper = new MyBadgeCache();
        helper.add(User.getInstance().getIdent(), response).save();
    }


    private void addTableChanged(Class aClass ) {
        getChangedTableClasses().add(aClass);
    }

    /**
     * Returns false at the first key that holds a non-empty array. optJSONArray yields null for
     * values that are not arrays, so those never count. Example: {"bookmarks":[],"notes":[{...}]}
     * stops at notes and returns false.
     */
    private boolean isEmpty(JSONObject aggregate) {
        boolean empty = true;
        // Iterate over all available user aggregate types.
        Iterator<String> embeddedTypeIterator = aggregate.keys();
        while (embeddedTypeIterator.hasNext()) {
            String embeddedTypePluralized = embeddedTypeIterator.next();
            JSONArray entries = aggregate.optJSONArray(embeddedTypePluralized);
            if ( entries != null && entries.length() > 0 ) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    private String singularNameForPluralType(String embeddedTypePluralized) {
        return getUserAggregateMapping().get(embeddedTypePluralized);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }
    /**
     * Finds the newest updated_at among rows marked 'S', which syncEmbeddedType sets on every
     * object it saves. Local edits therefore never move the since date. Each table contributes its
     * own max; tables with no matching rows give NULL, which the outer max ignores. Example:
     * bookmarks peaks at 10:00 and ratings at 11:00, so lastDownSync becomes 11:00. The table list
     * includes compass_items and leaves out photos, checkins and notes.
     */
    protected static void resetLastDownSyncDate() {
        final DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        final String[] aggregateTables = new String[] { "bookmarks", "schedule_items", "compass_items", "ratings", "deleted_items", "schedule_item_invitees" };
        final StringBuilder builder = new StringBuilder();
        for ( int i = 0; i < aggregateTables.length; ++i ) {
            final String aggregateTable = aggregateTables[i];
            builder.append(String.format("SELECT max(updated_at) as updated_at FROM %s where updated_by = 'S'", aggregateTable));
            if ( i + 1 < aggregateTables.length ) {
                builder.append(" UNION ");
            }
        }
        String query = "select max(updated_at) as updated_at from (" + builder.toString() + ")";

        final List<ContentValues> dateValues = databaseQueryHelper.resultsForQuery(query);
        Date lastSyncDate = null;
        if ( !dateValues.isEmpty() ) {
            final String rawDate = dateValues.get(0).getAsString("updated_at");
            lastSyncDate = DateUtility.stringToDate(rawDate);
        }
        
        // Covers both an empty result and a date that does not convert, so lastDownSync is never
        // left null.
        if (lastSyncDate == null) {
            lastSyncDate = new Date(0l);
        }
        if (DEBUG) {
            CCLogger.verbose(TAG, "fetchSyncEventSetting: ", lastSyncDate.toString());
        }
        lastDownSync =  lastSyncDate;
    }

    /**
     * Turns one aggregate type into model objects. An empty array returns an empty set at once.
     * Otherwise rows are deserialized into the model class for the table name, or CompassItem when
     * none is found. Deleted items are returned as they are. Other types drop every row when all
     * rows are duplicates, and otherwise pass through LastUpdatePredicate before stamping.
     */
    Collection<SyncObject> syncEmbeddedType(String embeddedType, JSONArray updatedRows) {
        Collection<SyncObject> objectsToSave;
        // short circuit stop everything empty rows.
        if (updatedRows.length() == 0) {
            objectsToSave = Collections.emptySet();
        } else {
            Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(embeddedType, false);
            // default to compass-item.
             if ( clazz == null ) {
                 clazz = CompassItem.class;
             }
            // Generate model obejcts based on embedded type.
            objectsToSave = syncModelType(clazz, updatedRows);
            if(!embeddedType.equals("deleted_items")){
                // For schedule items this call can already remove local items from the schedule as
                // a side effect, even when it returns false.
                if(findOrRemoveDuplicates(embeddedType, updatedRows, clazz)){
                    // All-or-nothing: with 3 rows and 3 duplicates nothing is saved, but with 2
                    // duplicates out of 3 all three rows go on to the predicate.
                    objectsToSave = Collections.emptySet();
                }
                else{
                    // The oids come from each row's wrapper object named by the singular type.
                    // Rows without one are left out of the list.
                    List<String> oids = oidsForResultSet(singularNameForPluralType(embeddedType), updatedRows);
                    LastUpdatePredicate predicate = new LastUpdatePredicate(clazz, oids);
                    objectsToSave = CollectionUtility.filter(objectsToSave, predicate);
                    for(SyncObject syncObject : objectsToSave){
                        syncObject.setUpdatedBy("S");
                        // This is the value computed when this sync built its URL, because
                        // getUserAggregateSyncUrl resets the static first.
                        syncObject.setLastSync(lastDownSync);
                        // Objects without an update time take their creation time, so the object
                        // still has an updated_at after saving.
                        if(syncObject.getUpdatedAt() == null){
                            syncObject.setUpdatedAt(syncObject.getCreatedAt());
                        }
                    }
                    // A table is marked only when something survived the filter, so unchanged
                    // types cause no URI notifications.
                    if ( !objectsToSave.isEmpty() ) {
                        addTableChanged(clazz);
                    }
                }
            }
        }
        return objectsToSave;
    }

    /**
     * Returns true only when every row counts as a duplicate. A schedule row counts when a local
     * item for the same activity_oid has the same oid and sameAs is true. Any other row counts
     * when its deserialized object reports no change through hasChanged. Rows that fail to parse,
     * or that have a null activity_oid, are not counted, so they make the result false.
     */
    private boolean findOrRemoveDuplicates(String embeddedTypePluralized, JSONArray updatedRows, Class clazz) {
        boolean hasDuplicates = false;
        if(updatedRows == null){
            return hasDuplicates;
        }
        int containsDuplicates = 0;
        for(int i=0; i<updatedRows.length(); i++){
            try{
                if(embeddedTypePluralized.equals("schedule_items")){
                    String embeddedType = singularNameForPluralType(embeddedTypePluralized);
                    final JSONObject jsonObject = updatedRows.getJSONObject(i);
                    // The session is read from row.schedule_item.activity_oid; a JSON null skips
                    // the row.
                    Object sessionId = jsonObject.getJSONObject(embeddedType).get("activity_oid");
                    if(!JSONObject.NULL.equals(sessionId)){
                        MyScheduleHandler myScheduleHandler = new MyScheduleHandler();
                        ScheduleItem foundScheduleItem = myScheduleHandler.findScheduleItemBySessionOid((String)sessionId);
                        if(foundScheduleItem != null){
                            ScheduleItem itemToSave = AggregateDeserializer.fromJSON(ScheduleItem.class, updatedRows.getJSONObject(i));
                            if(itemToSave != null){
                                String oid = itemToSave.getOid();
                                if(!foundScheduleItem.getOid().equals(oid)){
                                    // The same session now has a different oid on the server, so
                                    // the local item is taken off the schedule. The row is not
                                    // counted, which forces the server copy on to filtering.
                                    MyScheduleHandler.removeFromSchedule(foundScheduleItem, false);
                                }
                                else{
                                    if(foundScheduleItem.sameAs(itemToSave)){
                                        containsDuplicates++;
                                    }

                                }
                            }
                        }
                    }
                }
                else{
                    SyncObject syncObject = (SyncObject) AggregateDeserializer.fromJSON(clazz, updatedRows.getJSONObject(i));
                    if (!syncObject.hasChanged()) {
                        containsDuplicates++;
                    }
                }

            }
            catch (JSONException e){
                CCLogger.error(TAG, "findOrRemoveDuplicates: failed to parse oid for index=" + i + " rows=" + updatedRows);
            }
        }

        // Example: 4 rows with 4 counted returns true; with 3 counted it returns false.
        if(containsDuplicates == updatedRows.length()){
            hasDuplicates = true;
        }
        return hasDuplicates;
    }

    Set<SyncObject> syncModelType(Class<? extends SyncObject> clazz, JSONArray updatedRows) {
        // Rows that fail to parse are logged and left out, so the set can be smaller than the
        // array.
        Set<SyncObject> userObjects = new HashSet<SyncObject>();
        for (int i = 0; i < updatedRows.length(); ++i) {
            try {
                SyncObject userObject = AggregateDeserializer.fromJSON(clazz, updatedRows.getJSONObject(i));
                userObjects.add(userObject);
            } catch (JSONException ex) {
                CCLogger.error(TAG,"syncModelType","failed to get JSONObject", ex);
            }
        }

        return userObjects;
    }

    HashSet<Class> getChangedTableClasses() {
        // Created lazily; callers rely on a non-null set.
        if ( changedTableClasses == null ) {
            changedTableClasses = new HashSet<Class>();
        }
        return changedTableClasses;
    }

    void resetChangedTableClasses() {
        getChangedTableClasses().clear();
    }

    private List<String> oidsForResultSet(String embeddedType, JSONArray resultRows) {
        // Reads row[embeddedType].oid. Failed rows are logged and skipped, so list positions need
        // not match row indexes.
        List<String> toReturn = new ArrayList<String>(resultRows.length());
        for (int i=0; i<resultRows.length(); i++){
            try{
                final JSONObject jsonResult = resultRows.getJSONObject(i);
                final JSONObject jsonObject = jsonResult.getJSONObject(embeddedType);
                Object oid = jsonObject.get("oid");
                toReturn.add((String)oid);
            }
            catch (JSONException e){
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index=" + i + " rows=" + resultRows);
            }
        }

        return toReturn;
    }

    private boolean commitToDatabase(final Collection<SyncObject> objectsToSave,
                                     final Collection<SyncObject> objectsToDelete) {

        // The first save that throws returns false from the transaction body, which skips the
        // remaining saves and every delete. Deletes follow saves, each through
        // deleteLocalItem(false) on a DeletedItem.
        boolean saveSuccess = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                boolean success = false;
                if (objectsToSave != null && !objectsToSave.isEmpty()) {
                    for (SyncObject syncObject : objectsToSave) {
                        try {
                            syncObject.save();
                        } catch (Exception ex) {
                            CCLogger.error(TAG, "run", "failed in commitToDatabase.  syncObject=" + syncObject, ex);
                            return success;
                        }
                        db.yieldIfContendedSafely();
                    }
                }
                if ( objectsToDelete != null && !objectsToDelete.isEmpty() ) {
                    DeletedItem delete;
                    for ( SyncObject downsyncObject : objectsToDelete ) {

                        // objectsToDelete only ever holds objects deserialized from the
                        // "deleted_items" rows.
                        delete = (DeletedItem)downsyncObject;
                        delete.deleteLocalItem(false);
                        db.yieldIfContendedSafely();
                    }
                    success = true;
                } else {
                    success = true;
                }
                return success;
            }

        });
        // Notification runs whether or not the transaction reported success, as long as an event
        // is still selected.
        final Event event = Event.getSelectedEvent();
        if ( event != null ) {
            notifyUriForTablesChanged(event);
        }
        return saveSuccess;
    }

    /**
     * Only the ScheduleItem and ScheduleItemInvitee classes map to entity URIs here. The
     * my-schedule list URI is notified once if either of them changed.
     */
    private void notifyUriForTablesChanged(Event event) {
        if ( getChangedTableClasses() != null && !getChangedTableClasses().isEmpty() ) {
            Uri uri = null;
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            for ( Class aClass : getChangedTableClasses() ) {

                if ( aClass.equals(ScheduleItem.class) ) {
                    uri = EventContentProvider.buildEntityUri(event, "schedule-items").build();
                } else if (aClass.equals(ScheduleItemInvitee.class)) {
                    uri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
                    }
                if ( uri != null ) {
                    resolver.notifyChange(uri, null);
                }
            }
            // Checked after the loop, so the list URI is notified a single time even when both
            // classes changed.
            if ( getChangedTableClasses().contains(ScheduleItem.class) || getChangedTableClasses().contains(ScheduleItemInvitee.class) ) {
                uri = EventContentProvider.buildListUri(event, "my-schedule").build();
                resolver.notifyChange(uri, null);
            }

        }
    }
}

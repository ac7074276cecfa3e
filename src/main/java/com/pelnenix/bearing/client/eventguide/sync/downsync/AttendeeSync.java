/*
 * Downloads the selected event's attendee directory from the server page by page and writes it
 * into the local database. sync() claims the static isRunning flag, then the handler starts a
 * producer thread that picks the first URL: a stored list of unfinished pages, the saved next_sync
 * URL, or a newly built directory URL. Each response is saved in one transaction and its URL is
 * struck from the stored "attendeeRemainingUrls" list. The first page's "remaining" URLs are
 * fetched either one after another (low memory class) or in parallel, a second apart. stop()
 * clears isRunning, reports completion to the caller's Messenger and queues a poison marker that
 * ends the consumer thread.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeSync implements ISyncTask {
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private static final String TAG = AttendeeSync.class.getSimpleName();
    // allows a processing thread to be shut down
    private final AtomicBoolean interrupt;

    private static AttendeeHandler handler;

    // Only allow a single thread to run.
    final static AtomicBoolean isRunning = new AtomicBoolean();

    /**
     * True when the device's memory class is 64 MB or less; then pages are fetched one at a time
     * and no consumer thread is started. Static and recomputed by each constructor.
     */
    static boolean syncSequentially;

    /**
     * Uses a fresh flag that nothing else holds, so interrupt() on this instance is the only way
     * to set it.
     */
    public AttendeeSync() {
        this(new AtomicBoolean());
    }

    /**
     * @param threadKilled if thread is killed
     */
    public AttendeeSync(AtomicBoolean threadKilled) {
        // The flag is shared with the caller, which can set it to make checkInterrupt() throw
        // before the download begins.
        interrupt = threadKilled;
        // handler is static, so each new AttendeeSync replaces the handler that getStatusCode()
        // and stopAttendeeSync() act on, even while an older sync is still running.
        handler = new AttendeeHandler(this);
        // Example: a memory class of 48 gives true and 128 gives false.
        syncSequentially = getMaxAllowedMemory() <= 64;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger caller) throws InterruptedException {
        // getAndSet makes starting the sync atomic, so only one caller runs it. isRunning is
        // cleared again in stop(), or here when the start is interrupted.
        if (!isRunning.getAndSet(true)) {
            try {
                loadRemoteData(caller);
            } catch (InterruptedException e) {
                isRunning.set(false);
                throw e;
            }
        } else {
            CCLogger.warn(TAG, "sync: ", "attendee sync already running.");
        }
    }

    /**
     * Within this class the flag is checked once, in loadRemoteData, before the first request; the
     * network and consumer threads never read it.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * getMemoryClass returns the per-app heap limit in megabytes, the figure compared against 64
     * in the constructor.
     */
    private int getMaxAllowedMemory() {
        ActivityManager am = (ActivityManager) ApplicationDelegate.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    /**
     * Returns the last HTTP status recorded by the handler's error listener; it is 0 for a new
     * handler until a request fails with a network response.
     */
    public int getStatusCode() {
        return handler.getStatusCode();
    }

    /**
     * Goes through stop(), so it also clears isRunning, sends the done message and queues a poison
     * marker.
     */
    public void stopAttendeeSync() {
        handler.stop();
    }

    private void loadRemoteData(Messenger caller) throws InterruptedException {
        // If in screenshot mode, we want to skip syncing.
        if (PreferencesHelper.getIsScreenshotMode()) {
            stopAttendeeSync();
        } // Else, run.
        else {
            // A set interrupt flag throws here; sync() then clears isRunning before rethrowing.
            checkInterrupt();
            // load entire attendee list
            handler.getEntireAttendeeList(caller);
        }
    }

    /**
     * Holds the state of one sync run: the reply Messenger, the failure flag, the last error
     * status and the queue read by the consumer thread. Its methods run on the producer thread, on
     * request listener callbacks, on threads started for remaining URLs and on the consumer
     * thread, so the URL list update and result parsing are synchronized.
     */
    public static class AttendeeHandler {
        private static final String TAG = AttendeeHandler.class.getSimpleName();
        /**
         * Set by each getEntireAttendeeList call and used by stop() to report completion; null
         * when sync() was called without a Messenger.
         */
        private Messenger replyTo;
        /**
         * Written only by the error listener, and only when the error carries a network response.
         */
        int statusCode;
        /**
         * Carries file paths for the consumer thread and the "THIS_IS_POISON" marker that ends it.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        private AttendeeSync attendeeSync;
        /**
         * Reset at the start of each run and set by any failed request; once set,
         * removeProcessedUrlFromRemaining stops updating the stored list and loadNextPage() ends
         * the sync.
         */
        boolean hasFailure;

        public AttendeeHandler() {
        }

        public AttendeeHandler(AttendeeSync attendeeSync) {
            this.attendeeSync = attendeeSync;
        }

        /**
         * Prepares the attendees table, resets the per-run state and hands off to background
         * threads, returning without waiting for any page.
         */
        public void getEntireAttendeeList(Messenger messenger) {
            DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
            helper.alterAttendeesTable();

            replyTo = messenger;
            hasFailure = false;

            // getSinceDate also saves attendeesLastSyncDate when it is missing, so this side
            // effect happens only in debug builds.
            if (DEBUG) {
                String sinceDate = getSinceDate();
                CCLogger.log(TAG, "getEntireAttendeeList", "since " + sinceDate);
                CCLogger.verbose(TAG, "getEntireAttendeeList: ", "performance start " + System.nanoTime());
            }

            setupAttendeesProducerAndConsumer();
        }

        public int getStatusCode() {
            return statusCode;
        }

        private void loadFirstPage(String url) {
            loadNextPage(url, true);
        }

        private void loadNextPage(String url) {
            loadNextPage(url, false);
        }

        /**
         * The producer thread picks and requests the first URL; the consumer thread drains the
         * queue until it sees the poison marker.
         */
        private void setupAttendeesProducerAndConsumer() {
            // Clearing drops the poison marker that an earlier stop() left behind, which would
            // otherwise end the new consumer immediately.
            queue.clear();
            AttendeeHandler.AttendeeJsonObjectProducer producer = new AttendeeHandler.AttendeeJsonObjectProducer();
            Thread producerThread = new Thread(producer);
            producerThread.start();
            // In sequential mode no consumer starts, so poison markers added by stop() stay in the
            // queue until the next run clears it.
            if (!syncSequentially) {
                AttendeeHandler.AttendeeJsonObjectConsumer consumer = new AttendeeHandler.AttendeeJsonObjectConsumer();
                Thread consumerThread = new Thread(consumer);
                consumerThread.start();
            }
        }

        /**
         * Saves the records to the db and removes the url from the remaining urls.
         *
         * @param attendeeListJson the json object to add to the db.
         * @param url              the url that was requested to generate this file.
         */
        final void saveAndUpdateJSON(JSONObject attendeeListJson, final String url) {
            // The count includes saved and deleted attendees; observers of the attendees URI are
            // notified only when it is positive.
            long recordsUpdated = parseAndHandleResult(attendeeListJson);
            if (recordsUpdated > 0) {
                // fire content observer in case of listeners
                ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
                Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
                contentResolver.notifyChange(uri, null);
            }
            // Remove the processed url from the remaining urls.
            if (recordsUpdated != -1) {
                // Runs even when the page changed nothing (count 0), since the URL was still
                // processed and must leave the stored list; a count of -1 skips it.
                removeProcessedUrlFromRemaining(url);
            }
        }

        /**
         * Synchronized so pages arriving on different threads are written one transaction at a
         * time. The result object is filled inside the transaction callback and read after it
         * returns.
         */
        private synchronized long parseAndHandleResult(final JSONObject result) {
            final AttendeeSyncResult attendeeSyncResult = new AttendeeSyncResult();
            // need result available to call saveAttendeeList
            StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    AttendeeHandler.this.saveAttendeeList(result, db, attendeeSyncResult);
                    return true;
                }
            });

            // If the logged-in user's ident was among the attendees saved from this page, one
            // local broadcast is sent after the transaction.
            if (attendeeSyncResult.userAdded) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
            }
            return attendeeSyncResult.size;
        }


        /**
         * loadRemainingUrls is true only for the first page (via loadFirstPage); later pages pass
         * false, so their "remaining" lists are ignored and only the stored list drives progress.
         */
        private void loadNextPage(final String url, final boolean loadRemainingUrls) {
            // stop if we are no longer running.
            if (!isRunning.get()) {
                // A sync stopped elsewhere ends here instead of issuing another request; stop()
                // runs again and sends another done message.
                stop();
            } else if (TextUtils.isEmpty(url)) {
                stop();
            } else {
                // The response listener saves the page and strikes its URL; the error listener
                // marks the run failed, which blocks further stored-list updates, and ends it.
                NetworkQueue.CCJsonObjectRequest jsObjRequest = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                saveAndUpdateJSON(response, url);
                                // Start up more record creators.
                                if (loadRemainingUrls && isRunning.get()) {
                                    // loadRemainingUrls runs on a new thread because in parallel
                                    // mode it sleeps a second between requests, which would
                                    // otherwise hold up the listener's thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadRemainingUrls(response);
                                        }
                                    }).start();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            // Errors with no network response leave statusCode unchanged but still
                            // mark the failure and stop the sync.
                            statusCode = networkResponse.statusCode;
                            CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting " +
                                    "attendee directory from server. message=" + error.getMessage() + " statusCode=" + networkResponse.statusCode);
                        }
                        hasFailure = true;
                        stop();
                    }
                });

                // The access token header is sent only when a user is authenticated; otherwise the
                // request goes out without it.
                if (AuthenticationHelper.isAuthenticated()) {
                    jsObjRequest.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
                }

                final int socketTimeout = 10000; // 10 seconds
                // Volley's DefaultRetryPolicy with one retry and a backoff multiplier of 1.0: the
                // first attempt times out after 10 seconds, and the retry's timeout grows by 10
                // seconds times 1.0, to 20 seconds.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                jsObjRequest.setRetryPolicy(policy);

                NetworkQueue.getInstance().addToRequestQueue(jsObjRequest);
            }
        }

        /**
         * Writes the requested url and the received JSON data to a temporary file.
         *
         * @param url      the url that was requested
         * @param response the JSON data to write to the temporary file
         * @return the path of the temporary file
         */
        final String writeToFile(String url, JSONObject response) {
            // The file name is the selected event oid, a dash and the current time in
            // milliseconds.
            String path = FilesystemUtil.getFullLocalPathFor(Event.getSelectedEventOid() + "-" + System.currentTimeMillis(), false);
            File file = new File(path);
            FileWriter writer;
            try {
                writer = new FileWriter(file);
                // The first line is the URL and the rest the JSON text; the consumer reads back
                // exactly this layout and checks the URL against the selected event.
                writer.write(url);
                writer.write("\n");
                writer.write(response instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) response) : response.toString());
                writer.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onResponse: ", "Failed to write file : status = " + statusCode, e);
            }
            // The path is returned even when writing failed; the failure is only logged.
            return path;
        }

        /**
         * Synchronized so two responses finishing together cannot each read the same stored list
         * and then overwrite each other's removal. With no stored URLs (the first page), the sync
         * goes on with the page's "remaining" URLs, or ends in loadRemainingUrls when it has none.
         */
        protected synchronized void removeProcessedUrlFromRemaining(String url) {
            // Example: stored ["u1","u2","u3"] and url "u2" gives ["u1","u3"], which is saved; in
            // sequential mode "u1" is requested next, and once the list is empty the sync stops.
            String remaining = EventSetting.settingValueForName("attendeeRemainingUrls");
            if (!TextUtils.isEmpty(remaining) && !"[]".equals(remaining)) {
                try {
                    JSONArray remainingArray = JSONArrayInstrumentation.init(remaining);
                    JSONArray newRemainingArray = new JSONArray();
                    // If a request fails while copying, the loop ends early and the partial list
                    // is not saved, so the old stored list, still including this URL, is kept.
                    for (int i = 0; i < remainingArray.length() && !hasFailure; i++) {
                        if (!remainingArray.getString(i).equals(url)) {
                            newRemainingArray.put(remainingArray.getString(i));
                        }
                    }
                    if (!hasFailure) {
                        EventSetting.saveSettingValueForName(newRemainingArray, "attendeeRemainingUrls");

                        // In parallel mode the remaining URLs were already requested by
                        // loadRemainingUrls, so nothing is requested here; the response that
                        // empties the list ends the sync.
                        if (newRemainingArray.length() == 0) {
                            stop();
                        } else if (syncSequentially) {
                            // At this point, we've saved the updated remaining URLs to local db
                            // so we don't need to worry about removing processed urls/overwriting
                            // the remaining_urls entry
                            loadNextPage(newRemainingArray.getString(0));
                        }
                    }

                } catch (JSONException e) {
                    // A stored list that is not valid JSON ends the sync.
                    stop();
                }
            }
        }

        /**
         * Callers pass only non-empty arrays. Sequential mode requests just the first URL and
         * relies on each response to request the next; parallel mode requests them in order, one
         * per second, while the sync is still running.
         */
        private void loadRemainingUrls(JSONArray urls) {
            try {
                if (syncSequentially) {
                    loadNextPage(urls.getString(0));
                } else {
                    for (int i = 0; i < urls.length() && isRunning.get(); i++) {
                        loadNextPage(urls.getString(i));
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // Restores the thread's interrupt flag and stops issuing requests;
                            // those already queued still complete.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // ignored
            }
        }

        /**
         * Reached only for the first page. The "remaining" list is saved before any request so
         * each response can remove its own URL and an interrupted run can resume from what is
         * left. A first page without it is the whole directory, and the sync stops.
         */
        private void loadRemainingUrls(JSONObject result) {
            JSONArray remainingUrls = result.optJSONArray("remaining");
            if (remainingUrls != null && remainingUrls.length() > 0) {
                EventSetting.saveSettingValueForName(remainingUrls, "attendeeRemainingUrls");
                loadRemainingUrls(remainingUrls);
            } else {
                stop();
            }
        }

        /**
         * Runs on the producer thread. Resumption comes first: an unfinished stored list is
         * continued without refetching the first page; otherwise the saved next_sync URL, or a
         * newly built directory URL, is loaded as the first page.
         */
        private void loadNextPage() {
            if (hasFailure) {
                CCLogger.warn(TAG, "loadNextPage: ", "called to load next page but we are in a failure state.");
                stop();
            } else {
                String remaining = EventSetting.settingValueForName("attendeeRemainingUrls");
                if (!TextUtils.isEmpty(remaining)) {
                    try {
                        JSONArray remainingArray = JSONArrayInstrumentation.init(remaining);
                        // An empty stored array such as "[]" falls through to the first-page path;
                        // a parse error is logged and falls through as well.
                        if (remainingArray.length() > 0) {
                            loadRemainingUrls(remainingArray);
                            return;
                        }
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "loadNextPage", "error creating JSONArray. message=" + e.getMessage());
                    }
                }

                // attendeeNextSync holds the "next_sync" value of an earlier response, saved in
                // saveAttendeeList.
                String attendeeNextSync = EventSetting.settingValueForName("attendeeNextSync");
                CompassUriBuilder uri;
                if (TextUtils.isEmpty(attendeeNextSync)) {
                    uri = getAttendeeListUrl();
                    // An uninitialized builder has no usable URL, so the sync stops without any
                    // request.
                    if (uri.isInitialized()) {
                        attendeeNextSync = uri.toString();
                    } else {
                        stop();
                        return;
                    }
                }
                loadFirstPage(attendeeNextSync);
            }
        }

        /**
         * Called from many paths, possibly more than once per run; each call clears isRunning,
         * sends the done message and adds a poison marker.
         */
        final void stop() {
            // Clearing isRunning first makes later loadNextPage calls and the parallel request
            // loop stop.
            isRunning.set(false);
            SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
            queue.add("THIS_IS_POISON");
        }

        /**
         * The secret query parameter is added only when the selected event is found locally and
         * has a non-empty secret.
         */
        protected CompassUriBuilder getAttendeeListUrl() {
            CompassUriBuilder attendeeUri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);

            String eventOid = Event.getSelectedEventOid();
            Event event = (Event) SyncObject.findFirstByOid(Event.class, eventOid);
            if (event != null && !TextUtils.isEmpty(event.getEventSecret())) {
                attendeeUri.appendQueryParameter("secret", event.getEventSecret());
            }
            return attendeeUri;
        }

        /**
         * Example: with no stored date and no attendee rows, the formatted maximum date is empty,
         * that empty value is saved, and the epoch date (new Date(0)) formatted for the URL is
         * returned instead.
         */
        String getSinceDate() {
            /*
             * Use the stored attendeesLastSyncDate if present.
             */
            String syncDate = EventSetting.settingValueForName("attendeesLastSyncDate");
            String since = syncDate;
            if (TextUtils.isEmpty(since)) {
                /*
                 * Set the updates to be the maximum attendee updated date.
                 */
                since = DateUtility.formatDatetimeForRESTURL(Attendee.getMaxDate(Attendee.class, "updated_at", DateFormatterConstants.UTC_TZ, null));
                // The value is saved before the epoch fallback, so the fallback itself is never
                // stored and is computed again on each call.
                EventSetting.saveSettingValueForName(since, "attendeesLastSyncDate");
                if (TextUtils.isEmpty(since)) {
                    since = DateUtility.formatDatetimeForRESTURL(new Date(0L));
                }
            }
            return since;
        }

        /*************** Save the attendees of a page to the db *****************/
        protected void saveAttendeeList(JSONObject response, SQLiteDatabaseHolder db, AttendeeSyncResult attendeeSyncResult) {
            // Runs inside the transaction opened by parseAndHandleResult. Settings from the page
            // are stored first, then attendees are saved or deleted, with their count written into
            // attendeeSyncResult.
            if (response != null) {
                String nextSync = null;
                // isNull guards against a JSON null, which optString would turn into the text
                // "null".
                if (!response.isNull("next_sync")) {
                    nextSync = response.optString("next_sync");
                }

                if (!TextUtils.isEmpty(nextSync)) {
                    EventSetting.saveSettingValueForName(nextSync, "attendeeNextSync");
                }

                String currentViewMode = EventSetting.settingValueForName("attendee_list_display_mode");
                String viewMode = response.optString("search_view");
                // The stored mode is left alone only when it is "temp_browse" and the page says
                // "search_only"; in every other case the page's mode replaces it, and a missing
                // mode deletes it. Example: stored "temp_browse" with page "browse" saves
                // "browse".
                if (!"temp_browse".equals(currentViewMode) || !"search_only".equals(viewMode)) {
                    if (TextUtils.isEmpty(viewMode)) {
                        EventSetting.deleteSettingForName("attendee_list_display_mode");
                    } else {
                        EventSetting.saveSettingValueForName(viewMode, "attendee_list_display_mode");
                    }
                }

                JSONArray attendeeJSONArray = response.optJSONArray("attendees");

                if (attendeeJSONArray != null) {
                    // One timestamp is taken per page, so every attendee saved from this page gets
                    // the same updated time.
                    Date updatedDate = new Date();
                    List<String> attendeeOidsToDelete = new ArrayList<>();
                    String currentUserOid = User.getInstance().getIdent();

                    // Reset only when the page has an attendees array; otherwise size stays 0 and
                    // the URL still counts as processed.
                    attendeeSyncResult.size = 0;
                    attendeeSyncResult.userAdded = false;

                    // The ContentValues and Attendee are reused for every entry; parseAttendee
                    // receives the previous object and its return value is kept for the next
                    // entry.
                    ContentValues values = new ContentValues();
                    Attendee attendee = new Attendee();

                    JSONObject attendeeJSON;
                    String attendeeOid;
                    boolean isAttendeeRemoved;

                    // Entries are walked from last to first. Removed entries are only collected
                    // here and deleted in one call after the loop.
                    for (int i = attendeeJSONArray.length() - 1; i >= 0; i--) {
                        try {
                            attendeeJSON = attendeeJSONArray.getJSONObject(i);
                            attendeeOid = attendeeJSON.optString("oid");
                            isAttendeeRemoved = attendeeJSON.optBoolean("removed");
                            if (isAttendeeRemoved) {
                                attendeeOidsToDelete.add(attendeeOid);
                            } else {
                                values.clear();
                                attendee = Attendee.parseAttendee(attendeeJSON, attendee, values);
                                // Only attendees that parse and pass isMostRecent are saved and
                                // counted.
                                if (attendee != null && attendee.isMostRecent()) {
                                    // Check whether the logged-in user is in the list
                                    if (attendee.getIdent().equals(currentUserOid)) {
                                        attendeeSyncResult.userAdded = true;
                                    }
                                    attendee.saveWithUpdatedAt(updatedDate);
                                    attendeeSyncResult.size++;
                                    // Lets other threads reach the database between saves during a
                                    // long page transaction.
                                    db.yieldIfContendedSafely();
                                }
                            }
                        } catch (JSONException je) {
                            // A malformed entry is logged and skipped; the rest of the page is
                            // still processed.
                            CCLogger.error(TAG, "toAttendeeList", "Error parsing Attendee JSON received from server " + je.getMessage());
                        }
                    }
                    if (attendeeOidsToDelete.size() > 0) {
                        String[] oidsToDelete = new String[attendeeOidsToDelete.size()];
                        oidsToDelete = attendeeOidsToDelete.toArray(oidsToDelete);
                        // Deleted rows are added to the count, so a page that only removes
                        // attendees still notifies observers.
                        attendeeSyncResult.size += Attendee.delete(Attendee.class, oidsToDelete);
                    }
                }
            }
        }

        /**
         * Reads page files named in the queue, parses them and saves them through
         * saveAndUpdateJSON, ending on the poison marker or when no event is selected.
         */
        private class AttendeeJsonObjectConsumer implements Runnable {
            public AttendeeJsonObjectConsumer() {
            }

            @Override
            public void run() {
                try {
                    // Hack so that the producer has enough time to download 1 page of records.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // The loop below still runs after this stop(); it takes the poison marker that
                    // stop() just queued and returns.
                    stop();
                }
                do {
                    try {
                        // take() blocks until an entry arrives; an interrupt while waiting is
                        // logged and the loop waits again.
                        String path = queue.take();
                        if (!TextUtils.isEmpty(path)) {
                            String selectedEventOid = Event.getSelectedEventOid();
                            if (path.equals("THIS_IS_POISON") || TextUtils.isEmpty(selectedEventOid)) {
                                // Any queued paths are discarded, and stop() then queues a fresh
                                // poison marker.
                                queue.clear();
                                stop();
                                return;
                            } else {
                                String dataJSON = null;
                                String url = null;
                                File file = new File(path);
                                try {
                                    if (!TextUtils.isEmpty(selectedEventOid)) {
                                        FileReader fileReader = new FileReader(file);
                                        BufferedReader reader = new BufferedReader(fileReader);
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String line;
                                        url = reader.readLine();
                                        // A file written for another event is not parsed, but it
                                        // is still deleted in the finally block.
                                        if (url.contains(selectedEventOid)) {
                                            while ((line = reader.readLine()) != null) {
                                                stringBuilder.append(line);
                                            }
                                            // Lines are joined without separators and one newline
                                            // is appended; JSON text still parses because its line
                                            // breaks are whitespace between tokens.
                                            stringBuilder.append("\n");
                                            dataJSON = stringBuilder.toString();
                                        }
                                        reader.close();
                                    }
                                } catch (IOException e) {
                                    CCLogger.error(TAG, "AttendeeJsonObjectConsumer", "Failed to read file.", e);
                                } finally {
                                    // The file is deleted whether or not it was read, so each path
                                    // is consumed once.
                                    boolean wasDeleted = file.delete();
                                    if (!wasDeleted) {
                                        CCLogger.warn(TAG, "AttendeeJsonObjectConsumer", "Failed to delete file: path = " + path);
                                    }
                                }

                                if (!TextUtils.isEmpty(dataJSON)) {
                                    try {
                                        JSONObject result = JSONObjectInstrumentation.init(dataJSON);
                                        // The URL from the file's first line lets the page be
                                        // struck from the stored remaining list, just like a
                                        // network response.
                                        saveAndUpdateJSON(result, url);
                                    } catch (JSONException exception) {
                                        CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "JSONException : ", exception);
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException ie) {
                        CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "Thread interrupted.", ie);
                    }
                } while (true);
            }
        }

        /**
         * Runs loadNextPage() on its own thread, so choosing and requesting the first URL, which
         * reads settings, happens off the caller's thread.
         */
        private class AttendeeJsonObjectProducer implements Runnable {
            @Override
            public void run() {
                loadNextPage();
            }
        }

    }

    /**
     * Filled by saveAttendeeList inside the transaction: size is the number of attendees saved
     * plus the number deleted, and userAdded tells whether the logged-in user was among those
     * saved.
     */
    static class AttendeeSyncResult {
        long size;
        boolean userAdded;
    }
}

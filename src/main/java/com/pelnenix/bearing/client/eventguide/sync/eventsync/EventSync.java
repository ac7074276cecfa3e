/*
 * Syncs the currently selected event by queuing one asynchronous GET for its data. sync() picks
 * one of two paths: a full fetch for a normal event, or a timeline-only fetch for a preview event,
 * which loadPreviewEvents() builds. Both paths build a V3 event-fetch URL from the event's oid and
 * add a "since" parameter taken from the last directory sync date. updateEvents() then queues the
 * request: an EventSyncListener handles the response, and a failure only sends the done message.
 * The interrupt flag is passed in by the caller: interrupt() sets it and checkInterrupt() turns it
 * into an InterruptedException.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.os.Messenger;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventSync implements ISyncTask {
    static final String TAG = EventSync.class.getSimpleName();

    /**
     * Shared with the creator of the task; this class only ever sets it to true or reads it, never
     * clears it.
     */
    private final AtomicBoolean interrupt;

    /**
     * Kept so that loadPreviewEvents() and the error listener, which runs later on the network
     * queue's callback, reply to the messenger passed to sync(); it is null when sync() is called
     * without one.
     */
    Messenger replyTo;

    // Fetch only timeline events when loading preview events.
    String TIMEFRAME_VALUE_TIMELINE = "timeline";
    String TIMEFRAME = "timeframe";

    public EventSync(final AtomicBoolean interrupt){
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        this.replyTo = replyTo;

        Event event = Event.getSelectedEvent();

        // With no selected event nothing is fetched and the done message goes out at once.
        if (event == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        } else {
            if (event.isPreview() == false) {


                final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
                builder.appendPath( event.getOid() );
                // A full fetch asks for every timeframe, while the preview path asks only for
                // "timeline".
                builder.appendQueryParameter("timeframe", "all");

                // Both paths send the same "since" value, so the server is asked only for changes
                // after the last directory sync.
                Date lastSyncedDate = Event.getLastEventDirectorySyncDate(false);
                String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
                builder.appendQueryParameter("since", lastSyncDateString);

                final String url = builder.toString();
                // This only queues the request and returns at once; the response arrives later on
                // the listener.
                updateEvents(url);

            } else {
                // INVARIANT: this is a preview event

                // need to build the end point that returns all the timeline events.
                loadPreviewEvents();
            }
            // The check runs after the request is queued, so an interrupt makes sync() throw, but
            // the request already on the queue is not withdrawn.
            checkInterrupt();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Returns false, after sending the done message, when the user may not preview events or no
     * event is selected; true means only that the request was queued, not that it succeeded.
     */
    protected boolean loadPreviewEvents() throws InterruptedException {
        boolean status = true;

        Event event = Event.getSelectedEvent();

        if( !User.getInstance().canPreviewEvents() || event == null ){
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            status = false;
        } else {
            final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            builder.appendPath( event.getOid() );
            // Unlike the full fetch, the preview request carries the access token and a "preview"
            // flag.
            builder.appendAccessToken().appendQueryParameter("preview", "preview");

            Date lastSyncedDate = Event.getLastEventDirectorySyncDate(false);
            String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
            builder.appendQueryParameter("since", lastSyncDateString);

            // show only the timeline events
            builder.appendQueryParameter(TIMEFRAME, TIMEFRAME_VALUE_TIMELINE);

            // Passing true tells EventSyncListener that it is handling preview events.
            updateEvents(builder.toString(), true);
        }

        return status;
    }

    private void updateEvents(final String url) throws InterruptedException {
        updateEvents(url, false);

    }

    private void updateEvents(final String url, boolean loadingPreviewEvents) throws InterruptedException {
        // A success is handed to EventSyncListener along with this task, and any Volley error just
        // reports done to the stored messenger.
        Request<String> request = new NetworkQueue.CCStringRequest(Request.Method.GET, url, new EventSyncListener(loadingPreviewEvents, this),
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);
                   }
        });

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }
}

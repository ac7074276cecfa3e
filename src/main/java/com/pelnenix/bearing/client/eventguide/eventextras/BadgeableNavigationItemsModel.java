/*
 * Listens for two kinds of change: content changes to the event's launch items and group
 * restrictions, and local broadcasts. Content changes and sign-in changes start a background
 * reload. Its result is set on the main thread before the observer is told. An unread-count change
 * only tells the observer, because the badge count is read fresh on each call. Listening starts in
 * the constructor, so release must be called to stop it.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * A side navigation section whose entries can carry a badge: the count of pending notifications
 * (unread messages). It loads again when the event's launch items or group restrictions change,
 * and tells its observer when it did or when the count changed.
 */
abstract class BadgeableNavigationItemsModel extends NavigationItemsModel {

    /** Sent when the count of pending notifications changed. */
    static final String UNREAD_MESSAGES = "com.pelnenix.unreadMessages";
    /** Sent when the user signed in or out, which changes the groups and so the entries. */
    static final String USER_UPDATED = "com.pelnenix.userUpdated";

    private final UriChangeObserver uriChangeObserver;
    private final LocalBroadcastManager broadcastManager;

    /**
     * The handler on the main looper delivers onChange on the main thread, where asyncLoadWithMore
     * can start its AsyncTask.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            asyncLoadWithMore();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (USER_UPDATED.equals(intent.getAction())) {
                asyncLoadWithMore();
            } else {
                // The only other action in the filter is UNREAD_MESSAGES, which just asks for a
                // redraw and leaves the entries as they are.
                uriChangeObserver.onUriChanged();
            }
        }
    };

    BadgeableNavigationItemsModel(Resources resources, Event event, UriChangeObserver uriChangeObserver,
            LocalBroadcastManager broadcastManager) {
        super(resources, event);
        this.uriChangeObserver = uriChangeObserver;
        this.broadcastManager = broadcastManager;
        // Without an event there are no content URIs to watch, so only the broadcasts are heard.
        if (event != null) {
            // The true argument also reports changes to URIs below each entity's URI.
            for (String entity : new String[] {"launch-items", "group-restrictions"}) {
                ApplicationDelegate.getContext().getContentResolver().registerContentObserver(
                        EventContentProvider.buildEntityUri(event, entity).build(), true, contentObserver);
            }
        }
        IntentFilter filter = new IntentFilter(UNREAD_MESSAGES);
        filter.addAction(USER_UPDATED);
        broadcastManager.registerReceiver(receiver, filter);
    }

    /** @return the count a badgeable entry shows: the pending notifications */
    int getBadgeCount() {
        // Read on every call rather than stored, so the redraw after UNREAD_MESSAGES shows the new
        // count.
        return (int) PendingNotificationsCount.getInstance().aggregate();
    }

    @Override
    void asyncLoadWithMore() {
        // loadWithMore runs on a worker thread. The items and the observer are touched only in
        // onPostExecute, on the main thread.
        new AsyncTask<Void, Void, Builder>() {
            @Override
            protected Builder doInBackground(Void... params) {
                return loadWithMore();
            }

            @Override
            protected void onPostExecute(Builder builder) {
                // A null builder from loadWithMore empties the entries.
                setItems(builder);
                uriChangeObserver.onUriChanged();
            }
        }.execute();
    }

    /** Stops watching the data. */
    void release() {
        // Undoes both registrations made in the constructor.
        ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
        broadcastManager.unregisterReceiver(receiver);
    }
}

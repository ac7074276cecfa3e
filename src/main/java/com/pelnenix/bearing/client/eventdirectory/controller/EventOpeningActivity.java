/*
 * Turns a directory tap into an open guide in one pass. The intent carries only the event's oid
 * and display name. onCreate selects the event, starts its sync and notification registration,
 * launches the guide home and finishes at once.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * Opens a downloaded event: selects it, starts its sync and goes to its event guide home. Shows
 * nothing itself.
 */
public class EventOpeningActivity extends Activity {
    private static final String TAG = EventOpeningActivity.class.getSimpleName();
    /**
     * Extra keys shared by buildEventOpeningIntent and onCreate; both sides must use the same
     * strings.
     */
    private static final String EXTRA_OID = "oid";
    private static final String EXTRA_NAME = "name";

    /**
     * @return the intent that opens the downloaded event with that oid and name
     */
    public static Intent buildEventOpeningIntent(Context context, String oid, String name) {
        return new Intent(context, EventOpeningActivity.class).putExtra(EXTRA_OID, oid).putExtra(EXTRA_NAME, name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_NAME));
        // The event must be selected before the two calls below, since the notification
        // registration reads the selected oid back.
        Event.setSelectedEvent(SyncObject.findFirstByOid(Event.class, getIntent().getStringExtra(EXTRA_OID)));
        // the selected event's sync with the hub, and its notifications
        SynchronizationClient.getInstance().startSync(0);
        NotificationSyncHelper.registerForEventNotifications(Event.getSelectedEventOid());
        startActivity(new IntentBuilder().buildEventGuideReturnIntent(this));
        // Finishing right after the launch leaves no blank screen behind the guide on the back
        // stack.
        finish();
    }
}

/*
 * Keeps one map of invitations for the my schedule item screens, from attendee oid to that
 * invitee's JSON. The map is filled from the intent's item by initInviteesList and from other
 * screens through onInvitationsAdded. It is written to the saved state as a single JSON object, so
 * onCreate can rebuild it after a restart. The action bar's home item goes back the same way the
 * back key does.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.view.MenuItem;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the my schedule item screens: an up button, and the people invited to the item, keyed
 * by attendee oid (read from the item in the intent's "schedule_item" extra, if any).
 */
public abstract class MyScheduleBaseController extends GuideActivity implements InvitationListContainer {

    private static final String TAG = MyScheduleBaseController.class.getSimpleName();

    /**
     * Callers of getInvitations get this map itself. A later put with an oid already present
     * replaces the earlier entry.
     */
    private final Map<String, JSONObject> invitations = new HashMap<String, JSONObject>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restored screen has this key. Its value is the object onSaveInstanceState wrote,
        // with one member per oid whose value is that invitee's object.
        if (savedInstanceState != null && savedInstanceState.getString("invitations") != null) {
            try {
                JSONObject saved = new JSONObject(savedInstanceState.getString("invitations"));
                for (Iterator<String> oids = saved.keys(); oids.hasNext(); ) {
                    String oid = oids.next();
                    invitations.put(oid, saved.getJSONObject(oid));
                }
            } catch (JSONException e) {
                // written by onSaveInstanceState, so always JSON
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // new JSONObject(Map) turns the whole map into one object, such as
        // {"a1":{...},"b2":{...}}. onCreate then reads it back member by member.
        outState.putString("invitations", new JSONObject(invitations).toString());
    }

    /** Shows the up button, which goes back. */
    public void showUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Reads the invitees of the intent's item; it queries the database, so call it off the main thread. */
    protected void initInviteesList() {
        ScheduleItem item = getIntent().getParcelableExtra("schedule_item");
        if (item != null) {
            // putAll keeps entries whose oids are not in the item and replaces those that are.
            // Called after a restore, it merges the restored invitations with the item's.
            invitations.putAll(item.getInvitees());
        }
    }

    @Override
    public Map<String, JSONObject> getInvitations() {
        // Returns the live map rather than a copy, so changes made through it are in what
        // onSaveInstanceState writes.
        return invitations;
    }

    @Override
    public void onInvitationsAdded(Map<String, JSONObject> added) {
        invitations.putAll(added);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // True marks the home item as handled; every other item goes to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

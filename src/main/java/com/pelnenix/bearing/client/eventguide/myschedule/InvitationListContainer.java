package com.pelnenix.bearing.client.eventguide.myschedule;

import org.json.JSONObject;

import java.util.Map;

/**
 * A screen that holds the people invited to a my schedule item, keyed by attendee oid.
 */
public interface InvitationListContainer {

    /** @return the invitations so far, keyed by attendee oid */
    Map<String, JSONObject> getInvitations();

    /** Adds the invitations just picked (none when the picking was cancelled). */
    void onInvitationsAdded(Map<String, JSONObject> invitations);
}

/*
 * Reads a channel member's oid out of its JSON entry; the oid is the only thing kept.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import org.json.JSONObject;

/**
 * A member of a messaging channel, as the hub lists it.
 */
public class MessagingUser {

    private final String oid;

    public MessagingUser(JSONObject json) {
        // Null when the entry has no "oid", and MessagingChannel.getOtherOid skips such members.
        this.oid = json.optString("oid", null);
    }

    /**
     * @return the user's oid
     */
    public String getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return "MessagingUser[" + oid + "]";
    }
}

/*
 * Parses one channel's JSON into its oid, its name and its member list, and finds the other member
 * of a two-person conversation. A missing "name" falls back to the oid. The channel name and the
 * oid are both kept, because other code keys some data by one and some by the other.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation channel between users, as the hub answers it: {"oid", "name", "users": [{"oid"}]}.
 * Messages and their stored history are kept under the channel's name.
 */
public class MessagingChannel {

    private final String oid;
    private final String name;
    private final List<MessagingUser> users = new ArrayList<MessagingUser>();

    public MessagingChannel(JSONObject json) {
        this.oid = json.optString("oid", null);
        this.name = json.optString("name", oid);
        JSONArray array = json.optJSONArray("users");
        // A missing "users" array gives an empty member list. Entries that are not objects are
        // skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject user = array.optJSONObject(i);
            if (user != null) {
                users.add(new MessagingUser(user));
            }
        }
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the members of the channel
     */
    public List<MessagingUser> getUsers() {
        // Returns the field itself rather than a copy, so changes a caller makes show up in this
        // channel.
        return users;
    }

    /**
     * @return the oid of the first member that is not the given user, or null if there is none
     */
    public String getOtherOid(String userOid) {
        // Returns the first member whose oid is non-null and differs from the argument. For
        // example, members [A, B] with userOid A give B. Members with a null oid are passed over,
        // and with a null userOid the first non-null oid is returned.
        for (MessagingUser user : users) {
            if (user.getOid() != null && !user.getOid().equals(userOid)) {
                return user.getOid();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "MessagingChannel[" + name + "]";
    }
}

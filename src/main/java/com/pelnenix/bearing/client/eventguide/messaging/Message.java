/*
 * Wraps the JSON of one direct message and reads its fields, using the signed-in user's oid to
 * decide whether it was sent or received and who the other party is. The wrapped object is shared,
 * not copied, so setRead and any caller writing through toJSON change the same JSON the hub
 * returned or the history stored.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A direct message between two users, kept as the JSON the hub stores: channel, text, sender_oid,
 * receiver_oid, send_date (milliseconds), event_oid, and the time_token the hub gives it.
 */
public class Message {

    private static final String TAG = Message.class.getSimpleName();

    /**
     * Whether the user sent or received a message; the values are the list view types.
     */
    public enum Type {
        SENT(0), RECEIVED(1);

        private final int val;

        Type(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    private final JSONObject json;

    /**
     * A new message from the user to an attendee.
     */
    public Message(String channel, String text, String userOid, String attendeeOid, long sendMillis, String eventOid) throws JSONException {
        json = new JSONObject();
        json.put("channel", channel);
        json.put("text", text);
        json.put("sender_oid", userOid);
        json.put("receiver_oid", attendeeOid);
        json.put("send_date", sendMillis);
        json.put("event_oid", eventOid);
    }

    public Message(JSONObject json) {
        // Keeps the caller's object, so later changes on either side show on both.
        this.json = json;
    }

    public JSONObject toJSON() {
        return json;
    }

    public String getChannel() throws JSONException {
        return json.getString("channel");
    }

    public String getText() throws JSONException {
        return json.getString("text");
    }

    /**
     * @return the sender's oid
     */
    public String getSender() throws JSONException {
        return json.getString("sender_oid");
    }

    /**
     * @return the send time in milliseconds
     */
    public long getSendDate() throws JSONException {
        return json.getLong("send_date");
    }

    /**
     * @return the hub's order of the message in its channel, or -1 before the hub has it
     */
    public long getTimeToken() {
        // Messages built by the first constructor carry no token, so they read -1.
        return json.optLong("time_token", -1L);
    }

    /**
     * @return the other party of the message as seen by the given user
     */
    public String getOtherOid(String myOid) throws JSONException {
        String sender = getSender();
        // With myOid "a", a message from "a" to "b" gives "b", and one from "b" to "a" gives "b"
        // as well.
        return sender.equals(myOid) ? json.getString("receiver_oid") : sender;
    }

    public Type getType() {
        // optString keeps a message without a sender from throwing; such a message counts as
        // received.
        return json.optString("sender_oid").equals(User.getInstance().getOid()) ? Type.SENT : Type.RECEIVED;
    }

    /**
     * @return false for a received message the user has not seen yet
     */
    public boolean isRead() {
        // A missing flag reads as read, so only an explicit setRead(false) marks a message unread.
        return json.optBoolean("read", true);
    }

    void setRead(boolean read) {
        try {
            // The flag lives inside the JSON, so it is written along with the message whenever its
            // history is saved.
            json.put("read", read);
        } catch (JSONException e) {
            CCLogger.error(TAG, "setRead", "Unable to mark message", e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

/*
 * Static helpers for the hub's messaging calls: building a channel's messages URL, fetching a
 * channel's history, posting a message and sending the carbon copy of a sent one. Every hub reply
 * goes through jsonOf, which accepts only a status 200 answer whose body is a JSON object, so
 * failures surface as null. It also provides the user's messaging folder and the stream reader
 * MessageHistory uses when decrypting.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The hub's message calls of a channel (GET and POST &lt;channels URL&gt;/&lt;channel&gt;/messages),
 * the carbon copy of a sent message, and the user's messaging folder.
 */
public class Messaging {

    private static final String TAG = Messaging.class.getSimpleName();

    /**
     * Sends a copy of a message the user sent, with both names, to the hub's compliance record.
     *
     * @return whether the hub took it
     */
    public static boolean postDirectMessageCarbonCopy(String senderOid, Message message) throws JSONException {
        // The receiver is the other party as seen from the sender.
        String receiverOid = message.getOtherOid(senderOid);
        // A name is null when the attendee is not on the local attendee list; the send date goes
        // as its millisecond number in text.
        return new MessagingAPI().carbonCopy(message.getText(), senderOid, nameForOid(senderOid), receiverOid,
                nameForOid(receiverOid), String.valueOf(message.getSendDate()));
    }

    /**
     * Asks the hub for the messages of the filter's channel; blocks.
     *
     * @return the history, or null if the request failed
     */
    public static MessageHistory requestHistory(MessageHistoryFilter filter) {
        CompassUriBuilder builder = messagesUrl(filter.getChannelName());
        // The filter adds its own query parameters after the channel path and access token.
        filter.appendParameters(builder);
        JSONObject json = jsonOf(CompassHttpClient.getInstance().synchronousGet(builder.toString()));
        // A reply without a messages array counts as failed, the same as a failed request.
        JSONArray array = (json != null) ? json.optJSONArray("messages") : null;
        if (array == null) {
            CCLogger.error(TAG, "requestHistory", "Failed to get messages of channel = " + filter.getChannelName());
            return null;
        }
        MessageHistory history = new MessageHistory(filter.getChannelName());
        for (int i = 0; i < array.length(); i++) {
            JSONObject message = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped instead of failing the whole history.
            if (message != null) {
                history.addMessage(new Message(message));
            }
        }
        return history;
    }

    /**
     * Posts a message to its channel; blocks.
     *
     * @return the message as the hub stored it, or null if it was not taken
     */
    public static Message send(Message message) throws JSONException {
        // The message's JSON is the request body; the hub's answer becomes a new Message, and the
        // sent one is left as it was.
        JSONObject json = jsonOf(CompassHttpClient.getInstance().synchronousPost(messagesUrl(message.getChannel()).toString(), message.toJSON()));
        return (json != null) ? new Message(json) : null;
    }

    /**
     * @return the folder of the signed-in user's messaging files
     */
    public static File getStorageDirectory() {
        File directory = new File(ApplicationDelegate.getContext().getFilesDir(), "messaging/" + User.getInstance().getOid());
        // Each user oid gets its own folder, so one user's stored conversations are not found
        // under another's.
        directory.mkdirs();
        return directory;
    }

    /**
     * @return the stream's content as UTF-8 text
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Collects raw bytes and decodes only at the end, so a multibyte character split between
        // two 4096-byte reads still decodes whole.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static String nameForOid(String oid) {
        Attendee attendee = SyncObject.findFirstByOid(Attendee.class, oid);
        return (attendee != null) ? attendee.fullNameWithSuffix() : null;
    }

    private static JSONObject jsonOf(CompassHttpResult result) {
        // Both status 200 and a JSON object body are required; any other status or body type gives
        // null.
        if (result != null && result.getStatusCode() == 200 && result.getResult() != null
                && result.getResult().getObject() instanceof JSONObject) {
            return (JSONObject) result.getResult().getObject();
        }
        CCLogger.warn(TAG, "jsonOf", "Request failed, status = " + (result != null ? result.getStatusCode() : "null result"));
        return null;
    }

    private static CompassUriBuilder messagesUrl(String channel) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS);
        builder.appendPath(channel);
        builder.appendPath("messages");
        // The token is appended only when one is stored locally, so otherwise the request goes out
        // without one.
        if (!TextUtils.isEmpty(AuthenticationHelper.getLocalAccessToken())) {
            builder.appendAccessToken();
        }
        return builder;
    }
}

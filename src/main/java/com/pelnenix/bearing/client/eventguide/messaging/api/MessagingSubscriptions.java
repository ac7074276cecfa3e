/*
 * Wraps the hub's subscriptions answer, turns it into channels keyed by oid, and stores it as
 * subscriptions.json in the messaging storage directory. An instance made with JSON reads channels
 * from that JSON, and save writes it to the file. An instance made without JSON reads the file on
 * every readChannels call, and its save does nothing. A fresh answer must therefore be saved
 * before a no-argument instance can see it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.bearing.client.eventguide.messaging.Messaging;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The channels the user takes part in, as the hub answers them ({"channels": [channel, ...]}).
 * The last answer is kept on disk, so the inbox can be shown offline.
 */
public class MessagingSubscriptions {

    private static final String TAG = MessagingSubscriptions.class.getSimpleName();
    private static final String FILE_NAME = "subscriptions.json";

    /**
     * Null for the no-argument constructor, and that null is what sends readChannels to the stored
     * file.
     */
    private JSONObject json;

    /**
     * Subscriptions read from the last stored answer.
     */
    public MessagingSubscriptions() {
    }

    public MessagingSubscriptions(JSONObject json) {
        this.json = json;
    }

    /**
     * @return the channels by oid; those of the stored answer when this was made without one
     */
    public Map<String, MessagingChannel> readChannels() {
        // The map keeps the order of the answer's array. A repeated oid replaces the earlier
        // channel but keeps its first position, and a channel without an oid is put under the null
        // key.
        Map<String, MessagingChannel> channels = new LinkedHashMap<String, MessagingChannel>();
        JSONObject source = (json != null) ? json : readStored();
        JSONArray array = (source != null) ? source.optJSONArray("channels") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject channelJson = array.optJSONObject(i);
            if (channelJson != null) {
                MessagingChannel channel = new MessagingChannel(channelJson);
                channels.put(channel.getOid(), channel);
            }
        }
        return channels;
    }

    /**
     * Stores this answer for later offline reads.
     */
    public void save() {
        // An instance with nothing to write leaves any stored file untouched.
        if (json == null) {
            return;
        }
        // Each save replaces the whole file with the current answer, and the stream is closed by
        // try-with-resources.
        try (OutputStream out = new FileOutputStream(new File(Messaging.getStorageDirectory(), FILE_NAME))) {
            out.write(json.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // Failures are only logged, so callers cannot tell whether the answer was stored.
            CCLogger.error(TAG, "save", "Unable to store subscriptions", e);
        }
    }

    private JSONObject readStored() {
        try (InputStream in = new FileInputStream(new File(Messaging.getStorageDirectory(), FILE_NAME))) {
            return new JSONObject(Messaging.readText(in));
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException | JSONException e) {
            CCLogger.error(TAG, "readStored", "Unable to read stored subscriptions", e);
            return null;
        }
    }
}

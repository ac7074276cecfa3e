/*
 * Holds a channel's messages in the order added and writes or reads them as one encrypted JSON
 * array per channel and other user, in the signed-in user's messaging folder. Each file starts
 * with the random IV of that save, followed by the AES/CBC ciphertext of the array. A 16-byte key
 * is created on first use and kept in the app's private preferences. save and read must agree on
 * that layout. getTruncatedHistory, getStart and getEnd give callers the last message and the
 * token range without copying messages.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The messages of a channel, in the hub's order. The conversation the user has seen is stored
 * encrypted (AES, with a key made once per installation) in one file per channel and other user.
 */
public class MessageHistory {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * A position in a channel: the time token the hub gives each message.
     */
    public static class TimeToken {
        private final long value;

        public TimeToken(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private final String channel;
    /**
     * getMessages returns this list itself, so callers that add or remove through it change this
     * history.
     */
    private final List<Message> messages = new ArrayList<Message>();

    public MessageHistory(String channelName) {
        this.channel = channelName;
    }

    public String getChannel() {
        return channel;
    }

    public Collection<Message> getMessages() {
        return messages;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    /**
     * @return the token of the first message, or null when there is none
     */
    public TimeToken getStart() {
        // The value is -1 when the first message has no time_token yet.
        return messages.isEmpty() ? null : new TimeToken(messages.get(0).getTimeToken());
    }

    /**
     * @return the token of the last message, or null when there is none
     */
    public TimeToken getEnd() {
        return messages.isEmpty() ? null : new TimeToken(messages.get(messages.size() - 1).getTimeToken());
    }

    /**
     * @return a history of this channel holding only its last message
     */
    public MessageHistory getTruncatedHistory() {
        MessageHistory truncated = new MessageHistory(channel);
        if (!messages.isEmpty()) {
            // Shares the Message object rather than copying it.
            truncated.addMessage(messages.get(messages.size() - 1));
        }
        return truncated;
    }

    /**
     * @return the messages as JSON
     */
    public JSONArray getHistory() {
        JSONArray array = new JSONArray();
        for (Message message : messages) {
            array.put(message.toJSON());
        }
        return array;
    }

    /**
     * Replaces the messages with the stored conversation with the other user.
     *
     * @return false if the stored file is not a history
     * @throws java.io.FileNotFoundException if none was stored yet
     */
    public boolean read(String otherOid) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try (InputStream in = new FileInputStream(file(otherOid))) {
            // The IV is one cipher block long, 16 bytes for AES, matching what save writes first.
            byte[] iv = new byte[cipher.getBlockSize()];
            // A read that returns fewer bytes, as with a file shorter than the IV, is treated as
            // not a history.
            if (in.read(iv) != iv.length) {
                return false;
            }
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
            JSONArray array = new JSONArray(Messaging.readText(new CipherInputStream(in, cipher)));
            // Cleared only after the whole array parsed, so a file that fails as JSON leaves the
            // current messages untouched.
            messages.clear();
            for (int i = 0; i < array.length(); i++) {
                messages.add(new Message(array.getJSONObject(i)));
            }
            return true;
        } catch (InvalidAlgorithmParameterException e) {
            // Wrapped so callers only have to handle the declared IO exception.
            throw new IOException(e);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Stores the messages as the conversation with the other user.
     */
    public void save(String otherOid) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Initialized without an IV, the cipher picks a fresh random one, so each save of the same
        // messages gives different bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        try (OutputStream out = new FileOutputStream(file(otherOid))) {
            // Written unencrypted before the ciphertext because read needs it to start decrypting.
            out.write(cipher.getIV());
            // Closing this stream writes the final padded block; without the inner
            // try-with-resources the file would end short and fail to decrypt.
            try (OutputStream encrypted = new CipherOutputStream(out, cipher)) {
                encrypted.write(getHistory().toString().getBytes("UTF-8"));
            }
        }
    }

    private File file(String otherOid) {
        // The channel name and the other user's oid are joined by an underscore, so one channel
        // with a different other user gets a separate file.
        return new File(Messaging.getStorageDirectory(), channel + "_" + otherOid);
    }

    /**
     * @return the installation's history key, made on first use
     */
    private static synchronized SecretKeySpec key() {
        SharedPreferences preferences = ApplicationDelegate.getContext().getSharedPreferences("messaging", Context.MODE_PRIVATE);
        String encoded = preferences.getString("history_key", null);
        if (encoded == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // commit writes synchronously, so the key is on disk before anything is encrypted with
            // it; files saved under one key can be read only with that key.
            preferences.edit().putString("history_key", encoded).commit();
        }
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    @Override
    public String toString() {
        return "MessageHistory[" + channel + ", " + messages.size() + " messages]";
    }
}

/*
 * Looks up one channel by oid in the stored subscriptions, optionally fetching and storing the
 * hub's current answer first. The lazily made singleton holds no state.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;

/**
 * Reads the user's channels from the stored subscriptions.
 */
public class ModelBasedMessagingChannelStorageAdapter {

    private static ModelBasedMessagingChannelStorageAdapter instance;

    /**
     * Synchronized so that concurrent first calls get the same instance.
     */
    public static synchronized ModelBasedMessagingChannelStorageAdapter getInstance() {
        if (instance == null) {
            instance = new ModelBasedMessagingChannelStorageAdapter();
        }
        return instance;
    }

    /**
     * Blocks when refreshing.
     *
     * @param refresh true to store the hub's subscriptions first
     * @return the channel, or null if it is not among the stored subscriptions
     */
    public MessagingChannel readMessagingChannel(String oid, boolean refresh) {
        if (refresh) {
            MessagingSubscriptions subscriptions = new MessagingAPI().getSubscriptions();
            // A failed fetch leaves the stored file as it was, so the lookup answers from the
            // older copy.
            if (subscriptions != null) {
                subscriptions.save();
            }
        }
        // Re-reads the file on each call. The result is null when there is no file or the oid is
        // not in it.
        return new MessagingSubscriptions().readChannels().get(oid);
    }
}

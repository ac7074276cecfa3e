package com.pelnenix.bearing.client.eventguide.messaging.controller;

/**
 * The messaging screens another screen opens, by the nx:// host of each.
 */
public enum NavigationDataEntry {
    /** The conversation with one user (DirectMessageActivity). */
    DST_MESSAGE_RECEPIENT("directMessage");

    private final String host;

    NavigationDataEntry(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}

/*
 * Asks for the messages after a time token by adding a since parameter; -1 means there is no token
 * and adds nothing.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

/**
 * The messages after a time token: those not stored yet.
 */
public class PendingMessagesHistoryFilter extends MessageHistoryFilter {

    private final long endToken;

    /**
     * @param endToken the last token already had; -1 for every message
     */
    public PendingMessagesHistoryFilter(String channelName, long endToken) {
        super(channelName);
        this.endToken = endToken;
    }

    /**
     * @return the last token already had, or -1
     */
    public long getEndToken() {
        return endToken;
    }

    @Override
    public void appendParameters(CompassUriBuilder builder) {
        // For example, 1500 adds since=1500. With -1 the request is the same as a full-history
        // one.
        if (endToken != -1L) {
            builder.appendQueryParameter("since", String.valueOf(endToken));
        }
    }
}

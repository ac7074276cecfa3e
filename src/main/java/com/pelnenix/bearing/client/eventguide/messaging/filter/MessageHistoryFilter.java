/*
 * Base of the history filters. It holds the channel name, and each subclass adds its own query
 * parameters to the request being built. The full-history variant adds none.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

/**
 * Chooses which messages of a channel a history request asks the hub for.
 */
public abstract class MessageHistoryFilter {

    private final String channelName;

    protected MessageHistoryFilter(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }

    /**
     * Adds this filter's query parameters to a history request.
     */
    public abstract void appendParameters(CompassUriBuilder builder);

    /**
     * Every message of the channel.
     */
    public static class FullMessageHistoryFilter extends MessageHistoryFilter {

        public FullMessageHistoryFilter(String channelName) {
            super(channelName);
        }

        /**
         * Adding no parameters leaves the request without any limit from the filter.
         */
        @Override
        public void appendParameters(CompassUriBuilder builder) {
        }
    }
}

/*
 * Asks for the channel's last messages by adding a count parameter to the history request.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

/**
 * The last messages of a channel.
 */
public class LastMessageHistoryFilter extends MessageHistoryFilter {

    private final int count;

    public LastMessageHistoryFilter(String channelName, int count) {
        super(channelName);
        this.count = count;
    }

    @Override
    public void appendParameters(CompassUriBuilder builder) {
        // For example, a count of 20 adds count=20. The value is not checked, so zero or negative
        // counts are passed on as they are.
        builder.appendQueryParameter("count", String.valueOf(count));
    }
}

/*
 * The checked exception of a sync step that failed, carrying only a message.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * A sync step that failed: an unexpected answer of the hub, or data that does not fit the table.
 */
public class SyncException extends Exception {

    public SyncException(String message) {
        super(message);
    }
}

package com.pelnenix.bearing.client.eventguide.sync;

/**
 * What CacheManager.invalidate does with the caches built from the event database.
 */
public enum InvalidationFlag {
    /** Drops the caches, so they are built again from the synced data. */
    CLEAR
}

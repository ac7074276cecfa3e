/*
 * Holds one process-wide instance with two timestamps. The save methods write them when a sync
 * ends, and checks read them back. Both stay null until the matching save has run.
 */
package com.pelnenix.util.testing;

import java.util.Date;

/**
 * Keeps when the last big sync and the last user aggregate sync ended, so checks can tell that
 * they ran.
 */
public class CCSyncTimeStampStore {

    private static final CCSyncTimeStampStore INSTANCE = new CCSyncTimeStampStore();

    /**
     * volatile makes a timestamp written on one thread visible to a reader on another thread
     * without locking.
     */
    private volatile Date bigSyncTimeStamp;
    private volatile Date userAggregateSyncTimeStamp;

    public static CCSyncTimeStampStore getInstance() {
        return INSTANCE;
    }

    /** Notes that a big sync ended now. */
    public void saveBigSyncTimeStamp() {
        bigSyncTimeStamp = new Date();
    }

    /** Notes that a user aggregate sync ended now. */
    public void saveUserAggregateSyncTimeStamp() {
        userAggregateSyncTimeStamp = new Date();
    }

    /** @return when the last big sync ended, or null */
    public Date getBigSyncTimeStamp() {
        return bigSyncTimeStamp;
    }

    /** @return when the last user aggregate sync ended, or null */
    public Date getUserAggregateSyncTimeStamp() {
        return userAggregateSyncTimeStamp;
    }
}

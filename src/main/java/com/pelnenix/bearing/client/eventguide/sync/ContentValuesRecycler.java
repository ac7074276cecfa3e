/*
 * Reuses ContentValues objects through a stack. Both methods lock the same instance, so parser
 * threads can share one pool.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentValues;

import java.util.ArrayDeque;

/**
 * A pool of ContentValues, so that parsing many rows does not make one object per row.
 */
public class ContentValuesRecycler {

    private final ArrayDeque<ContentValues> pool = new ArrayDeque<ContentValues>();

    /** @return an empty ContentValues, reused when one was recycled */
    public synchronized ContentValues obtain() {
        // poll gives null on an empty pool, and then a new object is made.
        ContentValues values = pool.poll();
        return values == null ? new ContentValues() : values;
    }

    /** Gives a ContentValues back to the pool, emptied. */
    public synchronized void recycle(ContentValues values) {
        // Clearing here is what lets obtain hand out a reused object as empty; the caller must not
        // use the values after recycling them.
        values.clear();
        pool.push(values);
    }
}

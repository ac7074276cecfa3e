/*
 * Maps indexes to items, bounded by capacity, and evicts in insertion order. After any put that
 * takes the LinkedHashMap over capacity, it drops its eldest entry. Both get and add lock the
 * queue, so threads can share it.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of items by index holding at most its capacity: adding past it drops the item that was
 * added first.
 */
public class IndexedQueue {

    private final Map<Integer, Object> items;

    public IndexedQueue(final int capacity) {
        items = new LinkedHashMap<Integer, Object>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
                // With capacity 2, adding indexes 0, 1 and 2 drops 0. Re-adding an index that is
                // already held replaces its item but keeps its original place in the order.
                return size() > capacity;
            }
        };
    }

    /** @return the item added at the index, or null when there is none (or it was dropped) */
    public synchronized Object get(int index) {
        return items.get(index);
    }

    /** Keeps the item at the index. */
    public synchronized void add(int index, Object item) {
        items.put(index, item);
    }
}

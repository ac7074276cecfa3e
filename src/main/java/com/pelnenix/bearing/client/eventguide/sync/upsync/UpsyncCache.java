package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.ADataModelCache;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * access to the UpSync queue
 */
public class UpsyncCache extends ADataModelCache<JSONArray> {
    private static final String TAG = UpsyncCache.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; each constructor's restoreQueue refills it from
     * the saved items.
     * Ordered oldest updatedAt first. Items with a null updatedAt would make the comparator throw.
     */
    private static final PriorityQueue<QueuedShareItem> queue = new PriorityQueue<QueuedShareItem>(
            10,
            new QueuedShareComparator());

    protected UpsyncCache() {
        init();
    }

    private void init() {
        restoreQueue();
    }

    @Override
    protected DBContext.DBContextType getDBContext() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected String getCacheKey() {
        return "upSyncCache";
    }

    @Override
    protected JSONArray newCache() {
        return new JSONArray();
    }


    @Override
    protected void save() {
        // The whole queue is rewritten on every change. Iteration order is the heap's order, not
        // sorted, which is fine because restore re-sorts on offer.
        JSONArray array = newCache();
        for (QueuedShareItem item : queue)
        {
            array.put(item.toJSON());
        }
        setCache(array);
        super.save();
    }

    void restoreQueue() {
        JSONArray cache = getCache();
        // The queue is refilled from what was saved, so a new cache does not queue items twice.
        queue.clear();
        for (int i = 0; i < cache.length(); i++)
        {
            try
            {
                // Entries that fail to parse are skipped with a warning and are lost at the next
                // save.
                queue.offer(QueuedShareItem.fromJson(cache.getJSONObject(i)));
            }
            catch (JSONException ignore)
            {
                CCLogger.warn(TAG, "restoreQueue: failed to restore from json");
            }
        }
    }

    /**
     * Retrieves and removes the head of the queue, or return null if it is empty.
     */
    public QueuedShareItem poll() {
        QueuedShareItem toReturn = queue.poll();
        // Persists even when the queue was empty and null is returned.
        save();
        return toReturn;
    }

    public QueuedShareItem peek() {
        return queue.peek();
    }

    public void enqueue(QueuedShareItem item) {
        if (resolveQueueInsertion(item)) {
            queue.offer(item);
        }
        // Saves even when the item was rejected, because resolveQueueInsertion may already have
        // removed an older entry.
        save();
    }



    /**
     * Returns whether to insert, and may remove an existing item with the same oid as a side
     * effect. Items with a null oid are never queued. A queued item with a null oid would make
     * equals throw here.
     */
    private static boolean resolveQueueInsertion(QueuedShareItem newItem) {
        boolean result = false;

        // we need to be careful about asynchronous shares comming back in
        if (newItem.getOid() != null) {
            // if this share relates to an object that already has a record in the queue, then
            // we should probably overwrite it
            QueuedShareItem oldItem = null;
            for (QueuedShareItem queuedItem : queue) {
                if (queuedItem.getOid().equals(newItem.getOid())) {
                    oldItem = queuedItem;
                    break;
                }
            }
            if (oldItem != null) {
                // same operation does not need to be repeated
                if (newItem.getMethod().equals(oldItem.getMethod())) {
                    queue.remove(oldItem);
                    // want to send this update to the server
                    result = true;
                    //if delete, then the last write wins
                } else if ( newItem.getMethod().equals(QueuedShareItem.Method.DELETE)) {
                    queue.remove(oldItem);
                    result = true;
                } else if (oldItem.getMethod().equals(QueuedShareItem.Method.POST)) {
                    // if we want to update something that has not yet been POST'd, so we don't bother sending another POST
                } else if (newItem.getMethod().equals(QueuedShareItem.Method.POST)) {
                    queue.remove(oldItem);
                    result = true;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    private static class QueuedShareComparator implements Comparator<QueuedShareItem> {
        @Override
        public int compare(QueuedShareItem mine, QueuedShareItem yours) {
            return mine.getUpdatedAt().compareTo(yours.getUpdatedAt());
        }
    }
}

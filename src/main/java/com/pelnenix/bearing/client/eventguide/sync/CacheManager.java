/*
 * Updates the caches after synced tables change, then moves the sync state back to idle. The chain
 * runs invalidate first, then andThen, then notify. invalidate does the refresh and returns a new
 * instance. andThen returns that same instance, and notify sets the state and tells the observers.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Theme;

/**
 * Brings the caches built from the event database up to date after a sync changed its tables,
 * then tells the sync's observers: {@code CacheManager.invalidate(CLEAR).andThen().notify(obs)}.
 */
public class CacheManager {

    /**
     * Reads the selected event's cached theme again from the synced tables (nothing when no event
     * is selected).
     */
    public static CacheManager invalidate(InvalidationFlag flag) {
        // Nothing is refreshed for a flag other than CLEAR or when no event is selected, but a
        // manager is still returned so the chain can reach notify.
        if (flag == InvalidationFlag.CLEAR && Event.getSelectedEvent() != null) {
            Theme.refreshCachedThemeJson();
        }
        return new CacheManager();
    }

    /**
     * @return this, for the step after the invalidation
     */
    public CacheManager andThen() {
        return this;
    }

    /**
     * Tells the observers that the changes are taken in: the sync state goes back to 0.
     */
    public void notify(SyncObservable observable) {
        // The state must be set before notifyObservers, so observers read 0 when they are called.
        observable.setSyncState(0);
        observable.notifyObservers();
    }
}

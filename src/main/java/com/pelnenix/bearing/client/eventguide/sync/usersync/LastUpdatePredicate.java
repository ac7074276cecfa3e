/*
 * Filters downloaded sync rows against the local copies. The constructor reads the update times of
 * the stored rows of one class with the given oids, once. apply then keeps a row only when no
 * stored time is known for its oid, or when the row's own time is strictly later.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.google.common.base.Predicate;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.StringUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the downloaded rows that are newer than the stored rows with their oids (or that are not
 * stored yet), so a newer local change is not overwritten.
 */
public class LastUpdatePredicate implements Predicate<SyncObject> {

    /**
     * Maps each stored oid to its update time. A stored row with no update time has a null entry,
     * and apply treats it like a row that is not stored.
     */
    private final Map<String, Date> storedUpdates = new HashMap<String, Date>();

    /** Reads the stored rows of the class with the oids. */
    public LastUpdatePredicate(Class<? extends SyncObject> clazz, List<String> oids) {
        // With no oids no query is run, so the map stays empty and every non-null object passes.
        if (!oids.isEmpty()) {
            String where = "oid IN (" + StringUtility.questionMarksSeperatedByDelimiter(oids.size(), ",") + ")";
            for (SyncObject stored : SyncObject.findByCriteria(clazz, where, oids.toArray(new String[0]))) {
                storedUpdates.put(stored.getOid(), stored.getUpdatedAt());
            }
        }
    }

    @Override
    public boolean apply(SyncObject object) {
        if (object == null) {
            return false;
        }
        Date stored = storedUpdates.get(object.getOid());
        // A row that was never updated is compared by its creation time; a row with neither time
        // is kept.
        Date updated = object.getUpdatedAt() != null ? object.getUpdatedAt() : object.getCreatedAt();
        // The comparison is strict: stored 10:00 and downloaded 10:05 is kept, but 10:00 against
        // 10:00 is dropped.
        return stored == null || updated == null || updated.after(stored);
    }
}

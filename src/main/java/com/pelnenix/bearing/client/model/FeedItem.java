/*
 * Models entries of the event's activity feed in feed_items, with counters and the signed-in
 * user's like and flag state kept as columns. Rows whose feed_filter is NULL or empty belong to
 * the unfiltered feed, and the logout helpers reset the user's like and flag columns only on those
 * rows. ObjectType turns an activity's object type text into an enum and falls back to UNKNOWN.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.socialsharing.FlagIncludesYou;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;

/**
 * An entry of the event's activity feed, a row of feed_items; likes_includes_you and
 * flag_includes_you tell whether the signed-in user liked or flagged it. Rows of the unfiltered
 * feed have no feed_filter.
 */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject implements FlagIncludesYou {

    /**
     * Used alone as a WHERE clause, so the OR needs no parentheses. It matches both NULL and empty
     * filters.
     */
    private static final String UNFILTERED = "feed_filter IS NULL OR feed_filter = ''";

    /** The kind of a feed entry's object ("objectType" of the activity). */
    public enum ObjectType {
        NOTE("note"),
        PHOTO("photo"),
        LINK("link"),
        UNKNOWN("");

        private final String name;

        ObjectType(String name) {
            this.name = name;
        }

        /** @return the type of the name, UNKNOWN when none matches */
        public static ObjectType fromName(String name) {
            for (ObjectType type : values()) {
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The two counts are Integers, the two "includes you" columns are Booleans, and the rest,
        // including published, are text.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        for (String column : new String[] {"object_type", "verb", "actor", "object", "content", "image_url", "link",
                "published", "feed_filter"}) {
            toReturn.put(column, String.class);
        }
        toReturn.put("likes_count", Integer.class);
        toReturn.put("likes_includes_you", Boolean.class);
        toReturn.put("comments_count", Integer.class);
        toReturn.put("flag_includes_you", Boolean.class);
        return toReturn;
    }

    /** @return the feed item with the oid, or null */
    public static FeedItem findFirstByOid(String oid) {
        return findFirstByOid(FeedItem.class, oid);
    }

    @Override
    public boolean getFlagIncludesYou() {
        // A null value, meaning unknown, counts as not flagged.
        return Boolean.TRUE.equals(getAsBoolean("flag_includes_you"));
    }

    /** Forgets the signed-in user's likes of the unfiltered feed's entries (at logout). */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        clearInUnfilteredFeeds("likes_includes_you");
    }

    /** Forgets the signed-in user's flags of the unfiltered feed's entries (at logout). */
    public static void clearFlagsIncludesYouInUnfilteredFeeds() {
        clearInUnfilteredFeeds("flag_includes_you");
    }

    /**
     * Writes false, not NULL, into the column of every unfiltered row in the event database. Rows
     * with a feed_filter keep their value.
     */
    private static void clearInUnfilteredFeeds(String column) {
        ContentValues values = new ContentValues();
        values.put(column, false);
        StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, "feed_items",
                values, UNFILTERED, null);
    }
}

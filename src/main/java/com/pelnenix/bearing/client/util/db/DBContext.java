/*
 * Abstract key for one database. The type says app or event, and only event databases carry an
 * oid. EventDb is the event case: its type is fixed and it holds the oid it was given.
 */
package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

/**
 * Names one database: the app database or the database of one event.
 */
public abstract class DBContext {

    /** @return which kind of database this is */
    public abstract DBContextType getType();

    /** @return the event's oid, or null for the app database */
    public abstract String getEventOid();

    /**
     * The database of the event with the given oid.
     */
    public static class EventDb extends DBContext {
        /**
         * Stored as given; a null oid is not rejected here.
         */
        private final String eventOid;

        public EventDb(String eventOid) {
            this.eventOid = eventOid;
        }

        @Override
        public DBContextType getType() {
            return DBContextType.EVENT;
        }

        @Override
        public String getEventOid() {
            return eventOid;
        }
    }
}

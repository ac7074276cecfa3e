package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Work run inside one database transaction by DatabaseQueryHelper.executeInTransaction.
 */
public abstract class DBTransaction {

    /**
     * @param db the database, with the transaction open
     * @return true to commit, false to roll back
     */
    public abstract boolean runWithDb(SQLiteDatabaseHolder db);
}

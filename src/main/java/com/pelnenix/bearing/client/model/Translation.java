package com.pelnenix.bearing.client.model;

/**
 * A translation of the event's texts (a row of translations): the class through which
 * DeletedItem applies the hub's deletions of them.
 */
@DatabaseTable(tableName = "translations")
public class Translation extends SyncObject {
}

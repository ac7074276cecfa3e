package com.pelnenix.bearing.client.model;

/**
 * A banner of the event (a row of banners): the class through which
 * DeletedItem applies the hub's deletions of them.
 */
@DatabaseTable(tableName = "banners")
public class Banner extends SyncObject {
}

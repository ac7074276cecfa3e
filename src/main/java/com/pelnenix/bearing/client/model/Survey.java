package com.pelnenix.bearing.client.model;

/**
 * A survey of the event (a row of surveys): the class through which
 * DeletedItem applies the hub's deletions of them.
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {
}

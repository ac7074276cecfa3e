package com.pelnenix.bearing.client.model;

/**
 * A sponsor, exhibitor or other organisation of the event (a row of organizations): the class through which
 * DeletedItem applies the hub's deletions of them, and the detail screen reads one.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject {
}

package com.pelnenix.bearing.client.model;

/**
 * A session related to another (a row of related_activities): the class through which
 * DeletedItem applies the hub's deletions of them.
 */
@DatabaseTable(tableName = "related_activities")
public class RelatedActivity extends SyncObject {
}

package com.pelnenix.bearing.client.model;

/**
 * A person presenting a session (a row of presenters): the class through which
 * DeletedItem applies the hub's deletions of them.
 */
@DatabaseTable(tableName = "presenters")
public class Presenter extends SyncObject {
}

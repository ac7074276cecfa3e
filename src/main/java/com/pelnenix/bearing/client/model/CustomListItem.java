package com.pelnenix.bearing.client.model;

/**
 * An item of a custom list (a row of custom_list_items): the class through which
 * DeletedItem applies the hub's deletions of them.
 */
@DatabaseTable(tableName = "custom_list_items")
public class CustomListItem extends SyncObject {
}

/*
 * Reads one metadata row pairing a database view's name with the table it shows.
 */
package com.pelnenix.bearing.client.model;

/**
 * Metadata row: a view of the event database and the table it shows.
 */
@DatabaseTable(tableName = "md_views")
public class MdView extends SyncObject {

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getViewName() {
        return getAsString("view_name");
    }
}

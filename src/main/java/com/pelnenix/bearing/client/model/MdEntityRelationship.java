/*
 * Reads one metadata row naming a child table and its foreign key column;
 * SyncObject.childObjectsForRelationship uses both to find children.
 */
package com.pelnenix.bearing.client.model;

/**
 * Metadata row: a child table whose rows point at a parent row through a foreign key column.
 */
@DatabaseTable(tableName = "md_entity_relationships")
public class MdEntityRelationship extends SyncObject {

    public String getChildEntityName() {
        return getAsString("child_entity_name");
    }

    public String getForeignKeyName() {
        return getAsString("foreign_key_name");
    }
}

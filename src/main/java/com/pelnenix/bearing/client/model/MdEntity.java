/*
 * Reads one metadata row that ties an event database table to its model class base name and to the
 * singular and plural names shown to users.
 */
package com.pelnenix.bearing.client.model;

/**
 * Metadata row: a table of the event database with its model class and display names.
 */
@DatabaseTable(tableName = "md_entities")
public class MdEntity extends SyncObject {

    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    public String getDbTableName() {
        return getAsString("db_table_name");
    }

    public String getSingularDisplayName() {
        return getAsString("singular_display_name");
    }

    public String getPluralDisplayName() {
        return getAsString("plural_display_name");
    }
}

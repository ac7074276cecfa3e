/*
 * Reads one join-table metadata row; SyncObject.relatedObjectsThroughJoinTable builds its subquery
 * from the join table, both key columns and the second table's name.
 */
package com.pelnenix.bearing.client.model;

/**
 * Metadata row: a join table linking the rows of two tables many to many.
 */
@DatabaseTable(tableName = "md_join_tables")
public class MdJoinTable extends SyncObject {

    public String getJoinTableName() {
        return getAsString("join_table_name");
    }

    public String getTableOneKey() {
        return getAsString("table_one_key");
    }

    public String getTableTwoName() {
        return getAsString("table_two_name");
    }

    public String getTableTwoKey() {
        return getAsString("table_two_key");
    }
}

/*
 * Stores rows that tie a group oid to one record of some entity table, and builds the SQL that
 * decides whether such records are visible. A record with no restriction rows is always visible. A
 * record with restriction rows is visible only when at least one of its groups also appears in
 * user_groups. The property map extends the base class's map, and every getter and setter reads or
 * writes the base key-value store under the same column names.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Starts from the inherited map, so the base columns come first and these three follow in
		// insertion order.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("group_oid", String.class);
		toReturn.put("entity_table_name", String.class);
    	toReturn.put("entity_record_oid", String.class);
		return toReturn;
	}	
	
	@Override
	public Set<String> propertyNames() {
		// Rebuilt on every call, so the key set always matches propertyNamesAndTypes.
		return this.propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<?> propertyType(String columnName) {
		return this.propertyNamesAndTypes().get(columnName);
	}
	
	public String getGroupOid() {
		return super.getAsString("group_oid");
	}
	
	public void setGroupOid(String oid) {
		super.put("group_oid", oid);
	}
	
	public String getEntityTableName() {
		return super.getAsString("entity_table_name");
	}
	
	public void setEntityTableName(String name) {
		super.put("entity_table_name", name);
	}
	
	public String getEntityRecordOid() {
		return super.getAsString("entity_record_oid");
	}
	
	public void setEntityRecordOid(String oid) {
		super.put("entity_record_oid", oid);
	}
	
	// Doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeSqlLiteral(String value) {
		// A null value passes through, and String.format then inserts the text "null".
		return (value == null) ? null : value.replace("'", "''");
	}
	
	public static String getRawQueryForEntity(String entityTableName) {
		// The inner query groups restriction rows by record and counts how many of each record's
		// groups match a row in user_groups. The outer LEFT OUTER JOIN keeps unrestricted records
		// (accessible IS NULL) and records with a match (accessible = 1). Example: restricted to
		// groups A and B with only B in user_groups gives COUNT 1, so the record is kept;
		// restricted to A alone, with A absent, gives 0, so it is dropped.
		String query = "SELECT entity.*  FROM %s entity  LEFT OUTER JOIN (" +
						"    SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible" +
							"    FROM group_restrictions gr" +
							"    LEFT JOIN user_groups g ON (gr.group_oid = g.oid)" +
							"    WHERE entity_table_name = '%s'" +
							"    GROUP BY gr.entity_record_oid" +
						"  ) gr ON (entity.oid = gr.entity_record_oid)  WHERE (gr.accessible IS NULL OR gr.accessible = 1);";
		// The first %s is the table identifier in FROM, and the second is the quoted string
		// literal in WHERE.
		query = String.format(query, entityTableName, escapeSqlLiteral(entityTableName));
		return query;
	}
	
	public static boolean isUserAllowedToViewEntity(String entityTableName, String entityOid) {
		// Defaults to allowed, because a record with no restriction rows yields no result row.
		boolean isUserAllowed = true;
		// Filtering on one record oid leaves at most one group, so at most one row holding 1 or 0.
		String query = "SELECT COUNT(ug.oid) > 0 AS accessible " +
									"FROM group_restrictions AS gr " +
									"LEFT OUTER JOIN user_groups AS ug ON (gr.group_oid = ug.oid) " + 
									"WHERE gr.entity_table_name = '%s' " + 
									"AND gr.entity_record_oid = '%s' " + 
									"GROUP BY gr.entity_record_oid;";

		query = String.format(query, escapeSqlLiteral(entityTableName), escapeSqlLiteral(entityOid));
		Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query);
		
		// A null cursor and an empty result both keep the default of allowed.
		if (cursor != null && cursor.getCount() != 0) {
	        cursor.moveToNext();
			// The boolean expression comes back as an integer, which is read here as text and
			// compared with "1".
			isUserAllowed = cursor.getString(0).equals("1");
	        cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return isUserAllowed;
	}
}

/*
 * Join row in the "taggings" table that links one tag, by tag_oid, to a record in any table,
 * identified by its table name and record oid. Tag.getRelatedTagsForEntity filters on
 * entity_table_name and entity_record_oid and collects the tag_oid values to find the tags on one
 * record.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "taggings")
public class Tagging extends SyncObject {

	public Tagging() {
	}

	/**
	 * Appends the three link columns after the parent's columns in insertion order.
	 */
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<? extends Object>> toReturn = (LinkedHashMap<String, Class<? extends Object>>) super.propertyNamesAndTypes();

		toReturn.put("entity_table_name", String.class);
		toReturn.put("entity_record_oid", String.class);
		toReturn.put("tag_oid", String.class);
		
		return toReturn;
	}

	/**
	 * Derived from a column map that is rebuilt on every call, so the names always match
	 * propertyNamesAndTypes.
	 */
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	public Class<? extends Object> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}
	
	/**
	 * Holds the name of the table the tagged record lives in, matched as a plain string in the tag
	 * lookup.
	 */
	public String getEntityTableName() {
        return getAsString("entity_table_name");
    }
    
    public void setEntityTableName(String entityTableName) {
        this.put("entity_table_name", entityTableName);
    }
    
    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }
    
    public void setEntityRecordOid(String entityRecordOid) {
        this.put("entity_record_oid", entityRecordOid);
    }
    
    public String getTagOid() {
        return getAsString("tag_oid");
    }
    
    public void setTagOid(String tagOid) {
        this.put("tag_oid", tagOid);
    }
    
	@Override
	public String toString() {
		StringBuffer returnString = new StringBuffer("Tagging");
		returnString.append(" oid=" + this.getOid());
		returnString.append(" entityTableName=" + this.getEntityTableName());
		returnString.append(" entityRecordOid=" + this.getEntityRecordOid());
		returnString.append(" tagOid=" + this.getTagOid());
		return returnString.toString();
	}

}

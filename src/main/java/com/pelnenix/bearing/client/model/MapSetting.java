/*
 * Represents a map_settings row: one named text value that belongs to the map whose oid is stored
 * in map_oid. Map.settingAsStringForName finds these rows by map oid and name, and its callers
 * parse the text as an integer when needed. The property list extends the base columns, and the
 * getters and setters go through the base key-value store.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "map_settings")
public class MapSetting extends SyncObject {
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// The inherited columns come first, followed by these three in insertion order.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("map_oid", String.class);
		toReturn.put("name", String.class);
		toReturn.put("value", String.class);
		return toReturn;
	}	
	
	@Override
	public Set<String> propertyNames() {
		return this.propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<?> propertyType(String columnName) {
		return this.propertyNamesAndTypes().get(columnName);
	}
	
	
	public String getMapOid() {
		return super.getAsString("map_oid");
	}
	
	public void setMapOid(String mapOid) {
		super.put("map_oid", mapOid);
	}
	
	public String getName() {
		return super.getAsString("name");
	}
	
	public void setName(String name) {
		super.put("name", name);
	}
	
	public String getValue() {
		// Values are always stored as text, and callers do any parsing.
		return super.getAsString("value");
	}
	
	public void setValue(String value) {
		super.put("value", value);
	}
	
	
	public String toString() {
        // Shows oid, map oid, name and value, with null fields written as "null".
        StringBuffer returnString = new StringBuffer();

        returnString.append(" oid=" + this.getOid());
        returnString.append(" mapOid=" + this.getMapOid());
        returnString.append(" name=" + this.getName());
        returnString.append(" value=" + this.getValue());

        return returnString.toString();
	}

}

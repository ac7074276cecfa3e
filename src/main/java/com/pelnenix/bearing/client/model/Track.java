/*
 * Model row for the "tracks" table that keeps name, description, color and sequence number in the
 * SyncObject key-value store. propertyNamesAndTypes declares the column types, and the getters and
 * setters read and write those same keys.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

	public Track() {
	}

	/**
	 * Appends the four track columns after the parent's columns; color and sequence_number are
	 * declared as Integer columns.
	 */
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<? extends Object>> toReturn = (LinkedHashMap<String, Class<? extends Object>>) super.propertyNamesAndTypes();

		toReturn.put("name", String.class);
		toReturn.put("track_description", String.class);
        toReturn.put("color", Integer.class);
        toReturn.put("sequence_number", Integer.class);
		
		return toReturn;
	}
	
	/**
	 * Rebuilds the column map on every call and returns its keys in insertion order.
	 */
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	public Class<? extends Object> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

    public String getName() {
        return getAsString("name");
    }
    
    public void setName(String name) {
        this.put("name", name);
    }
    
    public String getTrackDescription() {
        return getAsString("track_description");
    }
    
    public void setTrackDescription(String trackDescription) {
        this.put("track_description", trackDescription);
    }
    
    /**
     * Reads the color column through the string accessor, and setColor stores whatever string it
     * is given.
     */
    public String getColor() {
        return getAsString("color");
    }
    
    public void setColor(String color) {
        this.put("color", color);
    }
    
    /**
     * Returns a primitive int through getAsIntPrimitive rather than an Integer.
     */
    public int getSequenceNumber() {
        return getAsIntPrimitive("sequence_number");
    }
    
    public void setSequenceNumber(Integer sequenceNumber) {
        this.put("sequence_number", sequenceNumber);
    }
        
	@Override
	public String toString() {
		// Includes only oid, name and sequence number, with no class-name prefix.
		StringBuffer returnString = new StringBuffer();
		returnString.append(" oid=" + this.getOid());
		returnString.append(" name=" + this.getName());
		returnString.append(" sequence=" + this.getSequenceNumber());
		return returnString.toString();
	}

}

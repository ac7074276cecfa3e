package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Used for JSONified objects.
 */
public interface IJSONSerializable {
	/**
	 * Returns a linked hashmap where the names are property names mapped to the property type contained.
	 */
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes();
	
	/**
	 * Keys of propertyNamesAndTypes in its insertion order.
	 */
	public Set<String> propertyNames();
	
	/**
	 * Returns null for a name that isn't a declared property.
	 */
	public Class<?> propertyType(String propertyName);
}

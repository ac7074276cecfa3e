package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.IJSONSerializable;
import com.pelnenix.bearing.client.model.MdEntity;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class contains utility methods for mapping 
 * objects to and from ActiveRecord-layer classes 
 * and other objects
 * 
 */
public class ClassUtility {
	public static final String TAG = ClassUtility.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
	
	/**
	 * Order matters: the first package holding a class of the requested name wins.
	 */
	public static List<String> packageSearchPaths = null;
	static {
		packageSearchPaths = pathsForPackageSearch();
	}

	public static List<String> pathsForPackageSearch() {
		List<String> result = new ArrayList<String>();
		result.add("com.pelnenix.bearing.client.global.controller");
		result.add("com.pelnenix.bearing.client.global.helper");
		result.add("com.pelnenix.bearing.client.global.service");
		result.add("com.pelnenix.bearing.client.account");
        result.add("com.pelnenix.bearing.client.eventdirectory.controller");
        result.add("com.pelnenix.bearing.client.eventdirectory.event");
		result.add("com.pelnenix.bearing.client.eventguide.controller");
		result.add("com.pelnenix.bearing.client.eventguide.myschedule");
        result.add("com.pelnenix.bearing.client.eventguide.gallery");
        result.add("com.pelnenix.bearing.client.eventguide.contacts.export");
        result.add("com.pelnenix.bearing.client.eventguide.myschedule.fragment");
        result.add("com.pelnenix.bearing.client.eventguide.schedule");
        result.add("com.pelnenix.bearing.client.eventguide.detail");
        result.add("com.pelnenix.bearing.client.eventguide.detail.fragment");
        result.add("com.pelnenix.bearing.client.eventguide.survey");
        result.add("com.pelnenix.bearing.client.eventguide.map");
        result.add("com.pelnenix.bearing.client.eventguide.map.list");
        result.add("com.pelnenix.bearing.client.eventguide.messaging.controller");
		result.add("com.pelnenix.bearing.client.model");
		result.add("com.pelnenix.bearing.client.model.sync");
		result.add("com.pelnenix.bearing.client.eventguide.grouprestriction");
		result.add("com.pelnenix.bearing.client.debug.fragment");
		result.add("com.pelnenix.bearing.client.eventguide.search");
		
		return result;
	}
	
	/**
	 * 
	 * Method to map JSON classes to local model classes (legacy for sync code).
	 * Implementation uses package-based search to enable portability across
	 * various client modules.
	 * 
	 * @warning Current implementation explicitly breaks when there's ambiguity in package structure usage
	 * For example, if 2 packages have a sub-class with the same name, but they aren't meant to be related
	 * it will attempt to use the first on the list to return
	 * 
	 * @param relativeClassName
	 * @return 
	 */
	public static Class<? extends SyncObject> classWithRelativeString(String relativeClassName) {
		Class<? extends SyncObject> resultClass = null;
		if(relativeClassName != null) {
			// The remote name "Activity" is mapped to the Session model class.
			if(relativeClassName.equals("Activity")) {
				relativeClassName = Session.class.getSimpleName();
			}
			
			for (String packagePath : packageSearchPaths) {
				String classPath = "";
				// strip a ".class" suffix from the name if present
				if(!relativeClassName.contains(".class")) {
					classPath = packagePath + "." + relativeClassName;
				} else {
					// replaceAll treats ".class" as a regex, so the dot matches any character. The
					// stripped name is written back, so later iterations take the first branch.
					relativeClassName = relativeClassName.replaceAll(".class", "");
					classPath = packagePath + "." + relativeClassName;
				}
                try {
					// Class.forName also initializes the class, so static initializers of the
					// match run here.
					resultClass = (Class<? extends SyncObject>)Class.forName(classPath);
					if (resultClass != null) break;
				} catch (ClassNotFoundException ex) {
					continue;
				}catch (ClassCastException ex){
					CCLogger.error("ClassUtility:classWithRelativeString could not resolve class name = " + relativeClassName + " as a SyncObject subclass");
				}
			}
		}
		
		return resultClass;
	}
	
	public static String classFullNameWithRelativeString(String relativeClassName) {
		String result = null;
		Class<?> c = classWithRelativeString(relativeClassName);
		if (c != null) {
			result = c.getName();
		}
		
		return result;
	}
	
	public static MdEntity metadataFor(String table) {
		// Single quotes are doubled to keep the name inside the SQL literal. For example, O'Hare
		// becomes 'O''Hare'. A null table produces the literal 'null'.
		return SyncObject.findFirstByCriteria(MdEntity.class, "db_table_name = '" + (table != null ? table.replace("'", "''") : null) + "'");
	}
	
	public static String modelClassNameForTableName(String table) {
		
		String result = null;
		MdEntity theEntity = metadataFor(table);
		if (theEntity != null) {
			result = theEntity.getModelClassBaseName();
		}
		
		return result;
	}

	/**
	 * returns setter for column
	 * @param columnName
	 * @param theObject
	 * @return method or null if none found
	 */
	public static Method setterForColumnOnObject(String columnName, Object theObject) {
		Method result = null;
		
		if (theObject != null && columnName != null) {
			@SuppressWarnings("unchecked")
			Class<? extends IJSONSerializable> theClass = (Class<? extends IJSONSerializable>) theObject.getClass();
			Class<?> paramType = EntityMetadata.propertyTypeForClassWithName(theClass, columnName);
			if (paramType != null) {
				String prop = JSONStringUtility.camelizeString(columnName);
				// Builds a bean-style setter name. For example, a column whose camelized form is
				// startTime gives setStartTime. An empty camelized name would throw at charAt(0).
				String preppedName = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
				try {
					// getMethod finds only public methods, including inherited ones, whose single
					// parameter type exactly matches the metadata type.
					result = theClass.getMethod(preppedName, paramType);
				} catch (NoSuchMethodException e) {
					if (DEBUG) {
						CCLogger.error(TAG, "setterForColumnOnObject", String.format("columnName = %s, class = %s, Exception : %s" ,columnName, theClass, e.getLocalizedMessage()), e);
					}
				}
			}
		}
		
		return result;
	}
}

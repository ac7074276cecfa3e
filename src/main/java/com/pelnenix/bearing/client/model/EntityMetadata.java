package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONStringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Static registry of table, class, view and property metadata, built from the MdEntity and MdView
 * records and cached in static maps shared by every caller.
 */
public class EntityMetadata {
    private static final String TAG = EntityMetadata.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MODEL;

    // Caches
    private static final HashMap<Class<? extends IJSONSerializable>, String> tableNamesForClasses = new HashMap<Class<? extends IJSONSerializable>, String>();
    private static final LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>> propertyNamesAndTypesForClasses = new LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>>();

    // Filled lazily by tableViewMappings().
    private static final Hashtable<String, String> tableViewMappings = new Hashtable<String, String>();

    /**
     * Keyed by both model class base name and database table name, so one map answers lookups by
     * either; a class name equal to some table name would overwrite that entry.
     */
    private static final HashMap<String, MdEntity> metadataCache = new HashMap<String, MdEntity>();
    /**
     * Fallback used by tableNameForClassName only when no MdEntity exists for the class name.
     */
    private static final java.util.Map<String, String> classToTableNameMap = new HashMap<String, String>();

    static {
        // initialize the map for class to table names.
        classToTableNameMap.put("Person", "people");
        // Irregular plural, which the trailing "s" rule in tableNameForClassName would get wrong.
        classToTableNameMap.put("Activity", "activities");
    }
    /**
     * Get metadata to describe the given table without caring about
     * whether or not the class exists. This is necessary because
     * not all of the tables have classes associated with them.
     * @param tableName is the table for which we want metadata.
     * @return an object containing the metadata, or null.
     */
    public static MdEntity metadataForTableName(final String tableName) {
        // Returns null until initializeClass has filled the cache or when the name is unknown.
        final MdEntity toReturn = EntityMetadata.metadataCache.get(tableName);
        return toReturn;
    }

    /**
     * Get the name of the model class associated with the given table.
     * This will log an error in the case that the metadata for the given table could not be found.
     * @param tableName is the table's name.
     * @return the relative class name, or null.
     */
    public static String modelClassNameForTableName(final String tableName) {
        return relativeClassForTableName(tableName, true);
    }

    /**
     * Get the name of the model class associated with the given table.
     * @param tableName is the table's name.
     * @param logError to indicate whether or not and error should be logged.
     * @return the relative class name, or null.
     */
    public static String relativeClassForTableName(final String tableName, final boolean logError) {
        final MdEntity theEntity = metadataForTableName(tableName);
        String className = null;
        if (theEntity != null) {
            className = theEntity.getModelClassBaseName();
            // Just make sure that we have some value for the class name.
            if (className == null) {
                // The derived name is used only when an entity exists but has no class base name;
                // an unknown table yields null, not a derived name.
                className = deriveClassNameFromTableName(tableName);
            }
        } else if (logError == true) {
            CCLogger.error("EntityMetadata:relativeClassForTableName failed to get metadata for " + tableName);
        }
        return className;
    }

    public Class<? extends SyncObject> getModelClassForTableName(final String tableName) {
        return modelClassForTableName(tableName);
    }

    public static Class<? extends SyncObject> modelClassForTableName(final String tableName) {
        return modelClassForTableName(tableName, true);
    }

    public static Class<? extends SyncObject> modelClassForTableName(final String tableName, final boolean logError) {
        String className = relativeClassForTableName(tableName, logError);
        // Tables whose model name is "Activity" are loaded as Session instances.
        if (!TextUtils.isEmpty(className) && className.equals("Activity")) {
            // Set it to the Session class.
            className = Session.class.getSimpleName();
        }
        // A null or unresolved name leaves theClass null, so callers must handle a null class.
        Class<?> theClass = ClassUtility.classWithRelativeString(className);
        if(theClass == null) {
            theClass = null;
        }

        return (Class<? extends SyncObject>) theClass;
    }

    /**
     * Turns a plural snake_case table name into a singular CamelCase class name, e.g.
     * "schedule_items" gives "ScheduleItem" and "activities" gives "Activity". Null or empty input
     * returns null.
     */
    public static String deriveClassNameFromTableName(final String tableName) {
        String toReturn = null;
        if (tableName != null && tableName.length() > 0) {
            final StringBuilder buffer = new StringBuilder(tableName);
            // Make sure that the first letter is capitalized
            buffer.setCharAt(0, Character.toUpperCase(buffer.charAt(0)));
            // Iterate through searching for any '_'s
            int bufferLength = buffer.length();
            // Index i is not advanced after a deletion, so the character that moved into slot i is
            // the one upper-cased; a trailing '_' makes setCharAt throw because nothing follows
            // it.
            for (int i = 0; i < bufferLength; i++) {
                if (buffer.charAt(i) == '_') {
                    buffer.deleteCharAt(i);
                    buffer.setCharAt(i, Character.toUpperCase(buffer.charAt(i)));
                    bufferLength--;
                }
            }
            // Handle pluralization endings.
            bufferLength = buffer.length();
            // Names shorter than three characters make getChars throw an index exception.
            final char[] ending = new char[3];
            // store the last three letters as a character Array.
            buffer.getChars(bufferLength - 3, bufferLength, ending, 0);
            final String endingString = new String(ending);
            if ("ies".equals(endingString)) {
                // Replace with 'y'
                buffer.delete(bufferLength - 3, bufferLength);
                // Appends at the end, so "ies" becomes "y".
                buffer.insert(buffer.length(), 'y');
            } else if (buffer.charAt(bufferLength - 1) == 's') {
                // CC Add todo: Handle common patterns (s, es, etc)
                buffer.deleteCharAt(bufferLength - 1);
            }

            toReturn = buffer.toString();
        }
        return toReturn;
    }

    /**
     * Get metadata to describe the given class without caring about
     * whether or not the class exists. This is necessary because
     * not all of the tables have classes associated with them.
     * @param shortClassName is the name of the class for which we want metadata.
     * @return an object containing the metadata, or null.
     */
    public static MdEntity metadataForClassName(final String shortClassName) {
        return EntityMetadata.metadataCache.get(shortClassName);
    }

    public static String tableNameForClassName(final String shortClassName) {
        String tableName = null;
        final MdEntity theEntity = metadataForClassName(shortClassName);
        if (theEntity == null) {
            tableName = EntityMetadata.classToTableNameMap.get(shortClassName);
            if (TextUtils.isEmpty(tableName)) {
                // Guesses a plural view name, e.g. "ScheduleItem" gives "schedule_items" if
                // underscoreString splits CamelCase that way; with no view mapping the guess
                // itself is returned.
                String logicalViewName = JSONStringUtility.underscoreString(shortClassName) + "s";
                // Try looking up the view with the names
                tableName = firstTableNameForViewName(logicalViewName);
            }
        } else {
            tableName = theEntity.getDbTableName();
        }
        return tableName;
    }

    // Static methods.

    protected static synchronized void initializeClass() {
        // Clear out all of the caches.
        propertyNamesAndTypesForClasses.clear();
        // Caches are cleared before reloading, so lookups during a reload can miss.
        tableNamesForClasses.clear();
        metadataCache.clear();
        // Build up the metadata cache.
        final List<MdEntity> allMdEntities = MdEntity.allObjectsOfClass(MdEntity.class);
        if (!allMdEntities.isEmpty()) {
            synchronized (EntityMetadata.class) {
                for (MdEntity metadata : allMdEntities) {
                    // Each entity is stored twice, once under its class base name and once under
                    // its table name.
                    metadataCache.put(metadata.getModelClassBaseName(), metadata);
                    metadataCache.put(metadata.getDbTableName(), metadata);
                }
            }
        }
    }

    /**
     * Takes a JSONSerializible class and return a LinkedHashMap of JSON property names to Class of property.
     *
     * @param theClass The {@link Class} object to be inspected
     * @return A LinkedHashMap with string keys that are JSON property names and values in the form of a {@link Class}.
     */
    public static LinkedHashMap<String, Class<?>> propertyNamesAndTypesForClass(final Class<? extends IJSONSerializable> theClass) {
        // Each class's property map is built once from a fresh instance and then reused; the class
        // needs an accessible no-argument constructor.
        LinkedHashMap<String, Class<?>> toReturn = propertyNamesAndTypesForClasses.get(theClass);

        if (toReturn == null) {
            try {
                IJSONSerializable theObject;
                theObject = theClass.newInstance();
                toReturn = (LinkedHashMap<String, Class<?>>) (LinkedHashMap) theObject.propertyNamesAndTypes();

                if (toReturn != null) {
                    try {
                        propertyNamesAndTypesForClasses.put(theClass, toReturn);
                    } catch (ClassCastException ignore) {
                        // not ideal but safe.
                    }
                }
            } catch (IllegalAccessException e) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the default constructor is not visible", e);
            } catch (InstantiationException e) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the instance can not be created", e);
            }
        }

        // Callers get a copy, so changing the result cannot corrupt the cached map.
        final LinkedHashMap<String, Class<?>> returnCopy = (toReturn == null) ? null : new LinkedHashMap<String, Class<?>>();
        if (returnCopy != null) {
            returnCopy.putAll(toReturn);
        }
        return returnCopy;
    }

    /**
     * Get the type for a give property name.
     * @param theClass The class whose properties are to be inspected.
     * @param columnName The name of the column whose type is needed.
     * @return A class object representing the type for the given column name. Will be null if there is no such defined column.
     */
    public static Class<?> propertyTypeForClassWithName(final Class<? extends IJSONSerializable> theClass, final String columnName) {
        final LinkedHashMap<String, Class<?>> propertyTypesForClass  = propertyNamesAndTypesForClass(theClass);
        return propertyTypesForClass == null ? null : propertyTypesForClass.get(columnName);
    }

    /**
     * Get the name of the database table that backs a {@link SyncObject} subclass, using the {@link DatabaseTable} annotation.
     * @param theClass The class whose table name is needed.
     * @return A table name for the given class.
     */
    public static String tableNameForClass(final Class<? extends SyncObject> theClass) {
        String toReturn = null;

        if (theClass == null) {
            toReturn = null;
        } else {
            toReturn = tableNamesForClasses.get(theClass);

            if (toReturn == null) {
                final DatabaseTable theAnnotation = theClass.getAnnotation(DatabaseTable.class);
                // Throws NullPointerException for a class without a DatabaseTable annotation.
                toReturn = theAnnotation.tableName();

                if (toReturn != null) {
                    tableNamesForClasses.put(theClass, toReturn);
                }
            }
        }
        return toReturn;
    }


     /**
     * Get the base table for the logical view.
     * @param viewOrTableName A view name or table name.
     * @return the base table name.
     */
    public static String baseTableNameFor(final String viewOrTableName) {
        // firstTableNameForViewName already returns the input when no mapping exists, so this
        // fallback is reached only for a null input.
        String baseTable = firstTableNameForViewName(viewOrTableName);
        if (baseTable == null) {
            // Return the same string if the base table name could not be found.
            baseTable = viewOrTableName;
        }
        return baseTable;
    }

    /**
     * Get the singular name of the table name or view for a specific table that the user can see.
     * @param tableName A view name or table name.
     * @return A singular name for a table that the user can see.
     */
    public static String singularDisplayNameForTableName(final String tableName) {
        String toReturn = null;
        if (tableName == null) {
            toReturn = null;
        } else {
            final String baseTableName = baseTableNameFor(tableName);
            final MdEntity theEntity = metadataForTableName(baseTableName);
            if (theEntity != null) {
                toReturn = theEntity.getSingularDisplayName();
            } else {
                // An unknown table gives an empty string rather than null; only a null input gives
                // null.
                toReturn = "";
            }
        }
        return toReturn;
    }

    /**
     * Get the plural name of the table name or view for a specific table that the user can see.
     * @param tableName A view name or table name.
     * @return A plural name for a table that the user can see.
     */
    public static String pluralDisplayNameForTableName(final String tableName) {
        String toReturn = null;
        if (tableName == null) {
            toReturn = null;
        } else {
            final String baseTableName = baseTableNameFor(tableName);
            final MdEntity theEntity = metadataForTableName(baseTableName);
            if (theEntity != null) {
                toReturn = theEntity.getPluralDisplayName();
            } else {
                toReturn = "";
            }
        }
        return toReturn;
    }

    /**
     * Get an array of all {@link MdJoinTable} objects whose table_one_name column matches the tableName parameter.
     *
     * @param tableName       The name of the table for which to search
     * @return An editable array of {@link MdJoinTable} objects
     */
    public static List<MdJoinTable> joinTablesForTable(final String tableName) {
        // LIKE is used, so '%' or '_' in the name match as wildcards.
        return MdJoinTable.findByCriteria(MdJoinTable.class, "table_one_name LIKE ?", new String[]{tableName});
    }

    /**
     * Get a list of entities in the tableName whose attribute, attributeID, equals instanceID.
     * @param tableName Table name.
     * @param attributeID Column name.
     * @param instanceID Instance ID.
     * @param orderBy Order By column name
     * @param entityType The class used to create each entity.
     * @param <T>          The type of SyncObject
     * @return A list of matching entities.
     */
    public static <T extends SyncObject> List<T> relatedEntities(final String tableName, final String attributeID,
                                                                 final String instanceID, final String orderBy, final Class<T> entityType) {
        // attributeID is put directly into the SQL text; only instanceID is bound as a parameter.
        final String where = String.format("%s = ?", attributeID);
        final DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor = null;
        List<T> results;
        try {
            cursor = helper.cursorForQuery(
                    tableName, null, where, new String[]{instanceID}, null, orderBy, null, DBContext.DBContextType.EVENT);
            // A missing cursor or no rows returns an immutable empty list.
            if (cursor == null || cursor.getCount() == 0) {
                results = Collections.<T>emptyList();
            } else {
                results = new ArrayList<T>();

                while(cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);
                    T entityResult = entityType.newInstance();
                    entityResult.setContentValues(contentValues);
                    results.add(entityResult);
                }
            }
        } catch(InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "relatedEntities: ","failed to generate new entity. "+e.getMessage());
            // Any failure to create an entity throws away rows already read and returns an empty
            // list.
            results = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Get an array of all {@link MdEntityRelationship} objects whose parent_entity_name column matches the
     * parentPath parameter.
     *
     * @param parentPath The name of the parent table for which to search
     * @return An editable array of {@link MdEntityRelationship} objects
     */
    @Deprecated
    public static List<MdEntityRelationship> childRelationshipsForTable(final String parentPath) {
        return MdEntityRelationship.findByCriteria(MdEntityRelationship.class, "parent_entity_name LIKE ?",
                new String[]{parentPath});
    }

    /**
     * Fetch the related entities for the input object through its child relationships and join tables.
     *
     * @param rootObject The input object whose relationships need to be found.
     * @return A hashmap with child tables mapped to their respective items.
     */
    public static HashMap<String, List<? extends SyncObject>> fetchRelatedObjects(final SyncObject rootObject) {
        final HashMap<String, List<? extends SyncObject>> toReturn;

        if (rootObject == null) {
            toReturn = null;
        } else {
            toReturn = new HashMap<String, List<? extends SyncObject>>();
            // Throws if the root's class has no DatabaseTable annotation.
            final String parentEntityName = tableNameForClass(rootObject.getClass());
            final List<MdEntityRelationship> relatedTables = childRelationshipsForTable(parentEntityName);

            // try the parent path first
            if (!relatedTables.isEmpty()) {
                for (MdEntityRelationship currentRelationship : relatedTables) {
                    final List<? extends SyncObject> relatedObjects = rootObject.childObjectsForRelationship(currentRelationship);
                    if (relatedObjects != null && relatedObjects.size() > 0) {
                        toReturn.put(currentRelationship.getChildEntityName(), relatedObjects);
                    }
                }
            }
            // find the many-to-many relationship mappings - join tables
            final List<MdJoinTable> relatedJoins = EntityMetadata.joinTablesForTable(parentEntityName);
            if (!relatedJoins.isEmpty()) {
                // Used to remove duplicates within a single join target table; it is cleared after
                // each join table.
                final Set<SyncObject> insertedObjects = new HashSet<SyncObject>();
                for (MdJoinTable currentJoinTable : relatedJoins) {
                    final List<? extends SyncObject> joinedObjects = rootObject.relatedObjectsThroughJoinTable(currentJoinTable);
                    if (joinedObjects != null) {
                        final List<SyncObject> relatedObjects = new ArrayList<SyncObject>();
                        final String joinEntityName = currentJoinTable.getTableTwoName();
                        if (DEBUG) {
                            CCLogger.log(TAG, "fetchRelatedObjects", String.format("Adding related objects for table %s", joinEntityName));
                        }
                        final List<? extends SyncObject> existingObjects = toReturn.get(joinEntityName);
                        if (existingObjects != null) {
                            // Entries already found through a child relationship are kept and
                            // merged ahead of the joined ones.
                            EntityMetadata.addIgnoringDuplicates(relatedObjects, insertedObjects, existingObjects);
                        }
                        EntityMetadata.addIgnoringDuplicates(relatedObjects, insertedObjects, joinedObjects);
                        toReturn.put(joinEntityName, relatedObjects);
                        insertedObjects.clear();
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Add objects to @param relatedObjects ONLY if they aren't in @param insertedObjects, then add those that are to @param insertedObjects.
     *
     * @param relatedObjects  The list to add the non duplicate items to
     * @param insertedObjects The set of already added objects. New objects will be added to this set.
     * @param objectsToAdd    The objects to potentially be added.
     */
    private static void addIgnoringDuplicates(final List<SyncObject> relatedObjects, Set<SyncObject> insertedObjects, List<? extends SyncObject> objectsToAdd) {
        for (SyncObject objectToAdd : objectsToAdd) {
            // Set.add returns false for objects already present, so the first occurrence wins and
            // order is kept.
            if (insertedObjects.add(objectToAdd)) {
                relatedObjects.add(objectToAdd);
            }
        }
    }

    /**
     * Returns a hash table that stores the mapping settings between database table and logical view.
     * @return  a hash table that stores the mapping settings between database table and logical view.
     */
    public static Hashtable<String, String> tableViewMappings() {
        // Filled only once, when empty; an empty MdView table is read again on every call.
        if (EntityMetadata.tableViewMappings.isEmpty()) {
            // Add a copy.
            final Hashtable<String, String> tableViewMappings = new Hashtable<String, String>();
            final List<MdView> viewMappings = SyncObject.allObjectsOfClass(MdView.class);
            for (MdView viewMapping : viewMappings) {
                final String tableName = viewMapping.getEntityTableName();
                final String viewName = viewMapping.getViewName();
                // Keyed by view name, so a view mapped to several tables keeps only the last one
                // read.
                tableViewMappings.put(viewName, tableName);
            }
            EntityMetadata.tableViewMappings.putAll(tableViewMappings);
        }
        Hashtable<String, String> toReturn = new Hashtable<String, String>();
        toReturn.putAll(EntityMetadata.tableViewMappings);
        return toReturn;
    }

    /**
     * Get the first table name for a given view name.
     * @param viewName A logical view name.
     * @return A table name.
     */
    public static String firstTableNameForViewName(final String viewName) {
        String toReturn = null;

        if (viewName == null) {
            toReturn = null;
        } else {
            final Hashtable<?, ?> viewMappings = tableViewMappings();
            String tableName = null;
            if (viewMappings != null) {
                tableName = (String) viewMappings.get(viewName);
            }
            if (tableName == null) {
                // If we can't find the table name for the view
                // we assume that the view name is the table name.
                toReturn = viewName;
            } else {
                // The view name has a table name mapped to it.
                toReturn = tableName;
            }
        }
        return toReturn;
    }


    /**
     * Invalidate all the cached settings.
     *
     */
    public static void invalidateCache() {
        // Clears the view mappings too; they are rebuilt lazily on the next lookup.
        tableViewMappings.clear();
        EntityMetadata.metadataCache.clear();
        initializeClass();
    }
}

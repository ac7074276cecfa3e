package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Sync record naming a row in another table that must be removed locally; the entity type is
 * stored as a table name and the entity oid as the record oid.
 */
@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable {

    // maps the json name to the column name
    private static String[][] jsonToColumnMap =
        {
                { "entity_type" , "entity_table_name"},
                { "entity_oid"  , "entity_record_oid"}
        };

	// Adds the columns of this table to the inherited properties and their types
	public LinkedHashMap<String,Class<? extends Object>> propertyNamesAndTypes(){
	      LinkedHashMap<String,Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
		  toReturn.put("entity_table_name",String.class);
		  toReturn.put("entity_record_oid",String.class);
		  return toReturn;
	}

	  //For all the properties (JSON and others) that we need columns for, provide col names
	public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

	  //Provide the type for each property, used when retrieving for SQLite insertion, etc
	public Class<? extends Object> propertyType(String columnName){
		return propertyNamesAndTypes().get(columnName);
	}

	// Attribute accessors
	public String getEntityTableName() {
		return getAsString("entity_table_name");
	}
	public void setEntityTableName(String entityTableName) {
		this.put("entity_table_name", entityTableName);
	}

	public String getEntityRecordOid() {
		return this.getAsString("entity_record_oid");
	}
	public void setEntityRecordOid(String entityRecordOid) {
		this.put("entity_record_oid", entityRecordOid);
	}

	/*************************************************************************************
     * Deletes the local item with the OID and table this record refers to
	 * *************************************************************************************/
    public void deleteLocalItem(boolean commit)
    {
        if (DEBUG)
        {
            CCLogger.log("deleteLocalItem: " + toString());
        }

        String tableName = this.getEntityTableName();

        // for compass items, we always want to delete using the compass_item class
        if (CompassItem.isCompassEntityType(tableName))
            tableName = "compass_items";

        // Get the class name from the table name
        String className = ClassUtility.modelClassNameForTableName(tableName);

        // Get the class from the class name
        Class<? extends SyncObject> entityClass = ClassUtility.classWithRelativeString(className);

        if (entityClass != null)
        {
            // -- first find the object to delete
            SyncObject objectToDelete = SyncObject.findFirstByOid(entityClass, this.getEntityRecordOid());

            // -- only if an object was found should we try to delete it. Object not found here could be an issue.
            if (objectToDelete != null)
            {
                objectToDelete.delete();

                // clear out related objects if necessary
                if (tableName.equals("activities"))
                {
                    cleanupDependentItemsActivity((Session)objectToDelete);
                }
            }
        }
    }

    /**
     * Removes the reminder and schedule item tied to a deleted session so they are not left
     * pointing at a missing activity.
     */
    protected void cleanupDependentItemsActivity(Session session)
    {
        Reminder reminder = Reminder.reminderForRemindable(session);
        if (reminder != null)
            reminder.delete();

        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(session);
        if (scheduleItem != null)
            scheduleItem.delete();
    }



    public String toString() {
		return "DeletedItem: " + this.getEntityTableName() + " -- " + this.getEntityRecordOid();
	}

    // -- AggregateMappable Methods -- //
    @Override
    public String[][] getMappingFrom(String objectName)
    {
        return jsonToColumnMap;
    }


    /**
     * Sync data carries a class name in entity_type; it is converted to a table name when known
     * and otherwise kept as received.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName)
    {
        // translate the entity's class name into its table name, if known
        String tableName = EntityMetadata.tableNameForClassName(this.getEntityTableName());
        if(tableName != null) this.setEntityTableName(tableName);
    }
}

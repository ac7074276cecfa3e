/*
 * Records, for one table, counts of new, updated and deleted rows, plus URLs for fetching changes
 * and deletions. propertyNamesAndTypes describes the six columns by name and type, and
 * propertyNames and propertyType both read from that map. The values themselves sit in the plain
 * fields below and are reached only through the accessors. totalSyncCount sums the three counts.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

public class SyncRowCount extends SyncObject
{
    String _tableName;
    /**
     * The counts start at 0, so totalSyncCount works before any setter runs.
     */
    Integer _newCount = 0;
    Integer _updatedCount = 0;
    Integer _deletedCount = 0;
    String _changesUrl;
    String _deletionsUrl;

    /**
     * A new map is built on every call and holds no entries from super, so propertyNames and
     * propertyType each rebuild it. Its insertion order is the column order listed here.
     */
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put("table_name", String.class);
        toReturn.put("new_count", Integer.class);
        toReturn.put("updated_count", Integer.class);
        toReturn.put("deleted_count", Integer.class);
        toReturn.put("changes_url", String.class);
        toReturn.put("deletions_url", String.class);

        return toReturn;
    }

    public Set<String> propertyNames()
    {
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String columnName)
    {
        return propertyNamesAndTypes().get(columnName);
    }

    
    public String getTableName()
    {
        return _tableName;
    }
    

    public void setTableName(String tableName)
    {
        _tableName = tableName;
    }
    

    public Integer getNewCount()
    {
        return _newCount;
    }
    

    public void setNewCount(Integer newCount)
    {
        _newCount = newCount;
    }
    

    public Integer getUpdatedCount()
    {
        return _updatedCount;
    }
    

    public void setUpdatedCount(Integer updatedCount)
    {
        _updatedCount = updatedCount;
    }

    
    public Integer getDeletedCount()
    {
        return _deletedCount;
    }

    
    public void setDeletedCount(Integer deletedCount)
    {
        _deletedCount = deletedCount;
    }

    
    public String getChangesUrl()
    {
        return _changesUrl;
    }

    
    public void setChangesUrl(String changesUrl)
    {
        _changesUrl = changesUrl;
    }


    
    public String getDeletionsUrl()
    {
        return _deletionsUrl;
    }

    
    public void setDeletionsUrl(String deletionsUrl)
    {
        _deletionsUrl = deletionsUrl;
    }
    
    public Integer totalSyncCount()
    {
         // Sums the three counts; 2 deleted, 5 new and 3 updated give 10. If a setter was given
         // null, this throws NullPointerException when the Integer is unboxed.
         return _deletedCount + _newCount + _updatedCount;
    }

    
    public String toString()
    {
        StringBuilder returnString = new StringBuilder();
        // Gives a one-line form with each field labeled; null fields print as "null" through
        // StringBuilder.append.
        returnString.append     (" oid=")        .append(this.getOid());
        returnString.append     (" table=")      .append(this.getTableName());
        returnString.append     (" new(")        .append(this.getNewCount()).append(")");

        returnString.append     (" updated (")   .append(this.getUpdatedCount()).append(")");
        returnString.append     (" deleted (")   .append(this.getDeletedCount()).append(")");
        returnString.append     (" deletionsUrl=").append(this.getDeletionsUrl());

        returnString.append     (" changesUrl=") .append(this.getChangesUrl());


        return returnString.toString();
    }

    
}

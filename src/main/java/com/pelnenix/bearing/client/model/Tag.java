/*
 * Model row for the "tags" table that keeps its name and tag_type in the SyncObject key-value
 * store and can be passed through an Android Parcel. Tags are attached to other records through
 * rows in "taggings". getRelatedTagsForEntity reads those rows with a subquery to find every tag
 * linked to one record.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject implements android.os.Parcelable {

    /**
     * Required by Parcelable so Android can rebuild Tag objects, singly or as arrays, from a
     * Parcel.
     */
    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {

        public Tag createFromParcel(final Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(final int size) {
            return new Tag[size];
        }
    };

	public Tag() {
	}

	public Tag(final Parcel in) {
        super(in);
    }

	/**
	 * Adds name and tag_type after the parent's columns; LinkedHashMap keeps that order for
	 * anything that iterates the columns.
	 */
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<? extends Object>> toReturn = (LinkedHashMap<String, Class<? extends Object>>) super.propertyNamesAndTypes();

		toReturn.put("name", String.class);
		toReturn.put("tag_type", String.class);
		
		return toReturn;
	}
	
	/**
	 * Rebuilds the whole column map on every call.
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
    
    public String getTagType() {
        return getAsString("tag_type");
    }
    
    public void setTagType(String tagType) {
        this.put("tag_type", tagType);
    }
    
    /**
     * Returns an immutable empty list without querying when either argument is null or empty.
     */
    public static List<Tag> getRelatedTagsForEntity(String tableName, String oid, String orderBy) {
        List<Tag> list;

		if(TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid)) {
			list = Collections.emptyList();
		} else {
		    Class<Tag> clazz = Tag.class;
		    // values are embedded in quoted SQL literals, so single quotes are doubled
            String criteria = String.format(" %s IN (SELECT %s FROM %s WHERE %s='%s' AND %s='%s')",
                "oid",
                "tag_oid",
                "taggings",
                "entity_table_name",
                tableName.replace("'", "''"),
                "entity_record_oid",
                oid.replace("'", "''"));

		    list = SyncObject.findByCriteria(clazz, criteria,orderBy);
		}

		return list;
    }

	@Override
	public String toString() {
		StringBuffer returnString = new StringBuffer("Tag");
		returnString.append(" oid=" + this.getOid());
		returnString.append(" name=" + this.getName());
		returnString.append(" tagType=" + this.getTagType());
		return returnString.toString();
	}

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }
}

/*
 * Models what the user shared about an event row: check-ins, notes and photos in compass_items.
 * Rows come in through the user aggregate, and appendExtraDeserializedValues fills in a missing
 * share_type from the aggregate's object name. The nested enums give the stored names of share
 * types and statuses. TableNameProvider maps table names that have guide pages to the singular
 * word used in their links. CREATOR rebuilds items from a Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Something the user shared about a row (a check-in, a note, a photo), a row of compass_items;
 * the user aggregate brings them as "checkins", "notes" and "photos".
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements AggregateMappable {

    /** The kind of share, stored by name in share_type. */
    public enum ShareType {
        CHECKIN,
        NOTE,
        PHOTO
    }

    /** The state of the item, stored by name in status. */
    public enum Status {
        /**
         * These names are lower case, so the stored status text must match them exactly, unlike
         * ShareType's upper-case names.
         */
        added,
        updated,
        deleted
    }

    /** Tables whose rows have a page in the online event guide, with the name used in its links. */
    public enum TableNameProvider {
        ACTIVITIES("activities", "activity"),
        PEOPLE("people", "person"),
        ORGANIZATIONS("organizations", "organization"),
        LOCATIONS("locations", "location");

        private final String tableName;
        private final String singularForm;

        TableNameProvider(String tableName, String singularForm) {
            this.tableName = tableName;
            this.singularForm = singularForm;
        }

        /** @return the provider of the table, or null when its rows have no page */
        public static TableNameProvider providerFor(String tableName) {
            for (TableNameProvider provider : values()) {
                if (provider.tableName.equals(tableName)) {
                    return provider;
                }
            }
            return null;
        }

        public String getSingularForm() {
            return singularForm;
        }
    }

    public static final Parcelable.Creator<CompassItem> CREATOR = new Parcelable.Creator<CompassItem>() {
        // Starts from an empty item and lets readFromParcel fill in its values.
        public CompassItem createFromParcel(Parcel in) {
            CompassItem item = new CompassItem();
            item.readFromParcel(in);
            return item;
        }

        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };

    /** @return whether rows of the table (or aggregate type) are compass items */
    public static boolean isCompassEntityType(String tableName) {
        // Accepts the table's own name as well as the three aggregate type names, all matched
        // exactly and case-sensitively.
        return "compass_items".equals(tableName) || "checkins".equals(tableName) || "notes".equals(tableName)
                || "photos".equals(tableName);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // All columns are text except is_public, which is read and written as a Boolean.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        for (String column : new String[] {"entity_table_name", "entity_record_oid", "share_type", "status", "message",
                "asset_url", "asset_path", "asset_thumb_url"}) {
            toReturn.put(column, String.class);
        }
        toReturn.put("is_public", Boolean.class);
        return toReturn;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public String getMessage() {
        return getAsString("message");
    }

    /**
     * Returns an empty mapping for every object name.
     */
    @Override
    public String[][] getMappingFrom(String objectName) {
        return new String[0][];
    }

    /** A row without a share type takes the one its aggregate name tells ("checkin" gives CHECKIN). */
    @Override
    public void appendExtraDeserializedValues(JSONObject json, String objectName) {
        // An explicit share_type from the JSON is kept. Only a missing one is derived: for
        // example, an object name of "note" stores "NOTE", which is ShareType.NOTE's name. A null
        // object name leaves the column empty.
        if (getAsString("share_type") == null && objectName != null) {
            put("share_type", objectName.toUpperCase(Locale.US));
        }
    }
}

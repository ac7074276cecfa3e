/*
 * Maps the attendees table and reads attendee entries from the hub's JSON into it. parseAttendee
 * reuses one ContentValues and one Attendee for each entry, keeps only the table's columns, and
 * turns the visible flag into 't' or 'f'. isMostRecent compares updated_at with the stored row
 * before a write, and delete removes rows of any SyncObject class by oid. AttendeeSortOrder
 * chooses the column order from an event setting and reports when the stored sort_index must be
 * built again.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.StringUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A person on the event's attendee list, a row of the attendees table, downloaded page by page by
 * AttendeeSync; its sort_index orders the list (see AttendeeSortOrder).
 */
@DatabaseTable(tableName = "attendees")
public class Attendee extends ContactablePerson {

    /**
     * The order of the attendee list, named by the event setting "attendeeOrder" ("first_name" or
     * "last_name"; last names first when unset); the sort_index of the rows is built for it.
     */
    public enum AttendeeSortOrder {
        /**
         * Each constant pairs its setting value with the ORDER BY columns it gives.
         */
        FIRST_NAME("first_name", "first_name, last_name"),
        LAST_NAME("last_name", "last_name, first_name");

        private final String settingValue;
        private final String orderBy;

        AttendeeSortOrder(String settingValue, String orderBy) {
            this.settingValue = settingValue;
            this.orderBy = orderBy;
        }

        /** @return the ORDER BY columns of the attendees for this order */
        public String getOrderBy() {
            return orderBy;
        }

        /** @return the order the event asks for now */
        public static AttendeeSortOrder get() {
            // The comparison ignores case, and a missing setting (null) never matches, so it falls
            // back to LAST_NAME.
            return FIRST_NAME.settingValue.equalsIgnoreCase(EventSetting.settingValueForName("attendeeOrder"))
                    ? FIRST_NAME : LAST_NAME;
        }

        /**
         * @return whether the sort_index must be built again: the order changed since it was last
         * built (setting "last_attendee_sort_method"), or attendees came without one
         */
        public static boolean hasChanged() {
            String order = EventSetting.settingValueForName("attendeeOrder");
            String lastOrder = EventSetting.settingValueForName("last_attendee_sort_method");
            // TextUtils.equals treats two nulls as equal, so an event with neither setting needs a
            // rebuild only when some attendee has no sort_index.
            return !TextUtils.equals(order, lastOrder) || getCount(Attendee.class, "sort_index IS NULL") > 0;
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds this table's two columns to the inherited ones; parseAttendee uses the resulting
        // names to filter the JSON.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("visible_on_attendee_list", String.class);
        toReturn.put("sort_index", String.class);
        return toReturn;
    }

    @Override
    public String getSocialDataEntityTableName() {
        return "attendees";
    }

    @Override
    public String getSocialDataEntityOid() {
        return getOid();
    }

    /** @return the attendee's picture, or null when there is none */
    public ILoadable getIcon() {
        String avatarUrl = getAvatarUrl();
        // An empty or missing avatar URL gives null, not a loadable with no URL.
        return TextUtils.isEmpty(avatarUrl) ? null : new ListLoadable(avatarUrl);
    }

    /**
     * Reads an attendee of the hub's attendee page into the given values (cleared by the caller)
     * and the given attendee, which are reused from one entry to the next. Only the table's columns
     * are kept; visible_on_attendee_list is stored as 't' or 'f'.
     * @return the attendee, holding the values
     */
    public static Attendee parseAttendee(JSONObject json, Attendee attendee, ContentValues values) throws JSONException {
        // Values are added to whatever the caller left in the map; stale keys are cleared only if
        // the caller cleared it first.
        values.putAll(jsonToContentValues(json));
        // Drops every JSON key that is not a column, so unknown fields never reach the table.
        values.keySet().retainAll(attendee.propertyNames());
        // Removes pk so the JSON never sets the local primary key.
        values.remove("pk");
        Object visible = values.get("visible_on_attendee_list");
        // A Boolean true or a nonzero number becomes "t", and false or 0 becomes "f"; a string
        // value is left as it is.
        if (visible instanceof Boolean || visible instanceof Number) {
            values.put("visible_on_attendee_list", values.getAsBoolean("visible_on_attendee_list") ? "t" : "f");
        }
        attendee.setContentValues(values);
        return attendee;
    }

    /** @return whether this row is as new as the stored attendee with its oid, or there is none */
    public boolean isMostRecent() {
        // Looked up by oid, so this reads the database once per call.
        Attendee stored = findFirstByOid(Attendee.class, getOid());
        Date updatedAt = getUpdatedAt();
        Date storedUpdatedAt = stored == null ? null : stored.getUpdatedAt();
        // Equal times count as most recent, and a missing time on either side lets the row be
        // written.
        return storedUpdatedAt == null || updatedAt == null || !updatedAt.before(storedUpdatedAt);
    }

    /** @return the number of rows of the class's table deleted, those with the oids */
    public static int delete(Class<? extends SyncObject> clazz, String[] oids) {
        // An empty array returns 0 at once, so no query is run with an empty IN list.
        if (oids.length == 0) {
            return 0;
        }
        // The oids are passed as selection arguments rather than written into the SQL, and the
        // placeholder count comes from oids.length.
        return StorageManager.getInstance().getDatabaseQueryHelper().delete(dbContextType(clazz),
                EntityMetadata.tableNameForClass(clazz),
                "oid IN (" + StringUtility.questionMarksSeperatedByDelimiter(oids.length, ",") + ")", oids);
    }
}

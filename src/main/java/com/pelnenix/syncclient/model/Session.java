/*
 * Collects, through Jackson's any-setter, only the JSON fields named in the activities column
 * list, in the order they arrive. parse then turns them into a ContentValues row, mapping each
 * value by its runtime type.
 */
package com.pelnenix.syncclient.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A session as the hub's sync sends it (the object inside "activity"), read by Jackson; its fields
 * that are columns of the activities table make the row (nested lists such as subsessions are left
 * out).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {

    /**
     * The activities columns; a field whose name is not in this list never reaches the row.
     */
    private static final List<String> COLUMNS = Arrays.asList("oid", "created_at", "updated_at", "updated_by",
            "last_sync", "name", "activity_description", "activity_code", "location_name", "location_oid",
            "start_datetime", "end_datetime", "is_all_day", "track_oid", "parent_activity_oid", "child_sort_order",
            "custom_one", "custom_two", "custom_three", "custom_four", "custom_five", "icon_name", "external_ref");

    /**
     * Keeps the fields in JSON order; a field sent twice keeps its last value.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Session() {
    }

    /** Takes a field of the JSON; those that are no column are dropped. */
    @JsonAnySetter
    public void setField(String name, Object value) {
        // A linear check over the column names, with an exact, case-sensitive match.
        if (COLUMNS.contains(name)) {
            values.put(name, value);
        }
    }

    /** @return the activities row */
    public ContentValues parse() {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // A JSON null is stored as an explicit SQL NULL, not left out.
            if (value == null) {
                contentValues.putNull(entry.getKey());
            } else if (value instanceof Boolean) {
                contentValues.put(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                // Every number is stored as a long, so 1.5 becomes 1.
                contentValues.put(entry.getKey(), ((Number) value).longValue());
            } else {
                // Strings stay as they are; any other object goes in by its toString.
                contentValues.put(entry.getKey(), value.toString());
            }
        }
        return contentValues;
    }
}

package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

/** Wraps optional ContentValues, falling back to defaults when none are set. */
public class ValueStore {
    private ContentValues values = null;

    public void setValues(ContentValues values) {
        this.values = values;
    }

    public String getAsString(String key, String... defaultValue) {
        // Defaults apply only when no values are set; a missing key in a set ContentValues still
        // returns null.
        return values == null ? (defaultValue.length > 0 ? defaultValue[0] : null) : values.getAsString(key);
    }

    public Integer getAsInteger(String key, Integer... defaultValue) {
        // With no values and no default this returns 0, not null.
        return values == null ? (defaultValue.length > 0 ? defaultValue[0] : 0) : values.getAsInteger(key);
    }

    public Boolean getAsBoolean(String key, Boolean... defaultValue) {
        if (values == null) {
            return defaultValue.length > 0 ? defaultValue[0] : false;
        }
        else {
            // Booleans may be stored as "1" / "0", which ContentValues.getAsBoolean(key) does not
            // map to true / false, so check the string form first.
            String value = values.getAsString(key);
            return "1".equals(value) ? Boolean.TRUE : "0".equals(value) ? Boolean.FALSE : values.getAsBoolean(key);
        }
    }

    public ContentValues getValues() {
        return values;
    }
}

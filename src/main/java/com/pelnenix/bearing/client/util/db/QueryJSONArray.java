/*
 * Exposes the rows of a raw query in a given database context as a read-only JSONArray, building
 * each JSONObject from the cursor only when it is asked for. length is fixed at construction to
 * the row count, and each element is read by moving the shared cursor. Callers must call close to
 * release the cursor; after that, optJSONObject returns null while length still reports the
 * original count.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryJSONArray extends JSONArray {
    private static final String TAG = QueryJSONArray.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CURSOR;

    /**
     * Maps array index to cursor position; with the 1:1 fill, index 3 reads row 3, and an unmapped
     * index yields -1.
     */
    private final SparseIntArray mappedIndexes;
    private Cursor cursor;

    public QueryJSONArray(String rawQuery, DBContextType type) {
        mappedIndexes = new SparseIntArray();

        cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(rawQuery, type);

        // A null cursor leaves the map empty, so length is 0 and every optJSONObject returns null.
        if (cursor != null)
            // Set the index 1:1
            for (int i = 0; i < cursor.getCount(); i++) {
                mappedIndexes.put(i, i);
            }
    }

    @Override
    public JSONObject optJSONObject(int index) {
        JSONObject json = null;

        if (cursor != null) {
            int mappedIndex = mappedIndexes.get(index, -1);
            if (mappedIndex != -1) {
                cursor.moveToPosition(mappedIndex);
                ContentValues contentValues = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);

                Set<Map.Entry<String, Object>> valueSet = contentValues.valueSet();
                Iterator<Map.Entry<String, Object>> iterator = valueSet.iterator();
                json = new JSONObject();

                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();

                    // An entry that put rejects is dropped, and the rest of the row still comes
                    // through.
                    try {
                        json.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                    }
                }
            }
        }

        return json;
    }

    @Override
    public int length() {
        return mappedIndexes.size();
    }

    public void close() {
        if (DEBUG) CCLogger.log(TAG, "close: ");
        if (cursor != null) {
            cursor.deactivate();
            cursor.close();
        }
        cursor = null;
    }
}

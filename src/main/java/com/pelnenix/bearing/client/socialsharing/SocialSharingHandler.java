/*
 * Gives what a share needs about a row of the event's database. That is a readable name for the
 * row, the detail URL of the row and the editor URL of a note. The name comes from a one-row query
 * on the table by oid, checked against a fixed list of name columns. The URL methods only build
 * strings and never touch the database.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * What the user shares about a row of the event (a note, for one): the row's name and the nx://
 * URLs of the row and of the share.
 */
public class SocialSharingHandler {

    /**
     * @return the name of the row of the event's table: its name, display name, "first last" or
     * organization name, whichever it has first; null when there is no such row
     */
    public static String getSharedItemName(String tableName, String oid) {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // A null table or oid, or a table the event database does not have, gives null before any
        // query is run.
        if (tableName == null || oid == null || !helper.isTableExists(tableName, DBContextType.EVENT)) {
            return null;
        }
        // The "1" limits the query to a single row.
        Cursor cursor = helper.cursorForQuery(tableName, null, "oid = ?", new String[] {oid}, null, null, "1",
                DBContextType.EVENT);
        if (cursor == null) {
            return null;
        }
        ContentValues row = new ContentValues();
        try {
            // No row for the oid gives null; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }
            DatabaseQueryHelper.cursorRowToContentValues(cursor, row);
        } finally {
            cursor.close();
        }
        String firstName = row.getAsString("first_name");
        String lastName = row.getAsString("last_name");
        // A missing part counts as empty and the result is trimmed, e.g. first "Jo" and no last
        // name gives "Jo"; with neither it gives "", which the loop skips.
        String personName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        // The first non-empty value in this order wins: name, display_name, the person's name,
        // then organization_name.
        for (String name : new String[] {row.getAsString("name"), row.getAsString("display_name"), personName,
                row.getAsString("organization_name")}) {
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * @return the URL of the detail screen of the row a share was made on, or null without a row
     */
    public static String getNxUrlForContext(String tableName, String oid) {
        // An empty or null table or oid gives null rather than a URL.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid)) {
            return null;
        }
        return NavigatorUrl.detailUrlWithTableNameAndOid(tableName, oid);
    }

    /**
     * @return the URL of the editor of the note (a NOTE compass item) with the oid
     */
    public static String getNxUrlForNote(String oid) {
        // The oid is put in as is, so a null oid gives "oid=null".
        return String.format("nx://editNote?oid=%s", oid);
    }
}

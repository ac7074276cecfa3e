/*
 * Serves one read-only query that lists sponsor organizations from the shared database, joining
 * each to its sponsorship level, location, main image asset and a per-organization
 * group-restriction summary. The query method gets a query builder from the StorageManager
 * singleton, sets a column alias map, the joined tables and two filters on it, then runs the
 * caller's projection, selection and sort order through it. Insert, update and delete change
 * nothing.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Read-only content provider exposing an event's sponsors and their information.
 */
public class SponsorsContentProvider extends ContentProvider {
    /**
     * Maps the sponsors path under this provider's authority to code 0; any other URI yields
     * NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.pelnenix.app0V0rELgfuM.sponsors.provider",
                "sponsors", 0);
    }

    /**
     * Builds the content URI clients pass to a ContentResolver; its authority and path are the
     * same as the single URI registered in the matcher.
     */
    public static Uri getUri() {
        return Uri.parse("content://com.pelnenix.app0V0rELgfuM.sponsors.provider/sponsors");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return "sponsor";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Stays null when no writable database is available, so callers can receive a null cursor
        // and must check for it.
        Cursor cursor = null;

        if (StorageManager.getInstance().getWritableDatabase() != null) {
            SQLiteQueryBuilderHolder qbth = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
            // Each key is a column expression a caller may name in its projection, and each value
            // is what gets selected, so asking for o.pk returns a column named _id.
            Map<String, String> projectionMap = new HashMap<String, String>();
            projectionMap.put("o.pk", "o.pk AS _id");
            projectionMap.put("o.oid", "o.oid AS oid");
            projectionMap.put("a.asset_url", "a.asset_url AS asset_url");
            projectionMap.put("o.organization_name", "o.organization_name AS organization_name");
            // Prefers the linked location's name, then the organization's own location_name, then
            // an empty string. For example, with no matching locations row and a null
            // location_name, the column is ''.
            projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
            projectionMap.put("s.name", "s.name AS sponsorship_level");
            qbth.setProjectionMap(projectionMap);
            // Outer joins keep organizations that have no level, location or main image, with
            // those columns null. An organization with two IMAGE_MAIN assets yields two rows. The
            // subquery groups restrictions per organization: accessible is 1 when at least one
            // restriction's group has a user_groups row and 0 when none do. Organizations with no
            // restrictions get NULL.
            qbth.setTables("organizations o " +
                            "LEFT OUTER JOIN sponsorship_levels s " +
                                "ON o.sponsorship_level_oid = s.oid " +
                            "LEFT OUTER JOIN locations l " +
                                "ON o.location_oid = l.oid " +
                            "LEFT OUTER JOIN assets a " +
                                "ON a.entity_table_name = 'organizations' " +
                                "AND a.entity_record_oid  = o.oid " +
                                "AND a.asset_type = 'IMAGE_MAIN' " +
                            " LEFT OUTER JOIN (" +
                                " SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible" +
                                " FROM group_restrictions gr" +
                                " LEFT JOIN user_groups g ON (gr.group_oid = g.oid)" +
                                " WHERE entity_table_name = 'organizations'" +
                                " GROUP BY gr.entity_record_oid" +
                            " ) gr ON o.oid = gr.entity_record_oid"
            );

            // Keeps unrestricted organizations (NULL) and those with a matching user group (1).
            // Restricted organizations with no matching group (0) are dropped.
            qbth.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");
                // Starts with a space and AND so it reads as part of the clause above. The sponsor
                // flag is accepted as 'y', '1' or 't'.
                qbth.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");

            // The caller's selection is applied on top of the appended conditions, with no
            // grouping or having clause.
            cursor = qbth.query(projection, selection, selectionArgs, null, null, sortOrder);
        }
        return cursor;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Always null, because this provider doesn't allow inserts.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0 because this provider doesn't allow deletes.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0 because this provider doesn't allow updates.
        return 0;
    }
}

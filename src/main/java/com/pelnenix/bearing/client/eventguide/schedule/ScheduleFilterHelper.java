/*
 * Keeps the schedule's track and tag filter as two ordered sets of oids, read from a query string
 * or a link when the helper is made. The sets change through select and clearAllFilter. They are
 * written back with getFilterQueryString, so that the written string parses into the same sets.
 * The same sets drive two queries: the database lookup of the filtered names, and the SQL
 * selection of the schedule loader. In both, the oid values are bound as "?" arguments whose count
 * comes from marks.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The schedule's filter: the tracks and tags whose sessions are shown. It is kept as a query
 * string "track=&lt;oid&gt;,&lt;oid&gt;&amp;tag=&lt;oid&gt;", which may also come as a whole
 * filtered-schedule link ("nx://filteredScheduleActivities?track=trk-main").
 */
public class ScheduleFilterHelper {

    private static final String TAG = ScheduleFilterHelper.class.getSimpleName();

    /** Filter key of the tracks; its values are track oids. */
    public static final String TRACK = "track";
    /** Filter key of the tags; its values are tag oids. */
    public static final String TAG_KEY = "tag";

    /**
     * Both keys are put in the constructor and never removed, so get(TRACK) and get(TAG_KEY) never
     * return null. The linked map keeps tracks before tags in the written query string, and the
     * linked sets keep the oids in the order they were added.
     */
    private final Map<String, Set<String>> filters = new LinkedHashMap<String, Set<String>>();

    /**
     * @param filterQueryString the filter's query string or a link carrying it; null for none
     */
    public ScheduleFilterHelper(String filterQueryString) {
        // The two keys must be present before parsing, because the loop below accepts only keys
        // the map already holds; any other key, such as "day=1", is dropped.
        filters.put(TRACK, new LinkedHashSet<String>());
        filters.put(TAG_KEY, new LinkedHashSet<String>());
        if (filterQueryString == null) {
            return;
        }
        String query = filterQueryString.contains("?")
                ? filterQueryString.substring(filterQueryString.indexOf('?') + 1) : filterQueryString;
        for (String pair : query.split("&")) {
            // The limit of 2 keeps any later '=' inside the value, and a pair without '=' gives
            // one piece and is skipped.
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && filters.containsKey(keyValue[0])) {
                // The value is decoded before it is split on commas. Empty pieces are skipped and
                // repeats fall into the set once, so "track=a,,b,a" gives {a, b}.
                for (String oid : Uri.decode(keyValue[1]).split(",")) {
                    if (!TextUtils.isEmpty(oid)) {
                        filters.get(keyValue[0]).add(oid);
                    }
                }
            }
        }
    }

    /** @return the filter as a query string, "" when nothing is filtered */
    public String getFilterQueryString() {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            if (!filter.getValue().isEmpty()) {
                // Commas are left unencoded so the constructor can split them again; tracks {a, b}
                // and tags {t} give "track=a,b&tag=t". A key whose set is empty gives no pair.
                pairs.add(filter.getKey() + "=" + Uri.encode(TextUtils.join(",", filter.getValue()), ","));
            }
        }
        return TextUtils.join("&", pairs);
    }

    /** @return whether any track or tag is filtered */
    public boolean hasFilter() {
        return !filters.get(TRACK).isEmpty() || !filters.get(TAG_KEY).isEmpty();
    }

    /** @return whether the oid is among the filter's values of the key (TRACK or TAG_KEY) */
    public boolean isSelected(String key, String oid) {
        // The key must be TRACK or TAG_KEY; any other key finds no set.
        return filters.get(key).contains(oid);
    }

    /** Adds the oid to the filter's values of the key (TRACK or TAG_KEY). */
    public void select(String key, String oid) {
        filters.get(key).add(oid);
    }

    /** Removes every filter. */
    public void clearAllFilter() {
        for (Set<String> values : filters.values()) {
            values.clear();
        }
    }

    /**
     * Reads the database: call it off the main thread.
     * @return the names of the filtered tracks and tags, e.g. "Main Stage, Beginner"
     */
    public String getFilterTypeAsString() {
        List<String> names = new ArrayList<String>();
        // Track names come first and then tag names, and each group is sorted by name by its own
        // query.
        names.addAll(namesOf("tracks", filters.get(TRACK)));
        names.addAll(namesOf("tags", filters.get(TAG_KEY)));
        return TextUtils.join(", ", names);
    }

    private static List<String> namesOf(String table, Set<String> oids) {
        List<String> names = new ArrayList<String>();
        if (oids.isEmpty()) {
            return names;
        }
        // The table name is written into the SQL, so only the literal names given above are
        // passed. The oids are bound as arguments, one "?" each.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(
                "SELECT name FROM " + table + " WHERE oid IN (" + marks(oids.size()) + ") ORDER BY name",
                oids.toArray(new String[0]));
        // A null cursor adds no names.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            cursor.close();
        }
        return names;
    }

    /**
     * @param uri the list to load, already narrowed to the day when there is one
     * @param date the day of the list ("yyyy-MM-dd"), or null; the uri carries it
     * @return a loader of the uri's sessions that match the filter and the user may see
     */
    public Loader<Cursor> getCursorLoader(Context context, Uri uri, String date, String sortOrder) {
        List<String> args = new ArrayList<String>();
        // Each filter is ANDed onto the visibility selection. The arguments are added in the same
        // order as the marks, tracks before tags, so each "?" takes the right oid.
        StringBuilder selection = new StringBuilder(BaseScheduleFragment.VISIBLE_SELECTION);
        if (!filters.get(TRACK).isEmpty()) {
            selection.append(" AND track_oid IN (").append(marks(filters.get(TRACK).size())).append(")");
            args.addAll(filters.get(TRACK));
        }
        if (!filters.get(TAG_KEY).isEmpty()) {
            // A session passes the tag filter when any tagging of an activity row links its oid to
            // one of the chosen tags.
            selection.append(" AND oid IN (SELECT entity_record_oid FROM taggings WHERE entity_table_name = 'activities'"
                    + " AND tag_oid IN (").append(marks(filters.get(TAG_KEY).size())).append("))");
            args.addAll(filters.get(TAG_KEY));
        }
        return new CursorLoader(context, uri, null, selection.toString(), args.toArray(new String[0]), sortOrder);
    }

    /** @return "?, ?, ..." with count marks */
    private static String marks(int count) {
        // For example, marks(3) gives "?, ?, ?".
        return TextUtils.join(", ", java.util.Collections.nCopies(count, "?"));
    }
}

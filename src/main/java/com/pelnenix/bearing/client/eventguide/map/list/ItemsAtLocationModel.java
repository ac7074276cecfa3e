/*
 * Supplies list items for map places by running up to three database queries on event data and
 * joining them in one MergeCursor: locations (for geo maps only), then organizations, then
 * activities. loadWithMore must run before items are read; until then getCount is 0 and getItem
 * returns null. getItem returns the same merged cursor moved to the requested position, so callers
 * must read a row before asking for another position.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.StringUtility;

public class ItemsAtLocationModel extends CursorModel<Object> {

    private final String mapOid;
    private final String[] locationOids;
    private MergeCursor cursor;

    /**
     * Varargs accepts one oid or a whole array. A null array is kept as is and yields an empty
     * placeholder list in every query.
     */
    public ItemsAtLocationModel(String mapOid, final String... locationOid) {
        locationOids = locationOid;
        this.mapOid = mapOid;
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {

    }

    @Override
    public boolean hasCursor() {
        return !isClosed();
    }

    @Override
    public void closeCursor() {
        // Needs loadWithMore to have run first, because cursor is null until then.
        cursor.close();
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "locations").build();
    }

    @Override
    public Object getItem(final int position) {
        // moveToPosition fails for positions outside 0 to count - 1, and those give null.
        if (hasCursor() && cursor.moveToPosition(position)) {
            return cursor;
        }

        return null;
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void loadWithMore(final boolean more) {
        final DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        final Cursor locationCursor = generateLocationsCursor(databaseQueryHelper);
        final Cursor activitiesCursor = generateActivitiesCursor(databaseQueryHelper);
        final Cursor organizationCursor = generateOrganizationsCursor(databaseQueryHelper);
        // The array order sets the list order. For example, one location, two organizations and
        // three activities occupy positions 0, 1 to 2, and 3 to 5. Without a locations cursor,
        // organizations start at 0.
        if (locationCursor != null) {
            cursor = new MergeCursor(new Cursor[]{locationCursor, organizationCursor, activitiesCursor});
        } else {
            cursor = new MergeCursor(new Cursor[]{organizationCursor, activitiesCursor});
        }
        initPositionTracker(cursor);
    }

    private Cursor generateOrganizationsCursor(final DatabaseQueryHelper databaseQueryHelper) {
        final Cursor organizationsCursor;
        // The placeholder list is sized to the oid count, and its values are bound from
        // locationOids in order.
        final String selection = "location_oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids == null ? 0 : locationOids.length, ",") + ")";
        organizationsCursor = databaseQueryHelper.cursorForQuery(
                "v_organizations",
                new String[]{"organization_name", "oid", "location_oid", "asset_path", "asset_url"},
                selection,
                locationOids,
                null,
                "organization_name ASC",
                null,
                DBContext.DBContextType.EVENT);

        if (organizationsCursor != null) {
            // Counting makes the query run here rather than later, when the list first reads it.
            organizationsCursor.getCount();//just force count to be measured
        }
        return organizationsCursor;
    }

    private Cursor generateActivitiesCursor(final DatabaseQueryHelper databaseQueryHelper) {
        final Cursor activitiesCursor;
        // Uses the same location filter as organizations, but is sorted by start time so the dated
        // rows come out in chronological order.
        final String selection = "location_oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids == null ? 0 : locationOids.length, ",") + ")";
        activitiesCursor = databaseQueryHelper.cursorForQuery(
                "v_all_activities",
                new String[]{"activity_name",
                        "oid",
                        "location_oid",
                        "start_datetime",
                        "end_datetime",
                        "asset_path",
                        "asset_url"},
                selection,
                locationOids,
                null,
                "start_datetime ASC",
                null,
                DBContext.DBContextType.EVENT);

        if (activitiesCursor != null) {
            activitiesCursor.getCount();//just force count to be measured
        }
        return activitiesCursor;
    }

    private Cursor generateLocationsCursor(final DatabaseQueryHelper databaseQueryHelper) {
        Cursor locationsCursor;
        // Locations are listed only when the given map exists and is a geo map; any other case
        // yields no locations cursor.
        final Map map = SyncObject.findFirstByOid(Map.class, mapOid);
        if(map != null && map.getType() == Map.MapType.GEO) {
            // Filters on oid rather than location_oid, because these rows are the locations
            // themselves.
            final String selection = "oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids == null ? 0 : locationOids.length, ",") + ")";
            locationsCursor = databaseQueryHelper.cursorForQuery(
                    "locations",
                    new String[]{"name", "oid"},
                    selection,
                    locationOids,
                    null,
                    "name ASC",
                    null,
                    DBContext.DBContextType.EVENT);

            if (locationsCursor != null) {
                locationsCursor.getCount();//just force count to be measured
            }
        } else {
            // locations are only listed for geo maps
            locationsCursor = null;
        }
        return locationsCursor;
    }
}

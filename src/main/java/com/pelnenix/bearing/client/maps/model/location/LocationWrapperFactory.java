/*
 * Turns the rows of map locations into markers. Rows with empty bounds are skipped, and the rest
 * are grouped by their exact pixel point, so several locations at the same point share one
 * BaseLocation. Within a place, location names are kept once per location oid. Rows from any table
 * other than "locations" count as things, meaning activities or organizations. A popup uses the
 * place's getters to choose between one thing and a list, and reads the first thing, or the
 * location's own row, for its details.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.content.res.Resources;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Groups the rows of what is placed on a map (each a location, or an activity or organization at
 * one) into the places shown as markers: one per point of the map image, holding the locations at
 * that point and the things at them.
 */
public class LocationWrapperFactory {

    /**
     * @param rows the rows, in the order their things are listed
     * @return the places, in the order of their first rows; rows without an area on the map image
     * are left out
     */
    public static List<BaseLocation> createLocations(List<VMapLocation> rows) {
        // Keyed by "x,y" text; the linked map keeps places in the order their first row appeared.
        LinkedHashMap<String, BaseLocation> byPoint = new LinkedHashMap<String, BaseLocation>();
        for (VMapLocation row : rows) {
            // Rows whose bounds are empty never become a place, not even at a point already in
            // use.
            if (row.getBounds().isEmpty()) {
                continue;
            }
            MapPoint point = row.getPoint();
            // For example, rows at (10,20), (30,40) and (10,20) give two places: the first holds
            // the first and third rows.
            String key = point.getX() + "," + point.getY();
            BaseLocation location = byPoint.get(key);
            if (location == null) {
                location = new BaseLocation(point);
                byPoint.put(key, location);
            }
            location.add(row);
        }
        // A new list, so callers can change it without touching the map.
        return new ArrayList<BaseLocation>(byPoint.values());
    }

    /**
     * A place on a map: the locations at one point (usually one), and the activities and
     * organizations at them; with none of those, the location itself is the one thing there.
     */
    public static class BaseLocation implements ILocationItem {

        private final MapPoint point;
        /**
         * Keyed by location oid, so several rows for one location count once; the first row's name
         * wins.
         */
        private final LinkedHashMap<String, String> locationNames = new LinkedHashMap<String, String>();
        /**
         * Every row at the point, in order; it is never empty once the factory has added the first
         * row.
         */
        private final List<VMapLocation> rows = new ArrayList<VMapLocation>();
        /**
         * Rows whose table is not "locations", in the order they were added.
         */
        private final List<VMapLocation> things = new ArrayList<VMapLocation>();

        BaseLocation(MapPoint point) {
            this.point = point;
        }

        void add(VMapLocation row) {
            rows.add(row);
            // The name of a location already seen is kept, even if a later row carries a different
            // name.
            if (!locationNames.containsKey(row.getLocationOid())) {
                locationNames.put(row.getLocationOid(), row.getLocationName());
            }
            if (!"locations".equals(row._tableName)) {
                things.add(row);
            }
        }

        /**
         * @return the one thing told about when there are not many: the first thing, else the
         * location's own row
         */
        private VMapLocation getThing() {
            // Several things here mean only the first one is returned, so callers check
            // hasManyThings before showing single-thing details.
            return things.isEmpty() ? rows.get(0) : things.get(0);
        }

        @Override
        public BaseLocation getLocation() {
            return this;
        }

        /**
         * @return the point of the map image the place is at
         */
        public MapPoint getPoint() {
            return point;
        }

        /**
         * @return whether more than one location is at this point
         */
        public boolean hasMergedLocations() {
            // Counts distinct location oids, not rows, so many activities at one location still
            // count as one.
            return locationNames.size() > 1;
        }

        /**
         * @return how many locations are at this point, as text
         */
        public String tallyMergedLocations() {
            // The count is used both to choose the plural form and as the number written into it.
            return getResources().getQuantityString(R.plurals.map_location_count, locationNames.size(), locationNames.size());
        }

        /**
         * @return the oids of the locations at this point
         */
        public Collection<String> getMergedLocationOids() {
            // A live view of the map's keys, in the order the locations were first seen.
            return locationNames.keySet();
        }

        /**
         * @return whether more than one activity or organization is at the place
         */
        public boolean hasManyThings() {
            return things.size() > 1;
        }

        /**
         * @return whether the place links to the list of what is there rather than to one thing
         */
        public boolean shouldUseListUrl() {
            // Exactly the same test as hasManyThings: one thing or none links to that thing, and
            // two or more link to the list.
            return hasManyThings();
        }

        /**
         * @return the name of the (first) location
         */
        public String getName() {
            // Never fails on an empty map, because the factory adds a row to each place as soon as
            // it creates it.
            return locationNames.values().iterator().next();
        }

        /**
         * @return how many things are at the place, as text
         */
        public String tallyThingsAtLocation() {
            return getResources().getQuantityString(R.plurals.map_thing_count, things.size(), things.size());
        }

        /**
         * @return the name of the one thing
         */
        public String getEntityName() {
            return getThing().getName();
        }

        /**
         * @return when the one thing starts and ends, as text; empty when it has no times
         */
        public String getStartEndDate() {
            // Like the other getters below, this reads the first thing, or the location row when
            // there is none.
            return getThing()._startEndDate;
        }

        /**
         * @return the oid of the location of the one thing
         */
        public String getLocationOid() {
            return getThing().getLocationOid();
        }

        /**
         * @return the table of the one thing (locations, activities or organizations)
         */
        public String getEntityTableName() {
            return getThing()._tableName;
        }

        /**
         * @return the oid of the one thing
         */
        public String getEntityOid() {
            return getThing()._entityRecordOid;
        }

        private static Resources getResources() {
            // Read from the application context on each call, so plural text follows the current
            // locale.
            return ApplicationDelegate.getContext().getResources();
        }
    }
}

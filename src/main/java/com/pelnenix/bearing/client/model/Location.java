/*
 * Represents a place row of the locations table. It declares its columns for the shared SyncObject
 * machinery and reads them back by name, and its address getters let address formatting treat a
 * location like any other IAddress row.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A place of the event (a room, a hall), a row of the locations table; it may be shown on a map.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject implements IAddress {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends the base columns, so pk, oid and the timestamps come first in the map; every
        // column in this list is text.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        for (String column : new String[] {"name", "location_description", "map_oid", "coordinates", "address",
                "address2", "city", "state", "zipcode", "country"}) {
            toReturn.put(column, String.class);
        }
        // The coordinates are declared as numbers, unlike the rest, so getLatitude and
        // getLongitude read doubles and give null when the row has none.
        toReturn.put("latitude", Double.class);
        toReturn.put("longitude", Double.class);
        return toReturn;
    }

    public String getName() {
        return getAsString("name");
    }

    /** @return the oid of the map the location is on, or null */
    public String getMapOid() {
        return getAsString("map_oid");
    }

    /** @return the latitude on a geographic map, or null */
    public Double getLatitude() {
        return getAsDouble("latitude");
    }

    /** @return the longitude on a geographic map, or null */
    public Double getLongitude() {
        return getAsDouble("longitude");
    }

    @Override
    public String getAddress() {
        return getAsString("address");
    }

    @Override
    public String getAddress2() {
        return getAsString("address2");
    }

    @Override
    public String getCity() {
        return getAsString("city");
    }

    @Override
    public String getState() {
        return getAsString("state");
    }

    @Override
    public String getZipcode() {
        return getAsString("zipcode");
    }

    @Override
    public String getCountry() {
        return getAsString("country");
    }
}

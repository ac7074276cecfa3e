package com.pelnenix.bearing.client.maps.constants;

/**
 * Marks the classes of the map screens (the map fragment, its tile inflater and the locations on
 * a map).
 */
public interface CCMapConstants {
}

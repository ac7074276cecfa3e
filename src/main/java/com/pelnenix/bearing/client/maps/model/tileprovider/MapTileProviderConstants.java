package com.pelnenix.bearing.client.maps.model.tileprovider;

import com.pelnenix.util.DebugConstants;

/**
 * Settings shared by the tile sources.
 */
public interface MapTileProviderConstants {

    /** Logs the tile sources' work. */
    boolean DEBUG = DebugConstants.DEBUG_MAPS;
}

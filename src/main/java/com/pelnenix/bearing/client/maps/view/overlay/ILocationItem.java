package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;

/**
 * Something shown at a place on a map, such as a marker's location.
 */
public interface ILocationItem {

    /**
     * @return the place and what is there
     */
    LocationWrapperFactory.BaseLocation getLocation();
}

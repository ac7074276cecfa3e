package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * What a directory row asks its list to do with its event.
 */
public interface IEventAction {

    /**
     * Opens the event when it is downloaded; otherwise downloads it (or checks access first).
     */
    void openEvent(LightWeightEvent event, boolean downloaded);

    /**
     * Deletes the downloaded event from the device.
     */
    void deleteEvent(LightWeightEvent event);
}

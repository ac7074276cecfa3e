/*
 * Deletes the OpenedEvent record for an event, looked up by the event's own oid.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * An event's registration on this device: the opened-event record kept once its database was set
 * up (EventMigrationTask saves it).
 */
public class EventRegistration {
    private static final String TAG = EventRegistration.class.getSimpleName();

    private final String eventOid;

    public EventRegistration(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Forgets that the event was opened on this device.
     */
    public void unregister() {
        OpenedEvent openedEvent = SyncObject.findFirstByOid(OpenedEvent.class, eventOid);
        // Without a record nothing happens, so unregister can run more than once.
        if (openedEvent != null) {
            openedEvent.delete();
        }
    }
}

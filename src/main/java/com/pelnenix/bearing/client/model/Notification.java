/*
 * Represents a hub message row, declaring its columns and exposing them by name. The read state is
 * kept as text holding an enum constant's name, and getNotificationState and setNotificationState
 * convert it in both directions.
 */
package com.pelnenix.bearing.client.model;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A message the hub sent to the event's attendees, a row of the notifications table
 * (NotificationSync saves them).
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    /** Whether the user has read the notification, stored by name in notification_state. */
    public enum NotificationState {
        UNREAD,
        READ
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("title", String.class);
        toReturn.put("message", String.class);
        toReturn.put("url", String.class);
        toReturn.put("notification_state", String.class);
        toReturn.put("received_at", Date.class);
        return toReturn;
    }

    public String getTitle() {
        return getAsString("title");
    }

    public String getMessage() {
        return getAsString("message");
    }

    /** @return the link the notification opens, or null */
    public String getUrl() {
        return getAsString("url");
    }

    /** @return the read state (unread when none is stored) */
    public NotificationState getNotificationState() {
        // A stored text that is not exactly UNREAD or READ makes valueOf throw
        // IllegalArgumentException.
        String state = getAsString("notification_state");
        return state == null ? NotificationState.UNREAD : NotificationState.valueOf(state);
    }

    public void setNotificationState(NotificationState state) {
        // Only changes the in-memory values; a save or update is needed to store the new state.
        put("notification_state", state.name());
    }
}

package com.pelnenix.bearing.client.model;

/**
 * A notification sent for the event (as the hub names the rows of its event messages); stored in
 * the notifications table like any Notification.
 */
@DatabaseTable(tableName = "notifications")
public class EventNotification extends Notification {
}

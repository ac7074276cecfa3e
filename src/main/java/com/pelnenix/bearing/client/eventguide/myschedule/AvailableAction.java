/*
 * Plain constants with no fields; only their names and order carry meaning.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * What the user can do next with a session: the action its schedule button offers.
 */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECKIN,
    CHECKED_IN,
    MARK_AS_ATTENDED
}

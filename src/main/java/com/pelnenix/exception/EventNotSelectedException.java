/*
 * An unchecked exception with a fixed message, so callers need not declare it.
 */
package com.pelnenix.exception;

/**
 * Thrown where an event must be selected and none is.
 */
public class EventNotSelectedException extends RuntimeException {
    public EventNotSelectedException() {
        super("No event is selected");
    }
}

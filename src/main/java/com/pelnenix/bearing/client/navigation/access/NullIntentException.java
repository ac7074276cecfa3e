/*
 * A checked exception with no message and no cause; its type alone carries the meaning.
 */
package com.pelnenix.bearing.client.navigation.access;

/**
 * Thrown when a URL gives no intent to start: no app takes it, or it is handled without one.
 */
public class NullIntentException extends Exception {

    public NullIntentException() {
        super();
    }
}

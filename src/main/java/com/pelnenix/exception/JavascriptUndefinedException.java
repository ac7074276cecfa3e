/*
 * A checked exception carrying only a message, which callers must handle or declare.
 */
package com.pelnenix.exception;

/**
 * A list query script that is not defined.
 */
public class JavascriptUndefinedException extends Exception {
    public JavascriptUndefinedException(String message) {
        super(message);
    }
}

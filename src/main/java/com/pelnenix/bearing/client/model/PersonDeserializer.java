/*
 * Passes the people table name to StreamingJsonDeserializer, which does all the work.
 */
package com.pelnenix.bearing.client.model;

/**
 * Saves the people rows that the down sync downloads ([{"person": {...}}]).
 */
public class PersonDeserializer extends StreamingJsonDeserializer {

    public PersonDeserializer() {
        super("people");
    }
}

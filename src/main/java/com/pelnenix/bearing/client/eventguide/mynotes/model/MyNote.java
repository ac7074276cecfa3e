/*
 * Holds a note's CompassItem together with the name of the item it was written on, as the loader
 * hands them to the notes screen. Both fields are final and set once in the constructor, which
 * checks neither for null.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.model;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * A note of the user (a NOTE compass item) with the name of the item it was written on.
 */
public class MyNote {

    private final CompassItem compassItem;
    private final String name;

    /**
     * @param compassItem the note
     * @param name the name of the item the note was written on, or null when it is unknown
     */
    public MyNote(CompassItem compassItem, String name) {
        this.compassItem = compassItem;
        this.name = name;
    }

    /** @return the note */
    public CompassItem getCompassItem() {
        return compassItem;
    }

    /** @return the name of the item the note was written on, or null */
    public String getName() {
        return name;
    }
}

package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation will be used to mark the context of a database for a class
 * APP represents events that are stored on the default schema of the database
 * EVENT represents the events that are stored for a selected event
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DBContext
{
    /**
     * Database context of the annotated class: APP for the default schema, EVENT for the selected
     * event's schema.
     */
    DBContextType value();

    public enum DBContextType
    {
        /**
         * The integer values 0 and 1 are stored in _value; keep the mapping stable when adding
         * constants.
         */
        APP(0), EVENT(1);
        private final int _value;

        DBContextType(int value)
        {
            this._value = value;
        }

    }
}

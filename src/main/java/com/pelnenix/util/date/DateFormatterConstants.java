package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Values shared by the date formatters.
 */
public interface DateFormatterConstants {
    /** The hub's dates are in UTC. */
    TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}

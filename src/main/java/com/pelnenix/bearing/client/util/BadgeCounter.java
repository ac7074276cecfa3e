/*
 * Turns a count into badge text: 7 gives "7", 99 gives "99", 100 gives "99+"; zero and negative
 * counts are shown as they are.
 */
package com.pelnenix.bearing.client.util;

/**
 * Text of a badge that shows a count.
 */
public class BadgeCounter {

    /** The largest count a badge shows as a number; more shows as "99+". */
    private static final int MAX_SHOWN_COUNT = 99;

    /**
     * @return the count as shown on a badge, e.g. "7", or "99+" above 99
     */
    public static String getCountString(int count) {
        return count > MAX_SHOWN_COUNT ? MAX_SHOWN_COUNT + "+" : String.valueOf(count);
    }
}

/*
 * Parses the integers in a coordinate string into a Rect.
 */
package com.pelnenix.geometry.util;

import android.graphics.Rect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Geometry read from the strings the event data keeps.
 */
public class GeometryUtility {

    /**
     * Only optionally signed digit runs count, so separators are free: "10, 20 ;30 40" reads 10,
     * 20, 30, 40, while "1.5" reads as 1 and 5.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /**
     * Reads "left,top,right,bottom" into a rectangle; text with fewer than four numbers gives an
     * empty rectangle.
     */
    public Rect rectangleFromString(String coordinates) {
        int[] values = new int[4];
        int count = 0;
        if (coordinates != null) {
            Matcher matcher = NUMBER.matcher(coordinates);
            // Numbers past the fourth are ignored; a digit run too large for an int makes parseInt
            // throw NumberFormatException.
            while (count < 4 && matcher.find()) {
                values[count++] = Integer.parseInt(matcher.group());
            }
        }
        if (count < 4) {
            return new Rect();
        }
        return new Rect(values[0], values[1], values[2], values[3]);
    }
}

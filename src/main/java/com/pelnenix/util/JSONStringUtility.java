/*
 * Converts names between underscored and camel case with plain character walks, in both
 * directions. stringToClassName builds on camelizeString and then upper-cases only the first
 * letter.
 */
package com.pelnenix.util;

import java.util.Locale;

/**
 * Conversions between the hub's underscored JSON names and the app's Java names.
 */
public class JSONStringUtility {

    /**
     * "start_time" gives "startTime".
     */
    public static String camelizeString(String underscored) {
        StringBuilder result = new StringBuilder(underscored.length());
        boolean upperNext = false;
        for (char c : underscored.toCharArray()) {
            if (c == '_') {
                // An underscore sets the flag only once something has been appended, so leading
                // underscores are dropped without capitalising ("_id" gives "id"), and repeated
                // ones collapse ("a__b" gives "aB").
                upperNext = result.length() > 0;
            } else {
                result.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return result.toString();
    }

    /**
     * "schedule_item" and "ScheduleItem" give the class name "ScheduleItem".
     */
    public static String stringToClassName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        String camelized = camelizeString(name);
        // After camelizing, only the first character is upper-cased, so "schedule_item" and
        // "ScheduleItem" both end as "ScheduleItem".
        return Character.toUpperCase(camelized.charAt(0)) + camelized.substring(1);
    }

    /**
     * "ScheduleItem" gives "schedule_item".
     */
    public static String underscoreString(String camelCase) {
        StringBuilder result = new StringBuilder(camelCase.length() + 4);
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            // Index 0 gets no underscore, so a leading capital adds no "_", but every later
            // capital does: "URLValue" gives "U_R_L_Value", then "u_r_l_value".
            if (Character.isUpperCase(c) && i > 0) {
                result.append('_');
            }
            result.append(c);
        }
        // Locale.US keeps the lowercasing independent of the device locale, which matters for
        // letters such as the Turkish i.
        return result.toString().toLowerCase(Locale.US);
    }
}

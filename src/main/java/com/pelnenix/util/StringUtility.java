package com.pelnenix.util;

import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * <p>This class contains utility methods for string objects.</p>
 * 
 *
 */
public class StringUtility {
    
    /**
     * Convenience method to join a list of string components using the specified joining string
     */
    public static String componentsJoinedByString(List<String> components, String joinString) {
        String result = null;
        // Null or empty components, or a null separator, give null rather than an empty string.
        if (components != null && components.size() != 0 && joinString != null) {
            StringBuilder joinedBuffer = new StringBuilder();
            for (String theString : components) {
                joinedBuffer.append(theString).append(joinString);
            }
            // Drops the one trailing separator added after the last element; for ["a","b"] with ",
            // " the buffer "a, b, " becomes "a, b".
            joinedBuffer.delete(joinedBuffer.length() - joinString.length(), joinedBuffer.length());
            result = joinedBuffer.toString();
        }
        return result;
    }

    /**
     * Capitalize the first character in the string.  If the string is null or empty then no change is done.
     */
    public static String capitalize(String theString) {
        return TextUtils.isEmpty(theString) ? theString : String.valueOf(Character.toUpperCase(theString.charAt(0)))
                + theString.substring(1);
    }

    /**
     * Adds a slash to the given root path if necessary, and then appends the file name to the structure.
     */
    public static String stringByAddingPathComponent(String theString, String component) {
        if (theString != null && component != null) {
            // A root already ending in "/" gets no second slash, and an empty root gets no leading
            // slash; for example "dir" plus "f" gives "dir/f".
            if (theString.endsWith("/")) {
                theString += component;
            } else if (theString.length() == 0) {
                theString = component;
            } else {
                theString += ("/" + component);
            }
        }
        return theString;
    }

    /**
     * Returns a new string made from the receiver, by adding the proper percent escapes and milling to use it as a URL.
     */
    public static String stringByAddingPercentEscapes(String theString) {
        String result = null;
        if (theString == null) {
            result = null;
        } else {
            result = theString;
            try {
                // URLEncoder applies form encoding, so a space becomes "+" rather than "%20". If
                // encoding fails, the unencoded input is returned.
                result = URLEncoder.encode(theString, "utf-8");
            } catch (UnsupportedEncodingException e) {
                CCLogger.warn("Couldn't encode " + theString);
            }
        }
        return result;
    }


    /**
     * From a base 64 encoded string, this method returns the decoded String equivalent, trimmed. 
     * @param theString The base 64 encoded string.
     * @return The decoded string, or null if the given string is null.
    */
    public static String convertBase64String(String theString) {
        String result = null;

        if (theString == null) {
            result = null;
        } else {
            byte[] stringAsBytes = Base64.decode(theString, Base64.NO_WRAP);
            // Bytes are decoded with the platform default charset, then trimmed.
            result = new String(stringAsBytes).trim();
        }

        return result;
    }

    /** Returns whether the given json value is either null or an empty string. */
    public static boolean isNullOrEmpty(Object json) {
        if (json instanceof String) {
            // The literal text "null" in any letter case counts as empty, as does a
            // JSONObject.NULL value.
            return TextUtils.isEmpty((String) json) || JSONObject.NULL.toString().equalsIgnoreCase((String) json);
        } else {
            return JSONObject.NULL.equals(json);
        }
    }

    /** Returns whether the given string is either null or an empty string. */
    @Deprecated
    public static boolean isNullOrEmpty(String json) {
        // Unlike the Object overload, whitespace-only strings also count as empty here.
        return json == null || json.trim().length() == 0 || JSONObject.NULL.toString().equalsIgnoreCase(json);
    }

    /**
     * Converts an underscore separated string to camel case, optionally leaving the first part in lower case.
     */
    public static String toCamelCase(String value, boolean startWithLowerCase) {
        // Null value throws. Empty segments from repeated underscores are dropped, so "FOO__BAR"
        // with lower start gives "fooBar".
        String[] strings = StringUtils.split(value.toLowerCase(), "_");
        int start = startWithLowerCase ? 1 : 0;
        for (int i = start; i < strings.length; i++) {
            strings[i] = StringUtils.capitalize(strings[i]);
        }
        return StringUtils.join(strings);
    }

    /** Checks if the string starts with the given prefix, ignoring the case of both the test string and prefix. */
    public static boolean startsWithIgnoreCase(String testString, String prefix) {
        return (testString != null && prefix != null) ? testString.toLowerCase().startsWith(prefix.toLowerCase())
                : false;
    }

    /**
     * Get occurrences count of a character in a string. 
     * @param text the string to parse.
     * @param target the character to search for.
     */
    public static int count(String text, char target) {
        return count(text, target, 0);
    }

    /**
     * Get occurrences count of a character in a string. 
     * @param text the string to parse.
     * @param target the character to search for.
     * @param start occurrences index to start the search at.
     */
    public static int count(String text, char target, int start) {
        int count = 0;
        if (text != null && text.length() != 0) {
            int i = text.indexOf(target, start);
            while (i != -1) {
                count++;
                // Pre-increment moves the search past the current match so the same index is never
                // counted twice.
                i = text.indexOf(target, ++i);
            }
        }
        return count;
    }      
   
    /**
     * Formats string in order to be displayed to user depending of the quantity value
     * @param numberToFormat quantity of elements
     * @param singularFormat string to display in case numberToFormat == 1
     * @param pluralFormat string to display in case numberToFormat != 1
     * @return String formatted in order to be displayed to user.
     */ 
    public static String getFormattedStringForPluralNumbers(long numberToFormat, String singularFormat, String pluralFormat) {
        String formattedNumber;
        // Only exactly 1 uses the singular form; 0 and negatives use the plural.
        if (numberToFormat == 1) {
            formattedNumber = StringUtility.getFormattedMinutes(singularFormat, numberToFormat, StringUtils.EMPTY);
        } else {
            formattedNumber = StringUtility.getFormattedMinutes(pluralFormat, numberToFormat, StringUtils.EMPTY);
        }
        return formattedNumber;
    }
    
    /**
     * Returns String formatted string depending of the provided number of minutes
     * @param minsElapsed number of minutes
     */
    public static String getFormattedMinutes(String format, long minsElapsed, String defaultString) {
        String timeElapsed = defaultString;
        // Negative counts return the default string without formatting.
        if (minsElapsed > -1) {
            timeElapsed = String.format(format, minsElapsed);
        }
        return timeElapsed;
    }
    
    public static boolean stringInStringIgnoreCase(String mine, String yours) {
        boolean result = false;
        if (mine != null && yours !=  null) {
            result = mine.toLowerCase().contains(yours.toLowerCase());
        }
        return result;        
    }
    
    /**
     *  Takes in a string and returns a word count, where for this instance a word is defined as space
     *  separated characters.  This means it gobbles up 'words' like !@#$@#%, but whatever.
     * @param message message to count words for
     * @return word number of word in message
     */
    public static int getWordCount(String message) {
        int wordcount = 0;
        if(!TextUtils.isEmpty(message)) {
            // The multiset keeps duplicates, so its size is the total word count, not the distinct
            // count; repeated spaces create no empty words.
            Multiset<String> countOfEachWord = HashMultiset.create(Splitter.onPattern(" ").omitEmptyStrings().split(message));
            wordcount = countOfEachWord.size();
        }       
        return wordcount;
    }
    
    /**
     * Builds a string representation of the given length containing a list of question marks separated by the
     * provided delimiter.  This is commonly used to build replacable parameters for queries against SQLite.
     */
    public static String questionMarksSeperatedByDelimiter(int length, String delimiter) {
        String result = "";
        StringBuilder builder = new StringBuilder();
        
        // Length 3 with "," gives "?, ?, ?"; zero or negative length gives "".
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                builder.append(" ");
            }
            builder.append("?");
            if (i < length - 1) {
                builder.append(delimiter);
            }
            result = builder.toString();
        }
        
        return result;
    }


    public static CharSequence trimTrailingWhitespace(CharSequence source) {

        // Null yields an empty sequence rather than null.
        if (source == null)
            return "";

        int i = source.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        // With all whitespace, i ends at -1 and the result is empty.
        return source.subSequence(0, i + 1);
    }
}

/*
 * Pins down exact results of StringUtility's joining, paths, null text, casing, counting and
 * formatting. It also checks JSONHelper's conversion of ContentValues to JSON and its comparison
 * of objects regardless of key order.
 */
package com.pelnenix.util;

import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilityTest {

    @Test
    public void joinsPathsAndComponents() {
        assertEquals("a, b", StringUtility.componentsJoinedByString(Arrays.asList("a", "b"), ", "));
        // An empty list gives null, not an empty string.
        assertNull(StringUtility.componentsJoinedByString(Collections.<String>emptyList(), ", "));
        assertEquals("dir/f", StringUtility.stringByAddingPathComponent("dir", "f"));
        // A trailing slash on the folder is not doubled.
        assertEquals("dir/f", StringUtility.stringByAddingPathComponent("dir/", "f"));
        // An empty folder gives the component alone.
        assertEquals("f", StringUtility.stringByAddingPathComponent("", "f"));
    }

    @Test
    public void tellsNullTextAndCountsIt() {
        // The text NULL counts as empty when passed as an Object, as does JSONObject.NULL.
        assertTrue(StringUtility.isNullOrEmpty((Object) "NULL"));
        assertTrue(StringUtility.isNullOrEmpty(JSONObject.NULL));
        // The overload is chosen by the argument's static type: a blank as Object is not empty,
        // but the String overload below counts it empty.
        assertFalse(StringUtility.isNullOrEmpty((Object) " "));
        assertTrue(StringUtility.isNullOrEmpty(" "));
        // Repeated underscores act as one break, and true gives a lower-case first letter.
        assertEquals("fooBar", StringUtility.toCamelCase("FOO__BAR", true));
        assertEquals("FooBar", StringUtility.toCamelCase("foo_bar", false));
        // Every occurrence is counted, the trailing one included.
        assertEquals(3, StringUtility.count("a.b.c.", '.'));
        // The double space adds no word, and the repeated word counts each time.
        assertEquals(3, StringUtility.getWordCount("one  two one"));
        // The output puts a space after each comma even though only a comma is passed.
        assertEquals("?, ?, ?", StringUtility.questionMarksSeperatedByDelimiter(3, ","));
        assertEquals("1 min", StringUtility.getFormattedStringForPluralNumbers(1, "%s min", "%s mins"));
        // Zero takes the plural form.
        assertEquals("0 mins", StringUtility.getFormattedStringForPluralNumbers(0, "%s min", "%s mins"));
        assertEquals("ab", StringUtility.trimTrailingWhitespace("ab \n").toString());
        // A space becomes a plus sign.
        assertEquals("a+b", StringUtility.stringByAddingPercentEscapes("a b"));
        assertEquals("key", StringUtility.convertBase64String("a2V5Cg=="));
    }

    @Test
    public void jsonHelperConvertsRowsAndComparesWithoutFieldOrder() throws Exception {
        ContentValues values = new ContentValues();
        values.put("oid", "e1");
        values.put("count", 2);
        JSONObject json = JSONHelper.contentValueToJSONObject(values);
        assertEquals("e1", json.getString("oid"));
        assertEquals(2, json.getInt("count"));
        assertNull(JSONHelper.contentValueToJSONObject(null));

        // Key order in objects is ignored, but the next check shows array order counts.
        assertTrue(JSONHelper.jsonEquals(new JSONObject("{\"a\":1,\"b\":[1,2]}"), new JSONObject("{\"b\":[1,2],\"a\":1}")));
        assertFalse(JSONHelper.jsonEquals(new JSONObject("{\"b\":[2,1]}"), new JSONObject("{\"b\":[1,2]}")));
    }
}

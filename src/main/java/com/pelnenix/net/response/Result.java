/*
 * Turns response text into a parsed JSON value when it is JSON and otherwise keeps the text;
 * getObject hands back whichever was kept.
 */
package com.pelnenix.net.response;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * The body of a hub response: a JSONObject or JSONArray for JSON, else the text itself.
 */
public class Result {

    private final Object object;

    private Result(Object object) {
        this.object = object;
    }

    /**
     * Reads the content as JSON when it is JSON (by its content type or its first character), else
     * keeps the text.
     */
    public static Result fromContent(String content, String contentType) {
        // content must not be null.
        String trimmed = content.trim();
        boolean looksLikeJson = trimmed.startsWith("{") || trimmed.startsWith("[");
        // With a JSON content type, text that does not start with a brace is still parsed: "42"
        // becomes an Integer and "true" a Boolean, not a String.
        if (looksLikeJson || (contentType != null && contentType.contains("json") && !trimmed.isEmpty())) {
            try {
                return new Result(new JSONTokener(trimmed).nextValue());
            } catch (JSONException e) {
                // When parsing fails, the original untrimmed text is kept.
                return new Result(content);
            }
        }
        return new Result(content);
    }

    /**
     * @return a JSONObject, a JSONArray or a String
     */
    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}

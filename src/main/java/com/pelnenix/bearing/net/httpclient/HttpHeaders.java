/*
 * Holds header name-value pairs in the order they were set and prints them as a map.
 */
package com.pelnenix.bearing.net.httpclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers of a hub response.
 */
public class HttpHeaders {

    /** The release of the app, sent to the hub in the PelneNix-Release header. */
    public static final String PELNENIX_RELEASE_VALUE = "1.0";

    /**
     * A LinkedHashMap keeps first-insertion order, so a name set again by setAll takes the new
     * value but stays in its old place in toString.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void setAll(Map<String, String> all) {
        headers.putAll(all);
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}

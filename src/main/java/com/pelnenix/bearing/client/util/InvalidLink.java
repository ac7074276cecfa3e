/*
 * Behaves exactly like NXLink; only its type marks the URL as one that cannot be opened.
 */
package com.pelnenix.bearing.client.util;

/**
 * A link whose URL the app cannot open; its listener tells the user so.
 */
public class InvalidLink extends NXLink {

    public InvalidLink(String originalText, String url, String displayText, OnClickListener listener) {
        super(originalText, url, displayText, listener);
    }
}

/*
 * A clickable span that keeps the anchor's HTML, its href and its shown text. A click calls the
 * listener with the link itself, so the listener can read its URL and its text.
 */
package com.pelnenix.bearing.client.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in text made from an HTML anchor; a click goes to its listener.
 */
public class NXLink extends ClickableSpan {

    /**
     * Handles clicks on links.
     */
    public interface OnClickListener {
        void onClick(NXLink link);
    }

    private final String originalText;
    private final String url;
    private final String displayText;
    private final OnClickListener listener;

    /**
     * @param originalText the anchor's HTML
     * @param url          the anchor's href
     * @param displayText  the text shown for the link
     * @param listener     handles clicks; may be null
     */
    public NXLink(String originalText, String url, String displayText, OnClickListener listener) {
        this.originalText = originalText;
        this.url = url;
        this.displayText = displayText;
        this.listener = listener;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public void onClick(View widget) {
        // Without a listener a click does nothing.
        if (listener != null) {
            listener.onClick(this);
        }
    }
}

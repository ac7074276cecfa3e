/*
 * A single callback that the badgeable model calls after a reload or when the badge count changes.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

/**
 * Told when a side navigation section's data changed (its content URIs or its badges), so that
 * the section is drawn again.
 */
public interface UriChangeObserver {

    void onUriChanged();
}

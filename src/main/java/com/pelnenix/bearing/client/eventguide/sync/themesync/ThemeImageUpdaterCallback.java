package com.pelnenix.bearing.client.eventguide.sync.themesync;

import org.json.JSONObject;

/**
 * Told by ThemeImageUpdater which theme images to fetch and which to drop.
 */
public interface ThemeImageUpdaterCallback {

    /**
     * The image is new or changed: fetch it.
     */
    void enqueueImage(JSONObject imageJson);

    /**
     * The image is gone or changed: drop the stored copy.
     */
    void removeImage(JSONObject imageJson);
}

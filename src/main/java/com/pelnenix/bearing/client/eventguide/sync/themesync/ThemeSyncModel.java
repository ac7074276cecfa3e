package com.pelnenix.bearing.client.eventguide.sync.themesync;

/**
 * Names in the hub's answer to the theme request.
 */
public class ThemeSyncModel {

    /**
     * The key of the theme in the answer; its value is the whole stored theme JSON,
     * {"theme": {"images": {...}, "colors": {...}}}.
     */
    public static final String THEME = "theme";
}

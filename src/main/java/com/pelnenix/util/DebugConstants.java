/*
 * Holds compile-time boolean switches, one per area of the app, all false. Because they are
 * constants, an if guarded by one of them is removed at compile time while it is false, so the
 * debug code costs nothing at run time.
 */
package com.pelnenix.util;

/**
 * Switches for the debug output of each part of the app; all off in a release.
 */
public class DebugConstants {
    /**
     * The compiler copies these constant values into the classes that read them, so changing one
     * takes effect only when those classes are recompiled.
     */
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_APP_SPLASH = false;
    public static final boolean DEBUG_AUTHENTICATION = false;
    public static final boolean DEBUG_CONTACTS_EXPORT = false;
    public static final boolean DEBUG_CONTACT_LIST = false;
    public static final boolean DEBUG_CURSOR = false;
    public static final boolean DEBUG_DETAIL = false;
    public static final boolean DEBUG_EVENT_DB_MIGRATION = false;
    public static final boolean DEBUG_EVENT_DOWNLOADER = false;
    public static final boolean DEBUG_FILE_DOWNLOADER = false;
    public static final boolean DEBUG_HUB_HANDLER = false;
    public static final boolean DEBUG_INFLATER = false;
    public static final boolean DEBUG_LAUNCH_ICONS = false;
    public static final boolean DEBUG_LIST = false;
    public static final boolean DEBUG_LIST_ITEM_DELETION = false;
    public static final boolean DEBUG_MAPS = false;
    public static final boolean DEBUG_MESSAGING = false;
    public static final boolean DEBUG_MODEL = false;
    public static final boolean DEBUG_MY_EVENTS = false;
    public static final boolean DEBUG_NETWORK = false;
    public static final boolean DEBUG_PAGINATION = false;
    public static final boolean DEBUG_PAGING = false;
    public static final boolean DEBUG_PERFORMANCE = false;
    public static final boolean DEBUG_PROVIDER = false;
    public static final boolean DEBUG_PUSH = false;
    public static final boolean DEBUG_QUICK_COMPASS = false;
    public static final boolean DEBUG_SCHEDULE = false;
    public static final boolean DEBUG_SQL = false;
    public static final boolean DEBUG_SYNC = false;
}

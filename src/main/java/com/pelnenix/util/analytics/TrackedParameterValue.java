/*
 * Names the values that tracked parameters can take. Each constant holds a label that toString
 * returns instead of its name. Labels repeat across constants, so a label alone does not identify
 * the constant.
 */
package com.pelnenix.util.analytics;

public enum TrackedParameterValue
{
    /**
     * These are the strings true and false, not boolean values.
     */
    TRUE("true"),
    FALSE("false"),
    AUTH_ACTION_SIGN_UP("sign_up"),
    AUTH_ACTION_SIGN_IN("sign_in"),
    AUTH_ACTION_IGNORE("ignore"),
    AUTH_ACTION_LOGOUT("log_out"),
    AUTH_PROVIDER_FACEBOOK("facebook"),
    AUTH_PROVIDER_TWITTER("twitter"),
    AUTH_PROVIDER_LINKEDIN("linkedin"),
    AUTH_PROVIDER_GOOGLE_PLUS("google_plus"),
    AUTH_PROVIDER_PELNENIX("pelnenix"),
    AUTH_PROVIDER_EMAIL("email"),
    /**
     * The label public is shared with EVENT_PRIVACY_LEVEL_PUBLIC.
     */
    PROFILE_VISIBILITY_PUBLIC("public"),
    PROFILE_VISIBILITY_PRIVATE("private"),
    EVENT_DATA_EXPORT_TYPE_NOTES("notes"),
    EVENT_DATA_EXPORT_TYPE_CALENDAR("calendar"),
    EVENT_DATA_EXPORT_TYPE_CONTACTS("contacts"),
    EVENT_SOCIAL_ACTION_SHARE("share"),
    EVENT_SOCIAL_ACTION_CONNECT("connect"), 
    SOCIAL_SHARE_PHOTO("photo"),    
    EVENT_EXTRAS("event_extras"),
    EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT("appointment"),
    EVENT_SCHEDULE_ITEM_TYPE_PERSONAL("personal"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY("entity"),
    /**
     * The label created is shared with EVENT_REMINDER_SET_ACTION_CREATED.
     */
    EVENT_SCHEDULE_ITEM_ACTION_CREATED("created"),
    EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED("accepted"),
    EVENT_SCHEDULE_ITEM_ACTION_DECLINED("declined"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED("canceled"),
    QR_SCAN_TYPE_MECARD("mecard"),    
    QR_SCAN_TYPE_WEB("web"),    
    QR_SCAN_TYPE_NXURL("nxurl"),    
    QR_SCAN_TYPE_UNRECOGNIZED("unrecognized"),    
    EVENT_SURVEY_ACTION_OPEN("open"),
    LAYOUT_TABLET("tablet"),
    LAYOUT_MOBILE("mobile"),
    LEAD_ACTION_SCANNED("scanned"),    
    EVENT_REMINDER_SET_ACTION_CREATED("created"),    
    EVENT_REMINDER_SET_ACTION_REMOVED("removed"),
    ALERT_TAPPED_ACTION("tapped"),
    ALERT_DISMISSED_ACTION("dismissed"),
    ALERT_POLL("poll"),
    ALERT_SURVEY("survey"),
    ALERT_SIMPLE("simple"),
    ALERT_BEACON("beacon"),
    ALERT_MESSAGING("messaging"),
    LIVE_QA_USER_TYPE_ATTENDEE("attendee"),
    LIVE_QA_USER_TYPE_MODERATOR("moderator"),
    /**
     * These two labels use spaces instead of underscores.
     */
    LIVE_QA_ACTION_TAP_TO_REFRESH("tap refresh"),
    LIVE_QA_ACTION_PULL_TO_REFRESH("pull refresh"),
    LIVE_QA_ACTION_SUBMITTED("submitted"),
    EVENT_PRIVACY_LEVEL_HIDDEN("hidden"),
    /**
     * The label for the locked level is password protected, with a space, rather than locked.
     */
    EVENT_PRIVACY_LEVEL_LOCKED("password protected"),
    EVENT_PRIVACY_LEVEL_PUBLIC("public"),
    EVENT_ACTION_DOWNLOAD("download"),
    EVENT_ACTION_CANCEL("cancel"),
    EVENT_ACTION_REMOVE("remove"),
    EVENT_ACTION_DELETE("delete"),
    EVENT_ACTION_OPEN("open");

    /**
     * Assigned only in the constructor; toString returns it.
     */
    private String parameter;
    
    private TrackedParameterValue( String action) {
        this.parameter = action;
    }
    
    @Override
    public String toString() {
        return parameter;
    }
}

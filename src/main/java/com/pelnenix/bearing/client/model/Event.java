/*
 * Models the events listed in the directory, stored in the app database rather than any event's
 * own database, and holds the one event selected now. The selection is a static field read and
 * written under Event.class. Changing it points StorageManager at that event's database, clears
 * the cached table metadata, and, when the oid really changed, refreshes the theme and broadcasts
 * EVENT_DID_CHANGE. Finders build SQL conditions over the events table. The value getters read the
 * row's columns: days are parsed in the event's own time zone, and feature lists are stored as
 * JSON array text.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event of the directory that this device knows of, kept in the app database; and the event
 * selected now, whose database and time zone the event guide uses.
 */
@DatabaseTable(tableName = "events")
@DBContext(DBContext.DBContextType.APP)
public class Event extends SyncObject {

    private static final String TAG = Event.class.getSimpleName();

    /** Sent when another event (or none) is selected. */
    public static final String EVENT_DID_CHANGE = "com.pelnenix.eventDidChange";

    /** Features an event turns on for its guide, named in its "features" list. */
    public enum Feature {
        /**
         * Each constant's name is the text looked for in the event's "features" JSON array.
         */
        GIF("gif"),
        SESSION_RULES("session_rules");

        private final String name;

        Feature(String name) {
            this.name = name;
        }
    }

    /** Compliance features an event turns on, named in its "compliance_features" list. */
    public enum ComplianceFeature {
        MESSAGING("messaging");

        private final String name;

        ComplianceFeature(String name) {
            this.name = name;
        }
    }

    /**
     * Shared by all callers. It is read and written only under Event.class through the
     * synchronized methods and the block in setSelectedEvent.
     */
    private static Event selectedEvent;

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public Event() {
    }

    protected Event(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("short_name", String.class);
        toReturn.put("start_date", String.class);
        toReturn.put("end_date", String.class);
        toReturn.put("time_zone", String.class);
        toReturn.put("locality", String.class);
        toReturn.put("icon_url", String.class);
        toReturn.put("event_type", String.class);
        toReturn.put("directory_info_url", String.class);
        toReturn.put("database_url", String.class);
        toReturn.put("event_secret", String.class);
        toReturn.put("features", String.class);
        toReturn.put("compliance_features", String.class);
        toReturn.put("is_downloaded", Boolean.class);
        toReturn.put("is_hidden", Boolean.class);
        toReturn.put("is_preview", Boolean.class);
        toReturn.put("is_private", Boolean.class);
        toReturn.put("invite_only", Boolean.class);
        toReturn.put("published", Boolean.class);
        toReturn.put("checkin_enabled", Boolean.class);
        toReturn.put("session_scheduling_enabled", Boolean.class);
        toReturn.put("game_settings_url", String.class);
        toReturn.put("last_update", Date.class);
        return toReturn;
    }

    /*
     * THE SELECTED EVENT
     */

    /** @return the selected event, or null */
    public static synchronized Event getSelectedEvent() {
        return selectedEvent;
    }

    /** @return the selected event's oid, or null */
    public static synchronized String getSelectedEventOid() {
        return selectedEvent == null ? null : selectedEvent.getOid();
    }

    /** @return the selected event's time zone, or null when none is selected */
    public static synchronized TimeZone getSelectedEventTimeZone() {
        // Unlike getTimeZone, this returns null when no event is selected, rather than falling
        // back to the device's zone.
        return selectedEvent == null ? null : selectedEvent.getTimeZone();
    }

    /**
     * Selects the event (null: none): its database becomes the one in use, and
     * com.pelnenix.eventDidChange is sent when the selection changed.
     */
    public static void setSelectedEvent(Event event) {
        String oldOid;
        // The old oid is read and the new event and database are set in one locked step, so no
        // other thread can see the new event paired with the old database.
        synchronized (Event.class) {
            oldOid = getSelectedEventOid();
            selectedEvent = event;
            StorageManager.setEventDatabaseOid(event == null ? null : event.getOid());
        }
        // the table metadata is the event database's
        EntityMetadata.invalidateCache();
        String newOid = event == null ? null : event.getOid();
        // Compares the oids, treating null as "none". For example, "a" then "a" sends nothing,
        // while "a" then null, or null then "a", refreshes the theme and broadcasts.
        if (oldOid == null ? newOid != null : !oldOid.equals(newOid)) {
            Theme.refreshCachedThemeJson();
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(EVENT_DID_CHANGE));
        }
    }

    /** Selects the event that the hub's JSON describes (null: none). */
    public static void setSelectedEvent(JSONObject eventJson) {
        setSelectedEvent(eventJson == null ? null : fromJSON(eventJson));
    }

    /** @return whether the selected event turns on the feature */
    public static boolean isFeatureEnabled(Feature feature) {
        Event event = getSelectedEvent();
        return event != null && event.featureEnabled(feature);
    }

    /*
     * FINDERS
     */

    /**
     * @param filter an extra SQL condition, or null
     * @param includeHidden whether events hidden in the directory are included
     * @return the known events, by start date
     */
    public static List<Event> getEvents(String filter, boolean includeHidden) {
        // When hidden events are left out, the condition also accepts rows where is_hidden is
        // NULL.
        String where = includeHidden ? null : "(is_hidden IS NULL OR is_hidden = 0)";
        // The caller's filter is inserted as raw SQL and wrapped in parentheses. For example, the
        // filter "is_downloaded = 1" without hidden events gives "(is_hidden IS NULL OR is_hidden
        // = 0) AND (is_downloaded = 1)".
        if (filter != null) {
            where = where == null ? filter : where + " AND (" + filter + ")";
        }
        return findByCriteria(Event.class, where, "start_date ASC, end_date ASC");
    }

    /** @return the events whose guide is on this device */
    public static List<Event> getDownloadedEvents() {
        // Hidden events are included because a downloaded guide counts no matter how the directory
        // lists it.
        return getEvents("is_downloaded = 1", true);
    }

    /**
     * @return the latest time the hub changed any downloaded event, as last seen by the sync;
     * the epoch when there is none
     */
    public static Date getLastEventDirectorySyncDate(boolean includeHidden) {
        String where = "is_downloaded = 1" + (includeHidden ? "" : " AND (is_hidden IS NULL OR is_hidden = 0)");
        // Takes the largest last_update among the matching rows. When no downloaded event has one,
        // the epoch is returned, so a later sync treats every change as new.
        Date date = getMaxDate(Event.class, "last_update", null, where);
        return date == null ? new Date(0L) : date;
    }

    /** @return the event the hub's JSON describes (its fields are the table's columns) */
    public static Event fromJSON(JSONObject json) {
        Event event = new Event();
        try {
            // Converts every field of the JSON. The next step keeps only the keys that are columns
            // of this model, so unknown fields from the hub are dropped.
            ContentValues values = jsonToContentValues(json);
            values.keySet().retainAll(event.propertyNames());
            event.setContentValues(values);
        } catch (JSONException e) {
            CCLogger.error(TAG, "fromJSON", "Unable to read event " + json, e);
        }
        return event;
    }

    /*
     * VALUES
     */

    public String getName() {
        return getAsString("name");
    }

    public String getShortName() {
        return getAsString("short_name");
    }

    /** @return the time zone the event takes place in (the device's when unknown) */
    public TimeZone getTimeZone() {
        String zone = getAsString("time_zone");
        // A name TimeZone does not recognise yields GMT, not the device's zone.
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }

    /** @return the first day of the event, at its midnight */
    public Date getStartDate() {
        return parseDay(getStartDateAsString());
    }

    /** @return the last day of the event, at its midnight */
    public Date getEndDate() {
        return parseDay(getEndDateAsString());
    }

    /** @return the first day as stored, "yyyy-MM-dd" */
    public String getStartDateAsString() {
        return getAsString("start_date");
    }

    /** @return the last day as stored, "yyyy-MM-dd" */
    public String getEndDateAsString() {
        return getAsString("end_date");
    }

    /**
     * Returns midnight of that day in the event's zone, so the instant differs from the device's
     * midnight when the zones differ. A null or unreadable day returns null, and an unreadable one
     * is also logged.
     */
    private Date parseDay(String day) {
        if (day == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(getTimeZone());
        try {
            return format.parse(day);
        } catch (ParseException e) {
            CCLogger.error(TAG, "parseDay", "Unreadable day " + day);
            return null;
        }
    }

    public String getLocality() {
        return getAsString("locality");
    }

    public String getIconUrl() {
        return getAsString("icon_url");
    }

    /** @return the directory's kind of event, e.g. "locked" for one behind an access check */
    public String getType() {
        return getAsString("event_type");
    }

    public String getDirectoryInfoUrl() {
        return getAsString("directory_info_url");
    }

    public String getDatabaseUrl() {
        return getAsString("database_url");
    }

    public void setDatabaseUrl(String url) {
        put("database_url", url);
    }

    /** @return the secret that grants access to a locked event, once it was granted */
    public String getEventSecret() {
        return getAsString("event_secret");
    }

    public void setEventSecret(String secret) {
        put("event_secret", secret);
    }

    public boolean getIsDownloaded() {
        return isTrue("is_downloaded");
    }

    public boolean isDownloaded() {
        return getIsDownloaded();
    }

    public void setIsDownloaded(boolean downloaded) {
        put("is_downloaded", downloaded);
    }

    public boolean isPreview() {
        return isTrue("is_preview");
    }

    public boolean getIsPrivate() {
        return isTrue("is_private");
    }

    public boolean isInviteOnly() {
        return isTrue("invite_only");
    }

    public boolean isCheckinEnabled() {
        return isTrue("checkin_enabled");
    }

    public boolean isSessionSchedulingEnabled() {
        return isTrue("session_scheduling_enabled");
    }

    public void setLastUpdate(Date date) {
        putUTC("last_update", date);
    }

    public boolean featureEnabled(Feature feature) {
        return listNames("features", feature.name);
    }

    public boolean isComplianceFeatureEnabled(ComplianceFeature feature) {
        return listNames("compliance_features", feature.name);
    }

    /**
     * Both a missing value and false return false.
     */
    private boolean isTrue(String column) {
        Boolean value = getAsBoolean(column);
        return value != null && value;
    }

    /**
     * The column holds JSON array text, e.g. ["gif","session_rules"]: checking for "gif" returns
     * true. A null column, a missing name or unreadable text returns false, and unreadable text is
     * also logged.
     */
    private boolean listNames(String column, String name) {
        String list = getAsString(column);
        if (list == null) {
            return false;
        }
        try {
            JSONArray names = new JSONArray(list);
            for (int i = 0; i < names.length(); i++) {
                if (name.equals(names.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "listNames", "Unreadable " + column + " of " + getOid());
        }
        return false;
    }
}

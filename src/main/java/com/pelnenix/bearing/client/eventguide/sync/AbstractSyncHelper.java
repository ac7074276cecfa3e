/*
 * Keeps the date of the last server response and reads and writes sync timestamps stored as named
 * EventSetting rows. fetchSyncEventSetting parses a stored string back into a Date.
 * persistSyncEventSetting formats a Date as a UTC string and saves it, creating the setting if it
 * is absent. Both use the epoch when there is no date.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * This abstract class defines methods that are common across all sync helper tasks.
 */
public abstract class AbstractSyncHelper {
    private static final String TAG = AbstractSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Starts at the epoch, so before any response is recorded it is earlier than any real date.
     */
    private Date _lastResponseDate;

    public AbstractSyncHelper() {
        _lastResponseDate = new Date(0);
    }

    public Date getLastResponseDate() {
        return _lastResponseDate;
    }

    public void setLastResponseDate(Date lastResponseDate) {
        _lastResponseDate = lastResponseDate;
    }

    /** Fetch sync date for given name from the EventSetting.
     * Returns the epoch if no date is stored.
     */
    public Date fetchSyncEventSetting(String settingName) {
        String dateValue = EventSetting.settingValueForName(settingName);

        Date lastSyncDate = null;

        if (dateValue != null) {
            // Only the first 23 characters are parsed. A stored value shorter than 23 characters
            // makes substring throw StringIndexOutOfBoundsException instead of falling back to the
            // epoch.
            String clippedDateValue = dateValue.substring(0, 23);
            lastSyncDate = DateUtility.stringToDate(clippedDateValue);
        }

        // Covers both a missing setting and a null result from parsing.
        if (lastSyncDate == null) {
            lastSyncDate = new Date(0);
        }

        if (DEBUG) {
            CCLogger.log(TAG, "fetchSyncEventSetting", String.format("EventSetting for name = %s with value = %s", settingName, lastSyncDate));
        }

        return lastSyncDate;
    }

    /** Save last sync time to the EventSetting db table.
     * A null date is stored as the epoch.
     */
    public static void persistSyncEventSetting(String settingName, Date syncDateUTC) {
        if (DEBUG) {
            CCLogger.log("Persisting EventSetting for name: " + settingName + " with value: " + syncDateUTC);
        }

        // Reuses the existing row so each name keeps a single setting. A new setting only gets its
        // name here; its value is set below.
        EventSetting lastSyncSetting = EventSetting.settingForName(settingName);
        if (lastSyncSetting == null) {
            lastSyncSetting = new EventSetting();
            lastSyncSetting.setAttributeName(settingName);
        }

        if (syncDateUTC == null) {
            syncDateUTC = new Date(0);
        }

        // Stored in UTC with HUB_DATE_FORMATTER. fetchSyncEventSetting reads back only the first
        // 23 characters of this string, so that prefix must parse as a date.
        String dateString = DateUtility.localDateStringForDateAndFormat(syncDateUTC, DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);

        if (DEBUG) {
            CCLogger.log("persistSyncEventSetting: persisting setting as " + dateString);
        }

        lastSyncSetting.setAttributeValue(dateString);
        // A failed save is logged as a warning and not rethrown, so the caller is not told. A
        // later fetch returns whatever value was stored before.
        try {
            lastSyncSetting.save();
        } catch (Exception e) {
            CCLogger.warn(TAG, "persistSyncEventSetting", "failed to save " + settingName + ": " + e.getMessage());
        }
    }
}

/*
 * Gathers the app's usage reports behind one set of static calls, each of which hands a fixed
 * event name and its details to track, which writes them to CCLogger under this class's tag.
 * Nothing is counted, sent or kept between calls: the increment, duration and row-change calls
 * each log one line like the rest, so callers need no set order and no start-up step.
 */
package com.pelnenix.bearing.analytics;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Arrays;

/**
 * The app's usage metrics. Analytics is an outside service: what the app reports is logged.
 */
public class AnalyticsEngine {

    private static final String TAG = AnalyticsEngine.class.getSimpleName();

    /**
     * Arrays.toString renders the details in brackets. For example, track("downSyncDuration",
     * 1500L) logs "[1500]", and a call with no details logs "[]". A null element prints as "null".
     */
    private static void track(String what, Object... details) {
        CCLogger.log(TAG, what, Arrays.toString(details));
    }

    /** Makes the next start report this build's release. */
    public static void resetReleaseVersion() {
        track("resetReleaseVersion");
    }

    public static void startAnalytics() {
        track("startAnalytics");
    }

    public static void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
        track("externalWebPage", context, url);
    }

    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType action, String eventOid) {
        track("eventDirectory", context, action, eventOid);
    }

    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType action, Object event,
            TrackedParameterValue eventAction) {
        // The same event name as the oid overload, but the whole event object is logged through
        // its toString, followed by the event action.
        track("eventDirectory", context, action, event, eventAction);
    }

    public static void logEventScheduleItem(TrackedParameterContext context, TrackedParameterValue type,
            TrackedParameterValue action, int position, SyncObject item) {
        // Only the item's oid is reported, not the item itself, so item must not be null or the
        // getOid call throws.
        track("scheduleItem", context, type, action, position, item.getOid());
    }

    public static void logAppointment(SyncObject appointment) {
        track("appointment", appointment.getOid());
    }

    public static void logBookmarkMetrics(TrackedActionType action, TrackedParameterContext context, String tableName,
            String elementId) {
        track("bookmark", action, context, tableName, elementId);
    }

    public static void pageViewed(TrackedActionType action, TrackedParameterType viewType, Object page, Object arguments,
            Object values) {
        track("pageViewed", action, viewType, page, arguments, values);
    }

    public static void incrementBigSyncCount() {
        track("bigSync");
    }

    public static void incrementDownSyncCount() {
        track("downSync");
    }

    public static void incrementDownSyncFailureCount() {
        track("downSyncFailure");
    }

    public static void logDownSyncDuration(long milliseconds) {
        // The duration is logged as given, with no conversion, so callers must pass milliseconds.
        track("downSyncDuration", milliseconds);
    }

    public static void logSyncRowChanges(int rows) {
        track("syncRowChanges", rows);
    }
}

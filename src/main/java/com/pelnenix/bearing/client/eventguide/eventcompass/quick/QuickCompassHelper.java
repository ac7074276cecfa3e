/*
 * Works out what the quick compass panel shows for the selected event. It derives a display mode
 * from the event's start and end dates compared with today in the event's time zone, and derives a
 * title, a subtitle and either a detail link or a tab index from the model's activities. update()
 * runs these steps and stores the results in fields that the getters read. Until update() runs,
 * the getters return null, 0 or UNINITIALIZED. The Spanned getters build message text from string
 * resources on each call and do not depend on that stored state.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass.quick;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.eventcompass.QuickCompassModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickCompassHelper {

    private static final String TAG = QuickCompassHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_QUICK_COMPASS;

    public static enum QuickCompassMode {
        UNINITIALIZED,
        DAYS_AWAY,
        STARTS_TOMORROW,
        QUICK_COMPASS,
        NO_ACTIVITIES,
        ITS_OVER
    }

    private String title;
    private String subtitle;
    private String nxUrl;
    private int tab;
    /**
     * Stays UNINITIALIZED until an update() call finds a time zone for the selected event.
     */
    private QuickCompassMode displayMode = QuickCompassMode.UNINITIALIZED;
    private QuickCompassModel model;

    public QuickCompassHelper(QuickCompassModel model) {
        this.model = model;
    }

    public QuickCompassMode getDisplayMode() {
        return this.displayMode;
    }

    public String getNxUrl() {
        return this.nxUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public int getTab() {
        return this.tab;
    }

    /**
     * The event is over when its end date is not in the future, which gives ITS_OVER. A start of
     * today or earlier means the event is running, and the model then picks NO_ACTIVITIES or
     * QUICK_COMPASS. A start of tomorrow gives STARTS_TOMORROW, and any later start gives
     * DAYS_AWAY. For example, an event starting in three days and ending in five gives DAYS_AWAY.
     */
    private void updateDisplayMode() {
        if (DEBUG) {
            CCLogger.log(TAG, "updateDisplayMode", "Updating quick compass display mode");
        }

        TimeZone timeZone = Event.getSelectedEventTimeZone();
        // With no time zone the mode keeps whatever value the previous call left.
        if (timeZone != null) {
            Calendar startCal = Calendar.getInstance(timeZone);
            Calendar endCal = Calendar.getInstance(timeZone);
            Event event = Event.getSelectedEvent();
            // With no selected event both calendars keep the current time.
            if (event != null) {
                long startTime = event.getStartDate().getTime();
                long endTime = event.getEndDate().getTime();
                startCal.setTimeInMillis(startTime);
                endCal.setTimeInMillis(endTime);
            }

            // The end calendar goes through setEndOfDay before the future check, so the test uses
            // that day rather than the exact end time.
            DateUtility.setEndOfDay(endCal);
            if(DateUtility.isInFuture(endCal)) {
                if(DateUtility.isToday(startCal) || DateUtility.isInPast(startCal)) {
                    // A missing model is treated the same as an empty one.
                    if(model == null || model.isEmpty()) {
                        displayMode = QuickCompassMode.NO_ACTIVITIES;
                    } else {
                        displayMode = QuickCompassMode.QUICK_COMPASS;
                    }
                } else if (DateUtility.isTomorrow(startCal)) {
                    displayMode = QuickCompassMode.STARTS_TOMORROW;
                } else {
                    displayMode = QuickCompassMode.DAYS_AWAY;
                }
            } else {
                displayMode = QuickCompassMode.ITS_OVER;
            }

            if (DEBUG) {
                CCLogger.log(TAG, "updateDisplayMode", "Quick compass display mode = " + displayMode);
            }
        }
    }

    /**
     * Html.fromHtml lets markup in the resource string render as styled text.
     */
    public Spanned getNoActivities() {
        String noActivities = ApplicationDelegate.getContext().getResources().getString(R.string.event_guide_no_activities);
        return Html.fromHtml(noActivities);
    }

    /**
     * Counts the days from today to the event start in the event's time zone and formats that
     * count into the message.
     */
    public Spanned getDaysAway() {
        Calendar startCal = Calendar.getInstance(Event.getSelectedEventTimeZone());
        Event event = Event.getSelectedEvent();
        if (event != null) {
            startCal.setTime(event.getStartDate());
        }
        int days = DateUtility.getDaysAwayFromToday(startCal);
        String daysAway = ApplicationDelegate.getContext().getResources().getString(R.string.event_guide_event_days_away_message, days);
        return Html.fromHtml(daysAway);
    }

    public Spanned getHasEnded() {
        Context context = ApplicationDelegate.getContext();
        String hasEnded_part1 = context.getResources().getString(R.string.event_guide_event_ended_message);
        String hasEnded_part2 = context.getResources().getString(R.string.event_guide_smart_feed_still_active_message);
        // The first message is shown in bold, and the second follows on a new line.
        return Html.fromHtml("<b>" + hasEnded_part1 + "</b><br/>" + hasEnded_part2);
    }

    public Spanned getStartsTomorrow() {
        // Unlike the other getters, this text is wrapped as-is with no HTML parsing.
        return new SpannedString(ApplicationDelegate.getContext().getResources().getString(R.string.event_guide_event_starts_tomorrow_message));
    }

    /**
     * The display mode comes first. Title, subtitle and link each reset their own field and read
     * only the model, so they do not depend on one another.
     */
    public void update() {
        updateDisplayMode();
        updateTitle();
        updateSubtitle();
        updateQuickLink();
    }

    /**
     * Nothing is set for a null or empty model (null link, tab 0). If no activity is happening now
     * or upcoming, tab becomes 2 with no link. If exactly one activity is happening now or
     * upcoming, it gets a detail link. Several such activities produce neither.
     */
    private void updateQuickLink() {
        if (DEBUG) {
            CCLogger.log(TAG, "updateQuickLink", "Updating quick compass link");
        }

        nxUrl = null;
        tab = 0;
        if (model != null && !model.isEmpty()) {
            if (!model.isHappeningNow() && !model.isUpcoming()) {
                tab = 2;
            } else if (model.getCount() == 1) {
                // This assumes items are JSONObjects; optString yields an empty string when "oid"
                // is absent.
                nxUrl = NavigatorUrl.detailUrlWithTableNameAndOid("activities", ((JSONObject) model.getItem(0)).optString("oid"));
            }

            if (DEBUG) {
                CCLogger.log(TAG, "updateQuickLink", "Quick compass nxUrl = " + nxUrl + ", tab = " + tab);
            }
        }
    }

    /**
     * Several activities happening now get the shared multiple-activities title. A single activity
     * happening now, or an upcoming first item, uses that item's name. Any other case gets the
     * generic quick compass title.
     */
    private void updateTitle() {
        if (DEBUG) {
            CCLogger.log(TAG, "updateTitle", "Updating quick compass title");
        }

        title = null;
        if (model != null && !model.isEmpty()) {
            if (model.isHappeningNow() && model.getCount() > 1) {
                title = ApplicationDelegate.getContext().getResources().getString(R.string.event_guide_quick_compass_multiple_activities_title);
            } else if (model.isHappeningNow() || model.isUpcoming()) {
                try {
                    // getString throws when "name" is missing, which leaves the title null after
                    // logging.
                    title = ((JSONObject) model.getItem(0)).getString("name");
                } catch (JSONException e) {
                    CCLogger.log(TAG, "getTitle", "Getting title for activity from JSON failed " + e.getMessage());
                }
            } else {
                title = ApplicationDelegate.getContext().getResources().getString(R.string.event_guide_quick_compass_title);
            }

            if (DEBUG) {
                CCLogger.log(TAG, "updateTitle", "Quick compass title = " + title);
            }
        }
    }

    /**
     * Activities happening now get a fixed message. Upcoming ones show the first item's start
     * time. Anything else uses the first item's "message" field. An empty or null model leaves the
     * subtitle null.
     */
    private void updateSubtitle() {
        if (DEBUG) {
            CCLogger.log(TAG, "updateSubtitle", "Updating quick compass subtitle");
        }

        subtitle = null;
        if (model != null && !model.isEmpty()) {
            int count = model.getCount();
            Resources resources = ApplicationDelegate.getContext().getResources();
            if (model.isHappeningNow()) {
                subtitle = resources.getString(R.string.event_guide_quick_compass_happening_now_message);
            } else if (model.isUpcoming()) {
                JSONObject item = (JSONObject) model.getItem(0);
                if (item != null) {
                    if (count == 1) {
                        subtitle = item.optString("startTime");
                    } else {
                        // The first item is shown by its start time and the rest are counted. With
                        // 3 items, quantity 2 and argument 2 are passed along with the first start
                        // time.
                        subtitle = resources.getQuantityString(com.pelnenix.app0V0rELgfuM.R.plurals.cc_upcoming_subtitle, count - 1, count - 1, item.optString("startTime"));
                    }
                }
            } else {
                try {
                    // If "message" is absent, the exception is logged and the subtitle stays null.
                    subtitle = ((JSONObject) model.getItem(0)).getString("message");
                } catch (JSONException e) {
                    CCLogger.log(TAG, "getSubtitle", "Getting subtitle for notification from JSON failed " + e.getMessage());
                }
            }

            if (DEBUG) {
                CCLogger.log(TAG, "updateSubtitle", "Quick compass subtitle = " + subtitle);
            }
        }
    }
}

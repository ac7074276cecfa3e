/*
 * Drives the home screen's quick compass card through an event's phases and checks its text after
 * each change. The event's start and end dates are set relative to today in London time. The
 * sessions' start and end times are set relative to one instant taken when the test is created.
 * The card is read only through show, which writes both dates, calls refresh and then reads the
 * title and subtitle. Any times calls must therefore come before the show whose result they
 * affect. The phases run in order: upcoming, tomorrow, under way with a session on, a next session
 * later today, nothing left today, and ended.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass.quick;

import android.content.ContentValues;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The test moves the event's dates and the sessions' times around the real clock. */
@RunWith(RobolectricTestRunner.class)
public class QuickCompassCardTest {

    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    /**
     * Taken once, so every session offset and the expected "next" time on the card are measured
     * from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private Event event;
    private QuickCompassCardView card;

    private static String format(String pattern, String zone, Date date) {
        // The US locale fixes the AM/PM and digit text, so the expected strings do not depend on
        // the machine's default locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(date);
    }

    /** @return the card's texts, the event running from today + firstDay to today + lastDay */
    private String show(int firstDay, int lastDay) {
        // The loop runs twice: pass 0 writes start_date at firstDay and pass 1 writes end_date at
        // lastDay. Each pass starts from a fresh Calendar, so the offsets count from today and do
        // not add up; show(-1, 1) runs the event from yesterday to tomorrow.
        for (int i = 0; i < 2; i++) {
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
            day.add(Calendar.DATE, i == 0 ? firstDay : lastDay);
            event.put(i == 0 ? "start_date" : "end_date", format("yyyy-MM-dd", "Europe/London", day.getTime()));
        }
        // Refresh comes after both dates are written, so the texts read below reflect the new
        // dates.
        card.refresh();
        TextView subtitle = (TextView) card.findViewById(R.id.quick_compass_subtitle);
        // The subtitle is appended after " | " only when it is visible, so a card with a hidden
        // subtitle yields the title alone, as in the countdown and ended cases.
        return ((TextView) card.findViewById(R.id.quick_compass_title)).getText()
                + (subtitle.getVisibility() == TextView.VISIBLE ? " | " + subtitle.getText() : "");
    }

    /** Moves the session to start and end the given milliseconds from the test's start. */
    private void times(String oid, long start, long end) {
        ContentValues values = new ContentValues();
        // Session times are stored as UTC text with milliseconds. The card must convert them to
        // London time to match the h:mm a text expected later.
        values.put("start_datetime", format("yyyy-MM-dd HH:mm:ss.SSS", "UTC", new Date(now + start)));
        values.put("end_datetime", format("yyyy-MM-dd HH:mm:ss.SSS", "UTC", new Date(now + end)));
        // The row is matched by oid; an oid with no row updates nothing and the test goes on with
        // the old times.
        StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, "activities",
                values, "oid = ?", new String[] {oid});
    }

    @Test
    public void countsTheDaysSaysTomorrowShowsWhatIsOnNowOrNextAndSaysWhenItIsOver() {
        event = AppFixture.openEvent();
        card = (QuickCompassCardView) new AppHost().open("nx://home").findViewById(R.id.home_quick_compass);

        // Five days out gives a counted message, while one day out gives the separate "tomorrow"
        // wording.
        assertEquals("The event starts in 5 days.", show(5, 7));
        assertEquals("The event starts tomorrow.", show(1, 3));

        // under way: the session on now opens on a tap; the briefing is for speakers only
        times("act-keynote", -HOUR, HOUR);
        // The briefing runs from 30 minutes before to 30 minutes after, inside the keynote's hour
        // either side, so two sessions are on at once.
        times("act-speaker-briefing", -HOUR / 2, HOUR / 2);
        assertEquals("Opening Keynote | Happening now", show(-1, 1));
        // Tapping while a session is on must start the detail screen for that session's row.
        card.performClick();
        assertEquals("nx://detail?tableName=activities&oid=act-keynote",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // nothing on now: the next sessions, which start at the same time
        // "next" is later today: five minutes from now, or sooner just before midnight
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        midnight.setTimeInMillis(now);
        // With the lenient Calendar, hour 24 rolls over to 00:00 of the next London day, so this
        // is the coming midnight.
        midnight.set(Calendar.HOUR_OF_DAY, 24);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The next start must still be today. At 10:00 soon is 5 minutes; at 23:56 only 4 minutes
        // are left, so soon is half of that, 2 minutes.
        long soon = Math.min(5 * MINUTE, (midnight.getTimeInMillis() - now) / 2);
        // The keynote ended a minute ago and the briefing's half hour is past, so no session is on
        // now.
        times("act-keynote", -HOUR, -MINUTE);
        // Both workshops start at the same moment, so the card names one and counts the other as
        // "1 more activity".
        times("act-workshop-maps", soon, HOUR);
        times("act-workshop-data", soon, HOUR);
        String next = format("h:mm a", "Europe/London", new Date(now + soon));
        assertEquals("Workshop: Data on the Go | " + next + " and 1 more activity", show(-1, 1));
        card.performClick();
        // getNextStartedActivity took the keynote's intent off the queue earlier, so null here
        // means this tap started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With every session over while the event is still running, the card falls back to saying
        // nothing is on.
        times("act-workshop-maps", -HOUR, -MINUTE);
        times("act-workshop-data", -HOUR, -MINUTE);
        assertEquals("There are no activities right now.", show(-1, 1));
        // An end date of yesterday marks the event as over, whatever the sessions' times.
        assertEquals("This event has ended.\nYou can still browse the event guide.", show(-5, -1));
    }
}

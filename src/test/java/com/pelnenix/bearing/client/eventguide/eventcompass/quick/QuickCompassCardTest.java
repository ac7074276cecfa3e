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

    private final long now = System.currentTimeMillis();
    private Event event;
    private QuickCompassCardView card;

    private static String format(String pattern, String zone, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(date);
    }

    /** @return the card's texts, the event running from today + firstDay to today + lastDay */
    private String show(int firstDay, int lastDay) {
        for (int i = 0; i < 2; i++) {
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
            day.add(Calendar.DATE, i == 0 ? firstDay : lastDay);
            event.put(i == 0 ? "start_date" : "end_date", format("yyyy-MM-dd", "Europe/London", day.getTime()));
        }
        card.refresh();
        TextView subtitle = (TextView) card.findViewById(R.id.quick_compass_subtitle);
        return ((TextView) card.findViewById(R.id.quick_compass_title)).getText()
                + (subtitle.getVisibility() == TextView.VISIBLE ? " | " + subtitle.getText() : "");
    }

    /** Moves the session to start and end the given minutes from the test's start. */
    private void times(String oid, int startMinutes, int endMinutes) {
        ContentValues values = new ContentValues();
        values.put("start_datetime", format("yyyy-MM-dd HH:mm:ss.SSS", "UTC", new Date(now + startMinutes * 60000L)));
        values.put("end_datetime", format("yyyy-MM-dd HH:mm:ss.SSS", "UTC", new Date(now + endMinutes * 60000L)));
        StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, "activities",
                values, "oid = ?", new String[] {oid});
    }

    @Test
    public void countsTheDaysSaysTomorrowShowsWhatIsOnNowOrNextAndSaysWhenItIsOver() {
        event = AppFixture.openEvent();
        card = (QuickCompassCardView) new AppHost().open("nx://home").findViewById(R.id.home_quick_compass);

        assertEquals("The event starts in 5 days.", show(5, 7));
        assertEquals("The event starts tomorrow.", show(1, 3));

        // under way: the session on now opens on a tap; the briefing is for speakers only
        times("act-keynote", -60, 60);
        times("act-speaker-briefing", -30, 30);
        assertEquals("Opening Keynote | Happening now", show(-1, 1));
        card.performClick();
        assertEquals("nx://detail?tableName=activities&oid=act-keynote",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // nothing on now: the next sessions, which start at the same time
        times("act-keynote", -60, -1);
        times("act-workshop-maps", 5, 60);
        times("act-workshop-data", 5, 60);
        String next = format("h:mm a", "Europe/London", new Date(now + 5 * 60000L));
        assertEquals("Workshop: Data on the Go | " + next + " and 1 more activity", show(-1, 1));
        card.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        times("act-workshop-maps", -60, -1);
        times("act-workshop-data", -60, -1);
        assertEquals("There are no activities right now.", show(-1, 1));
        assertEquals("This event has ended.\nYou can still browse the event guide.", show(-5, -1));
    }
}

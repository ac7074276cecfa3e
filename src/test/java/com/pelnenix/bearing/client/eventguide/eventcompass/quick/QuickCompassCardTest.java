package com.pelnenix.bearing.client.eventguide.eventcompass.quick;

import android.content.ContentValues;
import android.content.Intent;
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

/** The tests move the event's dates and the sessions' times around the real clock. */
@RunWith(RobolectricTestRunner.class)
public class QuickCompassCardTest {

    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

    private final long now = System.currentTimeMillis();
    private Event event;
    private QuickCompassCardView card;

    /** @return the card's texts, the event running from today + firstDay to today + lastDay */
    private String show(int firstDay, int lastDay) {
        event.put("start_date", day(firstDay));
        event.put("end_date", day(lastDay));
        card.refresh();
        TextView subtitle = (TextView) card.findViewById(R.id.quick_compass_subtitle);
        return ((TextView) card.findViewById(R.id.quick_compass_title)).getText()
                + (subtitle.getVisibility() == TextView.VISIBLE ? " | " + subtitle.getText() : "");
    }

    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance(LONDON);
        day.add(Calendar.DATE, fromToday);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(LONDON);
        return format.format(day.getTime());
    }

    /** Moves the session to start and end the given minutes from the test's start. */
    private Date times(String oid, int startMinutes, int endMinutes) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start = new Date(now + startMinutes * 60000L);
        ContentValues values = new ContentValues();
        values.put("start_datetime", utc.format(start));
        values.put("end_datetime", utc.format(new Date(now + endMinutes * 60000L)));
        StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, "activities",
                values, "oid = ?", new String[] {oid});
        return start;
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
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("nx://detail?tableName=activities&oid=act-keynote", detail.getDataString());

        // nothing on now: the next sessions, which start at the same time
        times("act-keynote", -60, -1);
        Date next = times("act-workshop-maps", 5, 60);
        times("act-workshop-data", 5, 60);
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.getDefault());
        time.setTimeZone(LONDON);
        assertEquals("Workshop: Data on the Go | " + time.format(next) + " and 1 more activity", show(-1, 1));
        card.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        times("act-workshop-maps", -60, -1);
        times("act-workshop-data", -60, -1);
        assertEquals("There are no activities right now.", show(-1, 1));
        assertEquals("This event has ended.\nYou can still browse the event guide.", show(-5, -1));
    }
}

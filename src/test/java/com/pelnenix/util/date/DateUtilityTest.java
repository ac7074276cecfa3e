/*
 * Robolectric test of DateUtility's parsing, formatting and day counting, with and without a
 * selected Event. Without an event, counting days throws EventNotSelectedException and formatting
 * uses the device's zone. The test then selects an event in Asia/Tokyo: hub date strings are read
 * as UTC and shown at Tokyo wall-clock time. unselect clears the selected event after the test so
 * later tests start with none.
 */
package com.pelnenix.util.date;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.exception.EventNotSelectedException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DateUtilityTest {

    @After
    public void unselect() {
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void readsHubDatesAsUtcAndShowsAndCountsThemInTheSelectedEventsZone() {
        try {
            // fail is reached only if no EventNotSelectedException is thrown, which happens only
            // when no event is selected.
            DateUtility.getDaysAwayFromEachOther(Calendar.getInstance(), Calendar.getInstance());
            fail("days are counted in the selected event's zone");
        } catch (EventNotSelectedException expected) {
        }
        // without an event, in the device's zone
        Date now = new Date();
        // The reference SimpleDateFormat uses the JVM's default zone, the same zone
        // formattedTimestamp must use when no event is selected.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd h a").format(now), DateUtility.formattedTimestamp("yyyy-MM-dd h a", now));
        Event event = new Event();
        event.put("time_zone", "Asia/Tokyo");
        Event.setSelectedEvent(event);
        TimeZone tokyo = Event.getSelectedEventTimeZone();

        // the hub's dates, with or without a zone, are UTC
        Date start = DateUtility.stringToDate("2027-01-12 00:30:00.000");
        // Space-separated, "T" with "Z", and "T" without a zone all parse to the same UTC instant;
        // unparseable text gives null.
        assertEquals(start, DateUtility.stringToDate("2027-01-12T00:30:00Z"));
        assertEquals(start, DateUtility.stringToDate("2027-01-12T00:30:00"));
        assertNull(DateUtility.stringToDate("soon"));
        assertEquals("2027-01-12T00:30:00Z", DateUtility.formatDatetimeForRESTURL(start));

        // shown at the event's wall-clock time
        assertEquals("2027-01-12 9 AM", DateUtility.formattedTimestamp("yyyy-MM-dd h a", start));
        // 00:30 UTC is 09:30 in Tokyo (UTC+9, no daylight saving), which "h a" prints as 9 AM on
        // the same date; one hour later, the end is 10:30 AM.
        Date end = new Date(start.getTime() + 3600000);
        assertEquals("Tue, Jan 12, 9:30 AM - 10:30 AM", DateUtility.formatDisplayableStartAndEndDate(start, end, tokyo));
        // A null end is shown as "?".
        assertEquals("9:30 AM - ?", DateUtility.formatDisplayableStartAndEndTime(start, null));

        // today and tomorrow in the event's zone
        Calendar tomorrow = Calendar.getInstance(tokyo);
        // Starts from now in Tokyo, so "tomorrow" is one Tokyo calendar day ahead, whatever the
        // device's zone.
        tomorrow.add(Calendar.DATE, 1);
        assertTrue(DateUtility.isTomorrow(tomorrow));
        assertFalse(DateUtility.isToday(tomorrow));
        assertEquals(1, DateUtility.getDaysAwayFromToday(tomorrow));
        Calendar from = Calendar.getInstance(tokyo);
        from.set(2027, Calendar.DECEMBER, 31);
        Calendar to = Calendar.getInstance(tokyo);
        to.set(2029, Calendar.JANUARY, 1);
        // From 31 Dec 2027 to 1 Jan 2028 is 1 day, and 2028 is a leap year of 366 days, giving
        // 367.
        assertEquals(367, DateUtility.getDaysAwayFromEachOther(from, to));
    }
}

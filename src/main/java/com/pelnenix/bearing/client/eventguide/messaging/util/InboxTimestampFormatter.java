/*
 * Turns message timestamps into short inbox labels. timestampForTime checks the cases in a fixed
 * order and the first match wins: a time of day for today, a localized "yesterday" string, a full
 * weekday name for anything after a cutoff set seven days before the formatter was built, and
 * otherwise the locale's date format. The long overload wraps the millis in a Time and delegates
 * to the Time overload.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util;

import android.content.Context;
import android.text.format.Time;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.date.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class InboxTimestampFormatter {

    public InboxTimestampFormatter(Context context) {
        // The date format comes from the context, so it follows the device's locale and date
        // settings.
        dateFormatter = android.text.format.DateFormat.getDateFormat(context);
        Calendar calendar = Calendar.getInstance();
        // The cutoff is fixed at construction: a formatter built Wednesday at 10:00 uses the
        // previous Wednesday at 10:00 for as long as the instance lives.
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        lastWeekTime = new Time();
        lastWeekTime.set(calendar.getTimeInMillis());
    }

    /**
     * "h:mm a" gives labels such as "5:24 PM" and "EEEE" gives a full weekday name such as
     * "Monday".
     */
    final DateFormat timeOfDayFormatter = new SimpleDateFormat("h:mm a");
    final DateFormat dayOfWeekFormatter = new SimpleDateFormat("EEEE");
    final DateFormat dateFormatter;
    Time lastWeekTime;

    public String timestampForTime(long time) {
        Time cTime = new Time();
        cTime.set(time);

        return timestampForTime(cTime);
    }

    public String timestampForTime(Time time) {
        // Order matters: yesterday is also after the weekly cutoff, so testing isLastWeek first
        // would show yesterday as a weekday name.
        if (isToday(time)) {
            return timeAsHourMinute(time);
        }
        else if (isYesterday(time)) {
            // The string is read through the application context, not the context passed to the
            // constructor.
            return ApplicationDelegate.getContext().getString(R.string.messaging_timestamps_yesterday);
        }
        else if (isLastWeek(time)) {
            return timeAsDayOfWeek(time);
        }
        else {
            return timeAsDate(time);
        }
    }

    private boolean isToday(Time time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.toMillis(true));
        return DateUtility.isToday(calendar);
    }

    private String timeAsDate(Time time) {
        return dateFormatter.format(new Date(time.toMillis(true)));
    }

    private String timeAsDayOfWeek(Time time) {
        return dayOfWeekFormatter.format(new Date(time.toMillis(true)));
    }

    private String timeAsHourMinute(Time time) {
        return timeOfDayFormatter.format(new Date(time.toMillis(true)));
    }

    protected boolean isLastWeek(Time time) {
        // The comparison is strict, so a time exactly at the cutoff falls through to the date
        // format.
        return lastWeekTime.before(time);
    }

    protected boolean isYesterday(Time time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.toMillis(true));
        return DateUtility.isYesterday(calendar);
    }
}

/*
 * Formats dates for display, storage and REST URLs, parses date strings, and answers calendar
 * questions such as whether a time is today or how many days apart two calendars are. Shared
 * static SimpleDateFormat instances are reused, and the methods that change a shared formatter's
 * pattern or zone do so while synchronized on that formatter. stringToDate instead draws
 * per-thread UTC parsers from DateFormatHolder. Most comparisons with "now" build a calendar in
 * the zone from Event.getSelectedEventTimeZone(), so results depend on which event is selected;
 * when none is, some paths log, return false or throw EventNotSelectedException. The start/end
 * display methods print "?" for a null date or for the epoch instant.
 */
package com.pelnenix.util.date;

import android.text.format.DateFormat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.exception.EventNotSelectedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Utility class for all the date functions used in the application
 *
 */
public abstract class DateUtility implements DateFormatterConstants {
    /**
     * Log tag passed to CCLogger.error when no event is selected in getCalendarForSelectedEvent.
     */
    private static final String TAG = DateUtility.class.getSimpleName();

    /**
     * Needs a full match of date, 'T' and seconds with nothing after it, so strings that already
     * carry a zone or fractional seconds are left alone by stringToDate.
     */
    public static final Pattern DATE_PATTERN_NO_TIMEZONE = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}$");

    /**
     * All shared formatters use Locale.US, so month and weekday names stay English whatever the
     * device locale. None has a zone set here, so each formats in the zone it currently holds: the
     * device default from creation, until a method such as localDateStringForDateAndFormat changes
     * it.
     */
    public static final SimpleDateFormat MESSAGE_DATE_FORMATTER = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Same pattern as DATE_ONLY_FORMATTER_DB but a separate instance, because
     * formatDateToDeviceTimezone resets this one's zone on every call and would otherwise disturb
     * users of the other.
     */
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Unquoted Z prints a numeric offset such as "+0000" or "-0500", so the text records the
     * formatter's current zone.
     */
    public static final SimpleDateFormat ISO8601_FULL_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    public final static SimpleDateFormat PATTERN_READABLE_TIME_DATEFORMAT = new SimpleDateFormat("h:mm a", Locale.US);
    public final static SimpleDateFormat PATTERN_SCHEDULE_HOUR_DATEFORMAT = new SimpleDateFormat("h a", Locale.US);
    /**
     * The quoted 'Z' is a literal letter, not an offset, so the clock time shown comes from
     * whatever zone is set; formatDatetimeForRESTURL supplies UTC_TZ before formatting.
     */
    public final static SimpleDateFormat PATTERN_REST_URL_DATETIME_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public final static SimpleDateFormat PATTERN_MONTH_YEAR_DATEFORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);
    public final static SimpleDateFormat PATTERN_EVENT_DATES_HEADER = new SimpleDateFormat("EEE, MMM dd", Locale.US);
    /**
     * Starts with an empty pattern; formattedTimestamp applies the real pattern and zone under
     * this object's lock on every call, so its state between calls is whatever the last caller
     * left.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);

    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_WITH_DAY = new SimpleDateFormat("EEE, MMM d", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_DAY_ONLY = new SimpleDateFormat("EEE", Locale.US);

    /**
     * These three share one pattern but are distinct instances, so each can be given its own zone
     * without affecting the others.
     */
    public static final SimpleDateFormat HUB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static final SimpleDateFormat EVENT_DATE_FORMATTER_APPENDED_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Same literal-'Z' pattern as PATTERN_REST_URL_DATETIME_DATEFORMAT, so the suffix matches the
     * clock time only when this instance holds UTC.
     */
    public static final SimpleDateFormat ZULU_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);


    /*
    * Patterns tried in order when parsing a date string; the first one that
    * consumes any input wins.
    */
    public static final String[] DATE_PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd zzz",
            "yyyy-MM-dd HH:mm:ss Z",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyy-MM-dd",
            "EEE MMM d HH:mm:ss yyyy",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss zzz",};

    /**
     * Given to every parser in stringToDate. SimpleDateFormat maps a two-digit year into the 100
     * years starting here, so "99" parses as 2099 and "00" as 2000. Only the "yy" pattern in
     * DATE_PARSE_PATTERNS is affected; "yyy" and "yyyy" read years literally.
     */
    private static final Date DEFAULT_TWO_DIGIT_YEAR_START;

    static {
        // Two-digit years are interpreted relative to 2000-01-01 00:00:00.000 UTC.
        Calendar calendar = Calendar.getInstance();
        // The zone is set before the fields, so the fields below are read as UTC wall-clock values
        // rather than device-local ones.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Month 0 is January. This call leaves the millisecond field at its value from "now",
        // which is why the next line clears it.
        calendar.set(2000, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DEFAULT_TWO_DIGIT_YEAR_START=calendar.getTime();
    }

    /**
     * Null in, null out; otherwise formats under the shared formatter's lock with UTC_TZ, giving
     * text like "2000-01-01T14:30:00Z".
     */
    public static String formatDatetimeForRESTURL(Date theDate) {
        if (theDate == null) {
            return null;
        }

        return localDateStringForDateAndFormat(theDate, PATTERN_REST_URL_DATETIME_DATEFORMAT, UTC_TZ);
    }

    /**
     * Always asks for 12-hour output, so the device's 24-hour setting has no effect here; null
     * date or zone gives null.
     */
    public static String formatTimeOnly(Date theDate, TimeZone tz) {
        return formatTimeOnly(theDate, tz, false);
    }


    /**
     * Returns a string of formatted time ("h:mm a") for a given date with
     * the proper time zone.
     *
     * @param theDate      The date to use to format time
     * @param tz           The time zone of the selected event
     * @param use24HourClock If true, and military time is enabled, this will show "HH:mm" instead of "h:mm a".
     * @return The formatted time string. If the date param is null, returns null.
     */
    static String formatTimeOnly(Date theDate, TimeZone tz, boolean use24HourClock) {
        String formattedTime = null;
        if (theDate != null && tz != null) {
            // Uses the device locale, unlike the Locale.US constants, so AM/PM markers are
            // localized. Each call builds its own formatter, so no lock is needed.
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
            // 24-hour output needs both the caller's flag and the device's 24-hour setting; with
            // the flag false the device setting is ignored.
            if (use24HourClock && isMilitaryTimeEnabled()) {
                formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                formatter.setTimeZone(tz);
            }

            // Applied to whichever formatter was chosen, so the text is wall-clock time in tz. For
            // example, an instant at 14:30 UTC with a zone five hours behind UTC gives "9:30 AM".
            formatter.setTimeZone(tz);
            formattedTime = formatter.format(theDate);
        }

        return formattedTime;
    }

    /**
     * Uses the shared hour formatter as is, with no zone set here, so output such as "3 PM" is in
     * the zone that formatter currently holds.
     */
    public static String formatScheduleHour(Date theDate) {
        if (theDate == null) return null;

        return PATTERN_SCHEDULE_HOUR_DATEFORMAT.format(theDate);
    }


    /**
     * @param dateString The string to parse and turn into a date. If this string has
     *                   "'" as the first and last char, those chars will be removed
     *                   before parsing.
     * @return A date, parsed using the pattern matching logic of the class, or null
     * if no format matched or the dateString param was null/empty.
     */
    public static Date stringToDate(String dateString) {
        // Checked first, so the regex and the parser loop never see null or empty text.
        if (dateString == null || dateString.length() == 0) return null;

        // Runs before the quote stripping below, so it tests the string exactly as passed in.
        final Matcher m = DATE_PATTERN_NO_TIMEZONE.matcher(dateString);
        if (m.matches()) {
            // defaulting to UTC
            dateString = dateString + "Z";
        }

        Date date = null;

        // The length check keeps a lone "'" from reaching substring(1, 0), which would throw. An
        // input of "''" becomes empty, no pattern can consume it, and null is returned.
        if (dateString.length() > 1 &&
                dateString.startsWith("'") &&
                dateString.endsWith("'")) {
            dateString = dateString.substring(1, dateString.length() - 1);
        }

        //look through the parse patterns, return the first successful interpretation.
        for (final String dateFormat : DATE_PARSE_PATTERNS) {
            // Cached per thread and set to UTC by DateFormatHolder, so zone-less text is read as
            // UTC. The same instance is reused on later calls on this thread, so the two-digit
            // start is set again every time.
            final SimpleDateFormat dateParser = DateFormatHolder.formatFor(dateFormat);
            dateParser.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);

            // parse(String, ParsePosition) does not throw. Success is detected by the index moving
            // past 0, and any text after the consumed part is ignored, so entry order in
            // DATE_PARSE_PATTERNS decides which reading wins.
            final ParsePosition pos = new ParsePosition(0);
            final Date result = dateParser.parse(dateString, pos);

            if (pos.getIndex() != 0) {
                date = result;
                break;
            }
        }
        return date;
    }

    /**
     * Note the argument order: the text comes first and the patterns last, the reverse of the
     * other overloads. Patterns are tried in the order given and the first non-null result is
     * kept. One summary warning is logged only if all fail, including when no patterns are passed.
     */
    public static Date stringToDate(String stringToParse, TimeZone timeZone, String...patterns) {
        Date toReturn = null;
        for(String pattern: patterns) {
            toReturn = stringToDate(pattern, stringToParse, timeZone, false);
            if(toReturn != null) {
                break;
            }
        }

        if (toReturn == null) {
            CCLogger.warn(String.format("DateUtility.stringToDate : failed to parse date.  patterns : %s, string to parse : %s, ", Arrays.toString(patterns), stringToParse));
        }

        return toReturn;
    }

    /**
     * Pattern first, then text; delegates to the four-argument form.
     */
    public static Date stringToDate(String pattern, String stringToParse, TimeZone timeZone) {
        return stringToDate(pattern, stringToParse, timeZone, true);
    }

    /**
     * Builds a fresh Locale.US formatter in the caller's zone, so no shared state is touched. The
     * text must parse from its first character, though trailing text is ignored. A ParseException
     * is logged and gives null, while any null argument gives null without a log entry.
     */
    public static Date stringToDate(String pattern, String stringToParse, TimeZone timeZone, boolean logError) {
        Date parsedDate = null;
        if(pattern != null && stringToParse != null && timeZone != null) {
            final SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setTimeZone(timeZone);

            try {
                parsedDate = formatter.parse(stringToParse);
            } catch (ParseException e) {
                CCLogger.warn(String.format("DateUtility.stringToDate : pattern : %s, string to parse : %s, exception : %s", pattern, stringToParse, e.getMessage()));
            }
        }

        return parsedDate;
    }

    /**
     * Returns a string of formatted date ("MM/dd/yyyy") for a given date, or null if the date is null.
     */
    public static String formatSqlRepresentationOfDate(Date theDate) {
        // Month/day/year with zero padding from the shared formatter, in whatever zone it
        // currently holds.
        return theDate == null ? null : LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT.format(theDate);
    }

    /**
     * Null or empty text returns null before any conversion. Otherwise SyncDateHelper.getDate
     * turns the text into a Date in tz, and the Date overload does the formatting.
     */
    public static String formatMediumDate(String date, TimeZone tz) {
        if(StringUtility.isNullOrEmpty(date)) {
            return null;
        }
        final Date dateAsDate = SyncDateHelper.getDate(date, tz);

        return formatMediumDate(dateAsDate, tz);
    }

    public static String formatMediumDate(Date date, TimeZone tz) {
        if (date == null) {
            return null;
        } else {
            // Android returns a medium date formatter for the device locale on each call, so the
            // layout follows the user's settings, not a fixed pattern.
            final java.text.DateFormat mediumFormat = DateFormat.getMediumDateFormat(ApplicationDelegate.getContext());
            if(!isDistantPast(date)){
                // The zone is set on the formatter that Android returns, and that same formatter
                // is used below; the epoch sentinel skips the zone change.
                mediumFormat.setTimeZone(tz);
            }
            return mediumFormat.format(date);
        }
    }

    /**
     * True only for exactly epoch millisecond 0, which the display methods treat as "unknown".
     * Null starts compareValue at 1 and so gives false, and any other instant, even an earlier
     * one, also gives false.
     */
    public static boolean isDistantPast(Date date) {
        int compareValue = 1;
        if(date != null){
            compareValue = date.compareTo(new Date(0));
        }

        return compareValue == 0;
    }

    /**
     * Holding the formatter's lock across setTimeZone and format stops another caller of this
     * method from swapping the zone in between. The new zone stays on the shared formatter after
     * return. A null date or formatter gives null.
     */
    public static String localDateStringForDateAndFormat(Date date, SimpleDateFormat dateFormat, TimeZone timeZone) {
        String toReturn = null;
        if (date != null && dateFormat != null) {
            synchronized (dateFormat) {
                dateFormat.setTimeZone(timeZone);
                toReturn = dateFormat.format(date);
            }
        }

        return toReturn;
    }

    /**
     * Only the calendar's instant is used; its own zone is replaced by the selected event's zone
     * in the Date overload.
     */
    public static String formattedTimestamp(final String pattern, final Calendar dateToFormat) {
        return dateToFormat != null ? formattedTimestamp(pattern, dateToFormat.getTime()) : null;
    }

    /**
     * Returns null if either argument is null. The pattern and zone are both changed on one shared
     * formatter, so both changes and the format call sit inside one synchronized block.
     */
    public static String formattedTimestamp(final String pattern, final Date dateToFormat) {
        String timestamp = null;

        if (pattern != null && dateToFormat != null) {
            synchronized (formatter) {
                formatter.applyPattern(pattern);

                final TimeZone timezone = Event.getSelectedEventTimeZone();

                // By setting the timezone, our date will be shifted to match the
                // timezone of the selected event, or the device's without one.
                formatter.setTimeZone(timezone != null ? timezone : TimeZone.getDefault());

                timestamp = formatter.format(dateToFormat);
            }
        }

        return timestamp;
    }

    /**
     * The possibly null event zone goes to SyncDateHelper.getDate; the UTC fallback below applies
     * only to formatting. Output looks like "Wed at 3:20 PM", or "Wed, May 16, at 3:20 PM" when
     * the start is seven or more days ahead, because the longer form carries its own trailing
     * comma.
     */
    public static String formatDisplayableStartDate(String startTime) {
        TimeZone tz = Event.getSelectedEventTimeZone();

        final Date startDate = SyncDateHelper.getDate(startTime, tz);

        if (tz == null) {
            tz = TimeZone.getTimeZone("UTC");
        }

        StringBuilder duration = new StringBuilder();

        if (startDate == null || isDistantPast(startDate)) {
            duration.append("?");
        } else {
            duration.append(formatDisplayableDayOnly(startDate, tz)).append(" at ");
            duration.append(formatTimeOnly(startDate, tz));
        }

        return duration.toString();
    }

    /**
     * Reads the selected event's zone three times, once for each parse and once for formatting.
     */
    public static String formatDisplayableStartAndEndDate(String startTime, String endTime) {
        final Date startDate = SyncDateHelper.getDate(startTime, Event.getSelectedEventTimeZone());
        final Date endDate = SyncDateHelper.getDate(endTime, Event.getSelectedEventTimeZone());

        return formatDisplayableStartAndEndDate(startDate, endDate, Event.getSelectedEventTimeZone());
    }

    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone tz) {
        return formatDisplayableStartAndEndDate(startDate, endDate, tz, false);
    }

    /**
     * Output looks like "Wed, May 16, 3:20 PM - 5:00 PM" on one day, or "... - Thu, May 17, 9:00
     * AM" across days. With a missing start but a valid end, isOnDifferentDay returns true, so the
     * end's date is printed after "? - ".
     */
    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone tz,
                                                          boolean use24HourClock) {
        if (tz == null) {
            tz = TimeZone.getTimeZone("UTC");
        }

        StringBuilder duration = new StringBuilder();

        // Append the starting day
        if (startDate == null || isDistantPast(startDate)) {
            duration.append("?");
        } else {
            duration.append(formatDisplayableDate(startDate, tz)).append(", ");
            duration.append(formatTimeOnly(startDate, tz, use24HourClock));
        }

        // Append the dash
        duration.append(" - ");

        // Append the end day
        if (endDate == null || isDistantPast(endDate)) {
            duration.append("?");
        } else {
            // Don't print the day if it isn't different from the starting day
            if (isOnDifferentDay(startDate, endDate, tz)) {
                duration.append(formatDisplayableDate(endDate,tz)).append(", ");
            }

            duration.append(formatTimeOnly(endDate, tz, use24HourClock));
        }

        return duration.toString();
    }

    /*
     * Returns the string containing the short weekday, month and day of the given date.
     * The given format looks like "EEE, MMM d", localized for the device.
     */
    static String formatDisplayableDate(Date startDate, TimeZone tz) {
        // getBestDateTimePattern reorders and punctuates the skeleton for the device locale, so
        // field order may differ from "EEE, MMM d"; a new formatter is built per call.
        final String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, MMM d");
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());

        formatter.setTimeZone(tz);
        return formatter.format(startDate);
    }

    static String formatDisplayableDayOnly(Date startDate, TimeZone tz) {
        // "Today" is taken as now in tz, and the start is placed in the same zone so both are
        // measured on one calendar.
        final Calendar todayCal = Calendar.getInstance(tz);

        final Calendar startCal = Calendar.getInstance(tz);
        startCal.setTime(startDate);

        return formatDisplayableDayOnly(todayCal, startCal, tz);
    }

    /**
     * cal1 is the reference and cal2 the date shown. getDaysAwayFromEachOther throws
     * EventNotSelectedException when no event is selected, so this path needs a selected event.
     * The gap is signed: a cal2 ten days before cal1 gives -10, which is under 7, so past dates
     * get the short weekday form.
     */
    static String formatDisplayableDayOnly(Calendar cal1, Calendar cal2, TimeZone tz) {
        String returnStr;

        // If it's more than a week away, use the format SHORT weekday (ex. "Wed, May 16")
        if ( getDaysAwayFromEachOther(cal1, cal2) >= 7) {
            // Use the format "Wed, May 16" (short day only, followed by month and date)
            final String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, MMM d");
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());

            formatter.setTimeZone(tz);
            returnStr = formatter.format(cal2.getTime()) + ",";
        } else {
            // Use the format "Wed" (short day only)
            final String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE");
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());

            formatter.setTimeZone(tz);
            returnStr = formatter.format(cal2.getTime());
        }

        return returnStr;
    }

    /**
     * Starts as true, so a null start or end counts as "different day" and the caller prints the
     * end date. Both calendars share one zone, with the device default used for null, so the day
     * boundary is judged in that zone.
     */
    private static boolean isOnDifferentDay(Date startDate, Date endDate, TimeZone tz) {
        boolean isOnDifferentDay = true;

        if (startDate != null && endDate != null) {
            Calendar startCal = Calendar.getInstance();
            tz = (tz == null) ? TimeZone.getDefault() : tz;
            startCal.setTimeZone(tz);
            startCal.setTime(startDate);

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeZone(tz);
            endCal.setTime(endDate);

            if (isSameDay(startCal, endCal)) {
                isOnDifferentDay = false;
            }
        }

        return isOnDifferentDay;
    }

    /**
     * Formats both ends in the selected event's zone at the moment of each call; "?" stands in for
     * a null or epoch date on either side.
     */
    public static String formatDisplayableStartAndEndTime(Date startDate, Date endDate) {
        StringBuffer duration = new StringBuffer();

        // Set the start date
        if (startDate == null || isDistantPast(startDate)) {
            duration.append("?");
        } else {
            duration.append(formatTimeOnly(startDate, Event.getSelectedEventTimeZone()));
        }

        // Append the dash
        duration.append(" - ");

        // Set the end date
        if (endDate == null || isDistantPast(endDate)) {
            duration.append("?");
        } else {
            duration.append(formatTimeOnly(endDate, Event.getSelectedEventTimeZone()));
        }

        return duration.toString();
    }

    /**
     * The text is parsed as "yyyy-MM-dd" in the given zone, but "today" comes from the selected
     * event's zone, so the two zones may differ. Unparseable text logs a warning and returns
     * false.
     */
    public static boolean isToday(final String date, TimeZone timeZone) {
        boolean result = false;

        if(date != null && timeZone != null) {
            final Calendar calendar = Calendar.getInstance(timeZone);
            final Date time = DateUtility.stringToDate("yyyy-MM-dd", date, timeZone);

            if(time != null){
                calendar.setTime(time);

                result = DateUtility.isToday(calendar);
            }
        }

        return result;
    }

    /**
     * Returns null, after logging, when no event is selected; callers must handle that null.
     */
    private static Calendar getCalendarForSelectedEvent(){
        Calendar calendar = null;
        TimeZone eventTZ = Event.getSelectedEventTimeZone();
        if (eventTZ == null) {
            CCLogger.error(TAG, "getCalendarForSelectedEvent", "Cannot determine timezone. No event selected.");
        } else {
            calendar = Calendar.getInstance(eventTZ);
        }

        return calendar;
    }

    /**
     * isSameDay returns false for a null calendar, so with no selected event this is false rather
     * than an error.
     */
    public static boolean isToday(final Calendar calendar) {
        Calendar nowCal = getCalendarForSelectedEvent();
        return isSameDay(calendar, nowCal);
    }

    public static boolean isTomorrow(final Calendar calendar) {
        Calendar tomorrowCal = getCalendarForSelectedEvent();
        boolean result = false;
        if(tomorrowCal != null){
            // Adding one DATE rolls over month and year ends, so the last day of December moves to
            // the first day of January.
            tomorrowCal.add(Calendar.DATE, 1);
            result = isSameDay(calendar, tomorrowCal);
        }


        return result;
    }

    public static boolean isYesterday(final Calendar calendar) {
        Calendar yesterdayCal = getCalendarForSelectedEvent();
        boolean result = false;
        if(yesterdayCal != null) {
            yesterdayCal.add(Calendar.DATE, -1);

            result =  isSameDay(calendar, yesterdayCal);
        }

        return result;
    }

    /**
     * Compares instants, not days. Calendar.before returns false for a null argument, so with no
     * selected event this is false. A null calendar argument throws NullPointerException.
     */
    public static boolean isInPast(final Calendar calendar) {
        Calendar nowCal = getCalendarForSelectedEvent();

        return calendar.before(nowCal);
    }

    public static boolean isInFuture(final Calendar calendar) {
        Calendar nowCal = getCalendarForSelectedEvent();

        return calendar.after(nowCal);
    }

    /**
     * Each field is read in its own calendar's zone, so two calendars in different zones are
     * compared by their local dates. Either one null gives false.
     */
    public static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
        boolean same = true;

        if (cal1 == null || cal2 == null) {
            same = false;
        } else {
            if (cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH)) {
                same = false;
            } else if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
                same = false;
            } else if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
                same = false;
            }
        }


        return same;
    }

    /**
     * HOUR_OF_DAY runs 0–23, so 3 AM and 3 PM on the same day do not match; a null calendar or no
     * selected event gives false.
     */
    public static boolean isCurrentHour(final Calendar calendar) {
        Calendar currentTime = getCalendarForSelectedEvent();
        boolean result = false;

        if(calendar == null || currentTime == null ) {
            result = false;
        }else if (calendar.get(Calendar.DAY_OF_MONTH) != currentTime.get(Calendar.DAY_OF_MONTH)){
            result = false;
        } else if (calendar.get(Calendar.MONTH) != currentTime.get(Calendar.MONTH)){
            result = false;
        } else if (calendar.get(Calendar.YEAR) != currentTime.get(Calendar.YEAR)) {
            result = false;
        } else if (calendar.get(Calendar.HOUR_OF_DAY) != currentTime.get(Calendar.HOUR_OF_DAY)){
            result = false;
        } else {

            result = true;
        }


        return result;
    }

    /**
     * Buckets the minute into quarter hours: minute 37 falls in 30–44 and gives INTERVAL_30.
     * Calendar.get returns 0–59 here, so one branch always matches; a null calendar throws
     * NullPointerException.
     */
    public static ScheduleItem.TimeInterval getTimeInterval(Calendar calendar) {
        ScheduleItem.TimeInterval timeInterval = null;

        final int minute = calendar.get(Calendar.MINUTE);

        if (minute >= 0 && minute < 15) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_00;
        } else if (minute >= 15 && minute < 30) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_15;
        } else if (minute >= 30 && minute < 45) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_30;
        } else if (minute >= 45 && minute <= 59) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_45;
        }

        return timeInterval;
    }

    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt) {
        return getElapsedTimeInSecondsSinceCreation(createdAt, false);
    }

    /**
     * A null date throws InvalidParameterException. Integer division truncates toward zero, so
     * 12.9 seconds counts as 12. Rounding then moves up to a multiple of 5: 12 becomes 15, 15
     * stays, and a future time of -12 becomes -5.
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt, boolean round) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        long notificationTime = createdAt.getTime();
        // getTimeInMillis is epoch-based, so the UTC calendar does not change the value; only the
        // instant matters.
        long timeNow = getCalendarNowUTC().getTimeInMillis();
        long duration = (timeNow - notificationTime) / 1000;
        if (round) {
            // Round up to the nearest 5 seconds
            long remainder = duration % 5;
            if (remainder != 0) {
                duration = duration + 5 - remainder;
            }
        }
        return duration;
    }

    private static Calendar getCalendarNowUTC() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Truncates toward zero, so 119 seconds elapsed gives 1 minute; a null date throws
     * InvalidParameterException.
     */
    public static long getElapsedTimeInMinutesSinceCreation(Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        long notificationTime = createdAt.getTime();
        long timeNow = getCalendarNowUTC().getTimeInMillis();
        return (timeNow - notificationTime) / 60000;
    }

    public static long getElapsedTimeInHoursSinceCreation(Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        long notificationTime = createdAt.getTime();
        long timeNow = getCalendarNowUTC().getTimeInMillis();
        return (timeNow - notificationTime) / 3600000;
    }

    /**
     * Under 60 minutes gives "N min" or "N mins", 60 minutes to 23 hours gives "N hour(s)", and
     * older times go to getTimestamp. A future timestamp gives a negative count, which takes the
     * minutes branch. The hour count re-reads the clock, separately from the minutes.
     */
    public static String getElapsedTimeInSmartFormat(Date timestamp) {
        long minsElapsed = getElapsedTimeInMinutesSinceCreation(timestamp);
        String timeElapsed = "";

        if (minsElapsed < 60) {
            final String MINS_ELAPSED_FORMAT_SINGULAR = "%s min";
            final String MINS_ELAPSED_FORMAT_PLURAL = "%s mins";
            timeElapsed = StringUtility.getFormattedStringForPluralNumbers(minsElapsed, MINS_ELAPSED_FORMAT_SINGULAR,
                    MINS_ELAPSED_FORMAT_PLURAL);
        } else if (minsElapsed >= 60) {
            long hoursElapsed = getElapsedTimeInHoursSinceCreation(timestamp);
            if (hoursElapsed < 24) {
                final String HOURS_ELAPSED_FORMAT_SINGULAR = "%s hour";
                final String HOURS_ELAPSED_FORMAT_PLURAL = "%s hours";
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(hoursElapsed, HOURS_ELAPSED_FORMAT_SINGULAR,
                        HOURS_ELAPSED_FORMAT_PLURAL);
            } else {
                timeElapsed = getTimestamp(timestamp);
            }
        }
        return timeElapsed;
    }


    /**
     * Returns a timestamp string for a given date, based on DateUtility patterns.
     * If date is today, timestamp will look like "h:mm a" (ex. 3:20 pm)
     * If date is yesterday, timestamp will look like "Yesterday."
     * If date is before yesterday, timestamp will look like "MM/dd/yyyy" (ex. 07/09/2014)
     *
     * @param timestamp a Date
     * @return a timestamp who's formatting is dependent on how far the Date is from the current time
     */
    private static String getTimestamp(Date timestamp) {
        String timeElapsed;
        // The calendar uses the device default zone, while isToday and isYesterday build "now" in
        // the selected event's zone, and isSameDay compares each in its own zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);
        if (DateUtility.isToday(cal)) {
            timeElapsed = DateUtility.formatTimeOnly(timestamp, Event.getSelectedEventTimeZone());
        } else if (DateUtility.isYesterday(cal)) {
            timeElapsed = "Yesterday";
        } else {
            timeElapsed = DateUtility.formatSqlRepresentationOfDate(timestamp);
        }
        return timeElapsed;
    }

    /**
     * Returns the number of calendar days between now (in the selected event's time zone) and the given calendar.
     */
    public static int getDaysAwayFromToday(Calendar cal) {
        if (cal == null) {
            throw new InvalidParameterException("calendar cannot be null.");
        }
        final TimeZone eventTZ = Event.getSelectedEventTimeZone();
        if (eventTZ == null) {
            throw new EventNotSelectedException();
        }
        // "Now" is taken in the event zone, while cal keeps its own zone when day-of-year values
        // are read.
        final Calendar nowCal = Calendar.getInstance(eventTZ);

        // By definition, we want a positive int if the cal parameter is in the future
        // If not, we want a negative int.
        if (nowCal.before(cal)) {
            // The earlier calendar is always passed first. For example, with now on day 100 and
            // cal on day 97 of the same year, the else branch gives -(100 - 97) = -3.
            return DateUtility.getDaysAwayFromEachOther(nowCal, cal);
        } else {
            return -DateUtility.getDaysAwayFromEachOther(cal, nowCal);
        }
    }

    public static int getDaysAwayFromEachOther(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new InvalidParameterException("Neither cal1 nor cal2 can be null.");
        }

        // Cloned because the loop below changes the year, and the caller's calendar must stay
        // untouched.
        Calendar cal1clone = (Calendar) cal1.clone();

        final TimeZone eventTZ = Event.getSelectedEventTimeZone();
        if (eventTZ == null) {
            throw new EventNotSelectedException();
        }

        // Callers pass the earlier calendar first, as getDaysAwayFromToday does. Both calendars
        // need a selected event to exist, or EventNotSelectedException is thrown above.
        int days = 0;
        int cal1year = cal1clone.get(Calendar.YEAR);
        int cal1day = cal1clone.get(Calendar.DAY_OF_YEAR);
        int cal2year = cal2.get(Calendar.YEAR);
        int cal2day = cal2.get(Calendar.DAY_OF_YEAR);

        // Same year: plain day-of-year difference, so day 40 to day 45 gives 5. Time of day is
        // ignored.
        if (cal1year == cal2year) {
            days = cal2day - cal1day;
        } else { // different years.
            // Across several years each year's real length is added: cal1 on day 360 of a 365-day
            // year, then a 366-day year, then cal2 on day 5 gives 5 + 365 + 366 - 360 = 376.
            while (cal1year < cal2year) {
                // Adds the length of each year from cal1's on. Example: Dec 31 2023 (day 365) to
                // Jan 1 2024 (day 1) gives 1 + 365 - 365 = 1 day.
                cal2day += cal1clone.getActualMaximum(Calendar.DAY_OF_YEAR); // DST should not be a factor in day of the year.
                cal1clone.set(Calendar.YEAR, ++cal1year);
            }
            days = cal2day - cal1day;
        }
        return days;
    }

    /*
    Absolute difference between two dates in whole minutes.
     */
    public static int differenceInMinutes(Date date, Date otherDate) {
        // Order of the arguments does not matter. Partial minutes are dropped, so 90 seconds apart
        // gives 1. Null throws InvalidParameterException.
        if (date == null || otherDate == null) {
            throw new InvalidParameterException("Neither date nor other Date can be null");
        }
        long differenceInMilliseconds = date.getTime() - otherDate.getTime();
        return (int) (Math.abs(differenceInMilliseconds) / 60000L);
    }

    /**
     * Mutates the given calendar in place, in its own zone, keeping its date; the last millisecond
     * of that day is 23:59:59.999.
     */
    public static void setEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    public static Date getCustomActivityStartDateTime(Date currentDate, TimeZone eventTimeZone) {
        Calendar cal = Calendar.getInstance(eventTimeZone);
        cal.setTime(currentDate);
        // A date that is today in the selected event's zone is replaced by the current time, so
        // the start is rounded up from now rather than from the date's own time.
        if (DateUtility.isToday(cal)) {
            cal.setTime(Calendar.getInstance(eventTimeZone).getTime());
        }
        int minute = cal.get(Calendar.MINUTE);

        // Rounds up to the next quarter hour: minute 7 gives 15, 30 stays 30, 44 gives 45, and
        // 45–59 give minute 0 of the next hour. Seconds and milliseconds are left as they were.
        if (minute >= 45) {
            // HOUR is the 12-hour field. Setting it to 12 relies on lenient Calendar to roll into
            // the next half-day, so 11:50 PM becomes 12:00 AM the next day.
            int hour = cal.get(Calendar.HOUR) + 1;
            cal.set(Calendar.HOUR, hour);
            cal.set(Calendar.MINUTE, 0);
        } else {
            int quarterHour = minute / 15;
            if ((minute % 15) > 0) {
                quarterHour++;
            }
            cal.set(Calendar.MINUTE, quarterHour * 15);
        }
        return cal.getTime();
    }

    /**
     * Format a date for display in the UI - We assume the date we provide to this function is "today" (via user's device).
     *
     * @return Date as formatted string. Ex. `formatTodayDate() == Today, Jun 02, 2014` or some equivalent.
     */
    public static String formatTodayDate() {
        // Uses the device clock and default zone, not the selected event's; the "today" label
        // comes from the app's string resources.
        Date today = new java.util.Date();

        StringBuilder formatDateBuilder = new StringBuilder(ApplicationDelegate.getContext().getString(R.string.today));
        formatDateBuilder.append(", ");
        formatDateBuilder.append(DateUtility.formatMediumDate(today, TimeZone.getDefault()));

        return formatDateBuilder.toString();
    }

    /**
     * The device zone is read again on each call, so a change to the device zone takes effect on
     * the next call.
     */
    public static String formatDateToDeviceTimezone(Date value) {
        // Uses the shared static formatter under its lock, and resets its zone to the device zone
        // each time.
        final SimpleDateFormat formatter = DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE;
        final String formattedDate;
        synchronized (formatter) {
            formatter.setTimeZone(TimeZone.getDefault());

            formattedDate = formatter.format(value);
        }
        return formattedDate;
    }

    public static Date endOfDay(Date date, TimeZone timezone) {
        // The calendar is built in the given zone, so the result is the last millisecond of that
        // zone's day; the passed Date is not modified.
        GregorianCalendar cal = new GregorianCalendar(timezone);
        cal.setTime(date);

        setEndOfDay(cal);

        return cal.getTime();
    }

    /**
     * Checks device user preferences to determine whether or not 24 hour time should be used.
     * @return true if military time should be used, false otherwise.
     */
    public static boolean isMilitaryTimeEnabled() {
        // Reads the device's 24-hour setting from Android through the application context on every
        // call.
        return DateFormat.is24HourFormat(ApplicationDelegate.getContext());
    }

    /* This will indicate whether two dates have a time difference as determined by the parameter minutes*/
    public static boolean isBefore(Date date1, Date date2, int minutes) {
        // True when date2 is at least minutes after date1. With date1 at 10:00 and date2 at 10:30,
        // minutes 30 gives true; 0 gives true when the two are equal; a date2 earlier than date1
        // gives false for any non-negative minutes.
        long minutesInMilliseconds = minutes * 60 * 1000;

        return (date2.getTime() - date1.getTime()) >= minutesInMilliseconds;
    }

    /**
     * Gives each thread its own map of pattern to formatter, so cached parsers are not shared
     * across threads. The map sits behind a SoftReference, so the garbage collector may clear it
     * under memory pressure and formatFor rebuilds it.
     */
    public static final class DateFormatHolder {
        private static final ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> THREADLOCAL_FORMATS =
                new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {
                    @Override
                    protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
                        // Each thread starts with an empty map, filled lazily by formatFor.
                        return new SoftReference<Map<String, SimpleDateFormat>>(
                                new HashMap<String, SimpleDateFormat>());
                    }
                };

        public static SimpleDateFormat formatFor(String pattern) {
            SoftReference<Map<String, SimpleDateFormat>> ref = THREADLOCAL_FORMATS.get();
            Map<String, SimpleDateFormat> formats = ref.get();
            // The soft reference was cleared, so a new map is built and stored; the formatters it
            // held are recreated on demand.
            if (formats == null) {
                formats = new HashMap<String, SimpleDateFormat>();
                THREADLOCAL_FORMATS.set(new SoftReference<Map<String, SimpleDateFormat>>(
                        formats));
            }

            SimpleDateFormat format = formats.get(pattern);
            if (format == null) {
                format = new SimpleDateFormat(pattern, Locale.US);
                // Every cached parser is set to UTC, so text without a zone is read as UTC.
                // Callers share this instance within the thread, so any setting they change, such
                // as the two-digit-year start, persists.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                formats.put(pattern, format);
            }

            return format;
        }
    }
}

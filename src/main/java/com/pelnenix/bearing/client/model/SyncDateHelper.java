/*
 * Parses and formats the date strings of model DateTime columns using shared formatters held by
 * DateUtility. getDate first tries the hub date-time formatter in the requested zone (UTC when
 * none is given). When that zone is UTC it then tries the zulu formatter, and after that a
 * date-only formatter. Each shared formatter's zone is set and used inside a lock on that
 * formatter, because SimpleDateFormat keeps mutable state between calls. Creating an instance
 * resets the shared formatters' zones to UTC.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and parsing helper functions specific to serialized model objects with DateTime columns
 */
public class SyncDateHelper {

	private static final String TAG = SyncDateHelper.class.getSimpleName();
	
	/**
	 * Package-private; its only effect is to reset the shared formatters' time zones through
	 * initHubDateFormatter.
	 */
	SyncDateHelper()
	{
		initHubDateFormatter();
	}
		
    /**
     * Returns null for null input, and also when every parse attempt fails (that case is logged);
     * an unparsable string never throws.
     */
    public static Date getDate(String stringValue, TimeZone inTimeZone) {
        Date toReturn = null;
        if (stringValue == null)
            toReturn = null;
        else
        {
        	synchronized(DateUtility.HUB_DATE_FORMATTER)
        	{
        		// A null zone is treated as UTC, which also decides whether parseDateTimeString
        		// may fall back to the zulu format.
        		TimeZone zone = inTimeZone == null ? DateFormatterConstants.UTC_TZ : inTimeZone;
            	DateUtility.HUB_DATE_FORMATTER.setTimeZone(zone);
            	// This runs inside the lock, so setting the zone and parsing cannot interleave
            	// with another thread using the same formatter.
            	toReturn = parseDateTimeString(stringValue, DateUtility.HUB_DATE_FORMATTER);        		
        	}
        	
        	
        	if (toReturn == null)
        		toReturn = parseDateOnlyString(stringValue, inTimeZone);
        	if (toReturn == null)
        		CCLogger.error(TAG, "getDate: failed to parse string to date.  string= " + stringValue);
        }
        return toReturn;
    }
    
    /*
     * true if utc is at or after start and before end
     */
    public static boolean isTimeWithinWindow(long utc, String start, String end, TimeZone tz)
    {
    	// The window is half-open: with start 10:00 and end 11:00, a utc value of exactly 10:00 is
    	// inside and exactly 11:00 is outside.
    	return ((utc >= getDate(start, tz).getTime()) && (utc < getDate(end, tz).getTime()));
    }

    /**
     * The caller must already hold the lock on df, because this reads df's zone and parses with
     * it.
     */
    private static Date parseDateTimeString(String dateTimeString, SimpleDateFormat df) {
        Date toReturn = null;
        if (dateTimeString == null)
            toReturn = null;
        else {
            try {
                toReturn = df.parse(dateTimeString);
            }
            catch (ParseException e) {
                // Try to parse zulu style date string if the standard failed
                if (df.getTimeZone().equals(DateFormatterConstants.UTC_TZ)) {
                	SimpleDateFormat zuluFormatter = DateUtility.ZULU_DATE_FORMATTER;
                    try {
                    	// Copies df's zone, which is UTC whenever this branch runs.
                    	zuluFormatter.setTimeZone(df.getTimeZone());
                        toReturn = zuluFormatter.parse(dateTimeString);
                    }
                    catch (ParseException e1) {
                    }
                }
            }
        }
        return toReturn;
    }

    private static Date parseDateOnlyString(String dateOnlyString, TimeZone tz) {
        Date toReturn = null;
        if (dateOnlyString == null)
            toReturn = null;
        else {
        	if (tz == null)
        		tz = DateFormatterConstants.UTC_TZ;
        	// The date-only formatter is shared too, so its zone and parse are kept together under
        	// its own lock.
        	synchronized(DateUtility.DATE_ONLY_FORMATTER_DB)
        	{
                try {
                	DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone(tz);
                    toReturn = DateUtility.DATE_ONLY_FORMATTER_DB.parse(dateOnlyString);
                }
                catch (ParseException e) {
                    CCLogger.error(TAG, "parseDateTimeString", String.format("Error [dateTimeString=%s, Error message = %s", dateOnlyString, e.getLocalizedMessage()), e);
                }        		
        	}

        }
        return toReturn;
    }

    /**
     * A null zone means UTC; the formatted string uses the hub date pattern in that zone.
     */
    public static String formatForDB(Date value, TimeZone tz) {
    	if (tz == null)
    		tz = DateFormatterConstants.UTC_TZ;
    	
    	synchronized(DateUtility.HUB_DATE_FORMATTER)
    	{
        	DateUtility.HUB_DATE_FORMATTER.setTimeZone(tz);
        	String formattedDate = DateUtility.HUB_DATE_FORMATTER.format(value);
        	
            return formattedDate;
    	}
    	
    }

    /**
     * Builds a fresh formatter on each call in the device's default zone, not UTC, so the same
     * instant can give a different yyyy-MM-dd value on devices in different zones.
     */
    protected String formatForDbDateOnly(Date value) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    	formatter.setTimeZone(TimeZone.getDefault());
    	return formatter.format(value);
    }
    
    /**
     * Each formatter's zone is changed only when it differs from UTC, so repeated construction
     * leaves correctly set formatters untouched.
     */
    private void initHubDateFormatter()
    {
    	final TimeZone tz = DateFormatterConstants.UTC_TZ;
    	if (DateUtility.HUB_DATE_FORMATTER.getTimeZone().equals(tz) == false)
    	{
        	synchronized(this)
        	{
        		DateUtility.HUB_DATE_FORMATTER.setTimeZone(tz);
        	}    		
    	}
    	if (DateUtility.DATE_ONLY_FORMATTER_DB.getTimeZone().equals(tz) == false)
    	{
        	synchronized(this)
        	{
        		DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone(tz);
        	}    		
    	}
    	if (DateUtility.ISO8601_FULL_FORMATTER.getTimeZone().equals(tz) == false)
    	{
        	synchronized(this)
        	{
        		DateUtility.ISO8601_FULL_FORMATTER.setTimeZone(tz);
        	}    		
    	}    	
    }
    

}

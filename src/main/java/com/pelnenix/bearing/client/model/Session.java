package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * ORM Object representing a single {@link Session}.  This model
 * controls the activities table. When a session has a parent
 * session, the parent_activity_oid column will reference that activity
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject implements IRemindable
{
	/**
	 * Instantiates a new Session
	 */
    public Session(){}

    /**
	 * Constructor
	 */
	public Session(ContentValues contentValues)
	{
		initialize(contentValues);
	}

	/**
	 * Constructor for Parcelable support
	 */
	public Session(Parcel in)
	{
		super(in);
	}

	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
		public Session createFromParcel(Parcel in) {
			return new Session(in);
		}

		public Session[] newArray(int size) {
			return new Session[size];
		}
	};

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		LinkedHashMap<String, Class<?>> propertiesHash = super.propertyNamesAndTypes();
		propertiesHash.put("name", String.class);
		propertiesHash.put("activity_description", String.class);
		propertiesHash.put("activity_code", String.class);
		propertiesHash.put("location_name", String.class);
		propertiesHash.put("location_oid", String.class);
		propertiesHash.put("start_datetime", Date.class);
		propertiesHash.put("end_datetime", Date.class);
		propertiesHash.put("is_all_day", Boolean.class);
		propertiesHash.put("track_oid", String.class);
		propertiesHash.put("parent_activity_oid", String.class);
		propertiesHash.put("child_sort_order", Integer.class);
		propertiesHash.put("custom_one", String.class);
		propertiesHash.put("custom_two", String.class);
		propertiesHash.put("custom_three", String.class);
		propertiesHash.put("custom_four", String.class);
		propertiesHash.put("custom_five", String.class);
		propertiesHash.put("icon_name", String.class);
		propertiesHash.put("external_ref", String.class);

		return propertiesHash;
	}

	@Override
	public Set<String> propertyNames()
	{
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<? extends Object> propertyType(String name)
	{
		return propertyNamesAndTypes().get(name);
	}

	/**
	 * Gets the Session name
	 * 
	 * @return String name
	 */
	public String getName()
	{
		return getAsString("name");
	}

	/**
	 * Sets the Session name
	 * 
	 * @param name
	 */
	public void setName(String name)
	{
		put("name", name);
	}

	/**
	 * Gets the Session description
	 * 
	 * @return String description
	 */
	public String getSessionDescription()
	{
		return getAsString("activity_description");
	}

	/**
	 * Sets the Session description
	 * 
	 * @param sessionDescription
	 */
	public void setSessionDescription(String sessionDescription)
	{
		put("activity_description", sessionDescription);
	}

	/**
	 * Gets the Session code
	 * 
	 * @return String code
	 */
	public String getSessionCode()
	{
		return getAsString("activity_code");
	}

	/**
	 * Sets the Session code
	 * 
	 * @param sessionCode
	 */
	public void setSessionCode(String sessionCode)
	{
		put("activity_code", sessionCode);
	}

	/**
	 * Gets the Session locationName
	 * 
	 * @return String locationName
	 */
	public String getLocationName()
	{
		String toReturn = null;
        String locationOid = getLocationOid();

        if (locationOid == null) {
            // A stored location_name is used only when there is no location_oid; once an oid is
            // set, the name comes from the Location row, and is null if that row is missing.
            toReturn = getAsString("location_name");
        } else {
            Location location = Location.findFirstByOid(Location.class, locationOid);
            if (location != null) {
                toReturn = location.getName();
            }
        }

        return toReturn;
	}

	/**
	 * Sets the Session locationName
	 * 
	 * @param locationName
	 */
	public void setLocationName(String locationName)
	{
		put("location_name", locationName);
	}

	/**
	 * Gets the Session locationOid
	 * 
	 * @return String locationOid
	 */
	public String getLocationOid()
	{
		return getAsString("location_oid");
	}

	/**
	 * Sets the Session locationOid
	 * 
	 * @param locationOid
	 */
	public void setLocationOid(String locationOid)
	{
		put("location_oid", locationOid);
	}

	/**
	 * Gets the Session startDate
	 * 
	 * @return Date startDate
	 */
	@Override
	public Date getStartDatetime()
	{
		// Start and end times are read and written through the event time zone helpers, so they
		// must be set with setStartDatetime/setEndDatetime to stay consistent.
		return getAsEventDate("start_datetime");
	}

	/**
	 * Sets the Session startDate
	 * 
	 * @param startDatetime
	 */
	public void setStartDatetime(Date startDatetime)
	{
		putEventTimeZone("start_datetime", startDatetime);
	}

	/**
	 * Gets the Session endDatetime
	 * 
	 * @return Date endDatetime
	 */
	public Date getEndDatetime()
	{
		return getAsEventDate("end_datetime");
	}

	/**
	 * Sets the Session endDatetime
	 * 
	 * @param endDatetime
	 */
	public void setEndDatetime(Date endDatetime)
	{
		putEventTimeZone("end_datetime", endDatetime);
	}

	/**
	 * Gets the Session isAllDay
	 * 
	 * @return boolean isAllDay
	 */
	public boolean getIsAllDay()
	{
		return getAsBoolean("is_all_day");
	}

	/**
	 * Sets the Session isAllDay
	 * 
	 * @param isAllDay
	 */
	public void setIsAllDay(Boolean isAllDay)
	{
		put("is_all_day", isAllDay);
	}

	/**
	 * Gets the Session trackOid
	 * 
	 * @return String trackOid
	 */
	public String getTrackOid()
	{
		return getAsString("track_oid");
	}

	/**
	 * Sets the Session trackOid
	 * 
	 * @param trackOid
	 */
	public void setTrackOid(String trackOid)
	{
		put("track_oid", trackOid);
	}

	/**
	 * Gets the Session parentSessionOid
	 * 
	 * @return String parentSessionOid
	 */
	public String getParentSessionOid()
	{
		return getAsString("parent_activity_oid");
	}

	/**
	 * Sets the Session parentSessionOid
	 * 
	 * @param parentSessionOid
	 */
	public void setParentSessionOid(String parentSessionOid)
	{
		put("parent_activity_oid", parentSessionOid);
	}

	/**
	 * Gets the Session colChildSortOrder
	 * 
	 * @return Integer colChildSortOrder
	 */
	public Integer getColChildSortOrder()
	{
		return getAsInteger("child_sort_order");
	}

	/**
	 * Sets the Session colChildSortOrder
	 * 
	 * @param colChildSortOrder
	 */
	public void setColChildSortOrder(Integer colChildSortOrder)
	{
		put("child_sort_order", colChildSortOrder);
	}

	/**
	 * Gets the Session colCustomOne
	 * 
	 * @return String colCustomOne
	 */
	public String getColCustomOne()
	{
		return getAsString("custom_one");
	}

	/**
	 * Sets the Session colCustomOne
	 * 
	 * @param colCustomOne
	 */
	public void setColCustomOne(String colCustomOne)
	{
		put("custom_one", colCustomOne);
	}

	/**
	 * Gets the Session colCustomTwo
	 * 
	 * @return String colCustomTwo
	 */
	public String getColCustomTwo()
	{
		return getAsString("custom_two");
	}

	/**
	 * Sets the Session colCustomTwo
	 * 
	 * @param colCustomTwo
	 */
	public void setColCustomTwo(String colCustomTwo)
	{
		put("custom_two", colCustomTwo);
	}
	
	/**
	 * Gets the Session colCustomThree
	 * 
	 * @return String colCustomThree
	 */
	public String getColCustomThree()
	{
		return getAsString("custom_three");
	}

	/**
	 * Sets the Session colCustomThree
	 * 
	 * @param colCustomThree
	 */
	public void setColCustomThree(String colCustomThree)
	{
		put("custom_three", colCustomThree);
	}

	/**
	 * Gets the Session colCustomFour
	 * 
	 * @return String colCustomFour
	 */
	public String getColCustomFour()
	{
		return getAsString("custom_four");
	}

	/**
	 * Sets the Session colCustomFour
	 * 
	 * @param colCustomFour
	 */
	public void setColCustomFour(String colCustomFour)
	{
		put("custom_four", colCustomFour);
	}

	/**
	 * Gets the Session colCustomFive
	 * 
	 * @return String colCustomFive
	 */
	public String getColCustomFive()
	{
		return getAsString("custom_five");
	}

	/**
	 * Sets the Session colCustomFive
	 * 
	 * @param colCustomFive
	 */
	public void setColCustomFive(String colCustomFive)
	{
		put("custom_five", colCustomFive);
	}

	/**
	 * Gets the Icon Name
	 * 
	 * @return String icon name
	 */
	public String getIconName()
	{
		return getAsString("icon_name");
	}
	
	/**
	 * Sets the Icon Name
	 * 
	 * @param iconName
	 */
	public void setIconName(String iconName)
	{
		put("icon_name", iconName);
	}

	/**
	 * Gets the external ref
	 * 
	 * @return String external_ref
	 */
	public String getExternalRef()
	{
		return getAsString("external_ref");
	}

	/**
	 * Sets the external ref
	 * 
	 * @param externalRef
	 */
	public void setExternalRef(String externalRef)
	{
		put("external_ref", externalRef);
	}
	
	/**
	 * Gets the sessions track name
	 * 
	 * @return String trackName
	 */
	public String getTrackName()
	{
		Track track = Track.findFirstByOid(Track.class, getTrackOid());
		String trackName = null;

        if (track != null)
        {
            trackName = track.getName();
        }

		return trackName;
	}

	@Override
	public String toString()
	{
		// Calls getLocationName, which may query the Location table.
		return " name=" + getName() + " locationName=" + getLocationName() + " startDate=" + getStartDatetime();
	}

	/**
	 * Returns whether the user may check in to this session. Check in is
	 * enabled from 15 minutes before the start of the session until the
	 * end of the session
	 * 
	 * @return checkInEnabled
	 */
	public boolean userCanCheckin()
	{
		boolean checkInEnabled = false;
		
		// Once the session has ended, check-in stays off even if the 15-minute window would allow
		// it.
		if (!hasEnded()) {
            // Session Start Time
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(getStartDatetime());
            // Opens check-in 15 minutes early: a session starting at 10:00 allows check-in from
            // 9:45.
            startCalendar.add(Calendar.MINUTE, -15);

            // Current Time
            Calendar currentCalendar = Calendar.getInstance();

            checkInEnabled = (currentCalendar.compareTo(startCalendar) >= 0) ? true : false;

        }

		return checkInEnabled;
	}

	/**
	 * Checks to see if the session has ended
	 * 
	 * @return
	 */
	public boolean hasEnded()
	{
		// Current Time
		Calendar calendar = Calendar.getInstance();
		boolean hasEnded = false;

		Calendar endDateCal = Calendar.getInstance();
		// A session with no end datetime is not handled here; getEndDatetime must return a date.
		endDateCal.setTime(getEndDatetime());

		// compareTo returns 1 only when now is strictly after the end, so at the exact end instant
		// the session has not ended.
		if (calendar.compareTo(endDateCal) >= 1)
		{
			hasEnded = true;
		}

		return hasEnded;
	}

    /**
     * Checks to see if the session has started
     *
     * @return
     */
    public boolean hasStarted()
    {
        // Current Time
        Calendar calendar = Calendar.getInstance();
        boolean hasStarted = false;

        Calendar startDateCal = Calendar.getInstance();
        startDateCal.setTime(getStartDatetime());

        // Strictly after: at the exact start instant the session has not started yet.
        if (calendar.after(startDateCal))
        {
            hasStarted = true;
        }

        return hasStarted;
    }

    @Override
    public String getTableName()
    {
        return "activities";
    }

    @Override
    public String getReminderTitle() {
        return getName();
    }

    @Override
    public String getReminderText() {
        String toReturn = String.format("%s - %s",
                DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()),
                DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));

        if (!TextUtils.isEmpty(getLocationName()))
        {
            toReturn += String.format(", %s", getLocationName());
        }
        
        return toReturn;
    }

	@Override
	public int describeContents() {
		return 0;
	}
    
    public boolean startsAfterEventEnds() {

        //Get the current event
        Event selectedEvent = Event.getSelectedEvent();

        // With no selected event, the session is never treated as outside the event dates.
        if (selectedEvent == null) {
            return false;
        }
        //Get the start date of the current session
        Date sessionStart = getStartDatetime();

        //Get the end date of the selected event
        Date eventEnd = DateUtility.endOfDay(selectedEvent.getEndDate(), Event.getSelectedEventTimeZone());

        // Date.compareTo returns only -1, 0 or 1, so == 1 means strictly after.
        boolean startsAfterEventEnds = sessionStart != null && sessionStart.compareTo(eventEnd) == 1;
        
        return startsAfterEventEnds;
    }
    
    public boolean endsBeforeEventStarts() {

        //Get the current event
        Event selectedEvent = Event.getSelectedEvent();

        if (selectedEvent == null) {
            return false;
        }

        //Get the end date of the current session
        Date sessionEnd = getEndDatetime();

        //Get the start date of the selected event
        Date eventStart = selectedEvent.getStartDate();

        // Unlike the end check, the event start is not widened to the start of its day; a missing
        // date on either side gives false.
        boolean endsBeforeEventBegins = eventStart != null && sessionEnd != null && (sessionEnd.compareTo(eventStart) == -1);

        return endsBeforeEventBegins;
    }

    public boolean userHasCheckedIn() {
        // A check-in is recorded as a CompassItem pointing at this activity row with the CHECKIN
        // share type.
        CompassItem userShare = SyncObject.findFirstByCriteria(CompassItem.class,
                        String.format("%s = '%s'", "entity_table_name", "activities") +
                " and " + String.format("%s = '%s'", "entity_record_oid", getOid()) +
                " and " + String.format("%s = '%s'", "share_type", CompassItem.ShareType.CHECKIN));

        return (userShare != null);
    }
    
    public List<String> getRelatedTables() {
        List<String> relatedTables = new ArrayList<String>();
        relatedTables.add("presenters");
        relatedTables.add("related_activities");

        return relatedTables;
    }
    
    /**
     * Only "presenters" has a join column here; any other table, including "related_activities",
     * returns null.
     */
    public String joinColumn(String relatedTable) {
        String colToReturn = null;
        
        if (relatedTable.equals("presenters")) {
            colToReturn = "activity_oid";
        }
        
        return colToReturn;
    }
    
    public <T extends SyncObject> List<T> getRelatedObjectsForTable(String relatedTable, Class<T> type, String orderClause) {
        
        String joinOn = joinColumn(relatedTable);
        return EntityMetadata.relatedEntities(relatedTable, joinOn, getOid(), orderClause, type);
    }

    public List<Session> getSubsessions() {
        // Sorts children by start then end time; datetime() makes SQLite compare the stored text
        // as dates.
        return findByCriteria(Session.class,
                "parent_activity_oid =?",
                new String[]{getOid()},
                "datetime(start_datetime) ASC, datetime(end_datetime) ASC ");

    }
}

/*
 * Adds sessions to and removes them from the user's schedule, updates schedule items and invitees,
 * lists the schedule, builds detail links, and decides which schedule or check-in action to offer
 * for a record. Adding turns a Session into a ScheduleItem row. Removing sets the row's status to
 * deleted, so later lookups filter on that status instead of the row vanishing. Each add, remove
 * or update saves locally first and then passes the item to MyScheduleSyncHelper. The integer
 * results are 0 when the change was made, 3 when the adding policy refuses, 4 when nothing is
 * found or scheduling is off, or the removal policy's own code. The action methods first resolve a
 * schedule item and a session from a table name and oid, then choose an AvailableAction from the
 * selected event's flags and the session's timing and check-in state.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

public class MyScheduleHandler {

    private static final String TAG = MyScheduleHandler.class.getSimpleName();
    /**
     * Gates every debug log call in this class.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Treats the removal as user-initiated, so the policy code can block it and analytics are
     * logged.
     */
    public static int removeFromSchedule(ScheduleItem scheduleItem) {
        return removeFromSchedule(scheduleItem, true);
    }

    /**
     * Returns 4 for a null item. If the call is user-initiated and the policy code is nonzero, it
     * returns that code and changes nothing. Otherwise it returns 0 after deleting.
     */
    public static int removeFromSchedule(ScheduleItem scheduleItem, boolean isUserInitiated) {
        int code = 0;
        EntityPolicyHelper entityPolicyHelper = new EntityPolicyHelper();
        if (scheduleItem!= null) {
            // check whether the policy allows removing this activity from the schedule
            if ("activities".equals(scheduleItem.getEntityTableName())) {
                // Only items linked to activities, matched exactly and case-sensitively, get a
                // policy check; for any other table name the code stays 0, so those items are
                // always removable.
                code = entityPolicyHelper.isRemovingFromScheduleAllowed(scheduleItem.getEntityRecordOid());
            }

            // remove from schedule only if it's not a user initiated command or the user is allowed to remove from schedule.
            if (!isUserInitiated || code == 0) {
                try {
                    // A soft delete: the row stays but takes deleted status, which getMySchedule
                    // and the private lookups exclude.
                    scheduleItem.saveWithStatus(ScheduleItem.Status.deleted);
                } catch (Exception exception) {
                    // The exception is only logged; the analytics and sync steps below still run.
                    CCLogger.error(TAG, "removeFromSchedule", String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s",
                            scheduleItem, exception.getLocalizedMessage()), exception);
                }

                // An item with an entity table name is logged as a cancelled entity item; one
                // without a table name is logged as an appointment.
                if (isUserInitiated) {
                    if (!TextUtils.isEmpty(scheduleItem.getEntityTableName())) {
                        AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                                TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                                TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, scheduleItem);
                    } else {
                        AnalyticsEngine.logAppointment(scheduleItem);
                    }
                }
                MyScheduleSyncHelper.getInstance().deleteFromSchedule(scheduleItem);
                // Resets to 0 so the non-user-initiated path reports success even when the policy
                // returned a nonzero code.
                code = 0;
            }
        } else {
            code = 4;
        }
        return code;
    }

    /**
     * Only the table name "activities", in any letter case, maps to a Session; null arguments or
     * any other table give null.
     */
    public Session findSession(String tableName, String oid) {
        if (DEBUG) CCLogger.log(String.format("%s.findSession : tablename %s oid : %s", TAG, tableName, oid));
        Session session = null;
        if (tableName != null && oid != null) {
            if (tableName.equalsIgnoreCase("activities")) {
                session = SyncObject.findFirstByOid(Session.class, oid);
            }
        }
        return session;
    }

    public static int addToSchedule(String tableName, String oid) {
        return addToSchedule(tableName, oid, true);
    }

    /**
     * tableName must not be null, because equalsIgnoreCase is called on it. Returns 4 for other
     * tables or an unknown oid, otherwise the code from the Session overload.
     */
    public static int addToSchedule(String tableName, String oid, boolean logMetrics) {
        if (DEBUG) CCLogger.log(String.format("%s.addToSchedule : tablename %s oid : %s", TAG, tableName, oid));
        int code = 4;
        if (tableName.equalsIgnoreCase("activities")) {
            Session entity = SyncObject.findFirstByOid(Session.class, oid);
            if (entity != null) {
                code = MyScheduleHandler.addToSchedule(entity, logMetrics);
            }
        }
        return code;
    }

    public static int addToSchedule(Session session) {
        return addToSchedule(session, true);
    }

    /**
     * session must not be null. Returns 4 when no event is selected or session scheduling is off,
     * 3 when the adding policy refuses, and 0 once the item is saved.
     */
    public static int addToSchedule(Session session, boolean logMetrics) {
        int code = 4;

        Event mEvent1 = Event.getSelectedEvent();
        EntityPolicyHelper entityPolicyHelper = new EntityPolicyHelper();

        if (mEvent1 != null) {
            if (mEvent1.isSessionSchedulingEnabled()) {

                // check if the user is allowed to add the session to schedule satisfies the grouping restriction policy
                if (entityPolicyHelper.isAddingSessionAllowed(session.getOid()) != 0) {
                    // Any nonzero policy result becomes 3, so callers never see the policy's own
                    // code here, unlike in removeFromSchedule.
                    code = 3;
                } else {
                    ScheduleItem mScheduledItem = new ScheduleItem();
                    mScheduledItem.setEntityRecordOid(session.getOid());
                    mScheduledItem.setEntityTableName("activities");
                    mScheduledItem.setName(session.getName());
                    mScheduledItem.setLocation(session.getLocationName());

                    /**
                     * Before adding the event to schedule, check if the location exists and if it has valid geo coordinates.
                     */
                    Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
                    // Coordinates are stored as strings, and only when the location row exists and
                    // that coordinate is non-null; otherwise they stay unset.
                    if (location != null) {
                        if (location.getLongitude() != null) {
                            mScheduledItem.setLongitude(Double.toString(location.getLongitude()));
                        }
                        if (location.getLatitude() != null) {
                            mScheduledItem.setLatitude(Double.toString(location.getLatitude()));
                        }
                    }

                    // Copies the start and end column values from the session into the same-named
                    // columns of the item.
                    mScheduledItem.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
                    mScheduledItem.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
                    mScheduledItem.setStatus(ScheduleItem.Status.added);

                    // give it the autoincrement ID of the existing ScheduleItem corresponding to this Session if it exists
                    ScheduleItem existingItem = SyncObject.findFirstByCriteria(
                            ScheduleItem.class,
                            String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"),
                            new String[] {mScheduledItem.getEntityTableName(), mScheduledItem.getEntityRecordOid()});
                    // The lookup has no status filter, so it also matches a row that
                    // removeFromSchedule soft-deleted. Copying its id and oid makes this item take
                    // that row's identity, so removing and re-adding a session keeps the same oid.
                    if (existingItem != null) {
                        mScheduledItem.setId(existingItem.getId());
                        mScheduledItem.setOid(existingItem.getOid());
                    }
                    // Saves before the sync helper and analytics run, so both receive the stored
                    // item.
                    mScheduledItem.save();

                    MyScheduleSyncHelper.getInstance().addToSchedule(mScheduledItem);

                    // logMetrics false skips only analytics; the save and the sync still happen.
                    if (logMetrics) {
                        AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                                TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                                TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, 0, mScheduledItem);
                    }
                    code = 0;
                }
            } else {
                code = 4;
            }
        }
        return code;
    }

    /**
     * Saving and syncing share one try block. If the save throws, the sync call is skipped and the
     * exception is only logged, not rethrown.
     */
    public void updateScheduleItem(ScheduleItem mScheduleItem) {
        try {
            mScheduleItem.saveWithStatus(ScheduleItem.Status.updated);
            MyScheduleSyncHelper.getInstance().updateScheduleItem(mScheduleItem);
        } catch (Exception exception) {
            CCLogger.error(TAG, "updateScheduleItem", String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s", mScheduleItem, exception.getLocalizedMessage()), exception);
        }
    }

    /**
     * Saves the new state, then logs analytics, then syncs. A failure at any step skips the later
     * steps and is only logged.
     */
    public void updateInvitee(ScheduleItemInvitee invitee, ScheduleItemInvitee.State desiredState) {
        try {
            invitee.saveWithState(desiredState);
            AnalyticsEngine.logAppointment(invitee);
            MyScheduleSyncHelper.getInstance().updateInvitee(invitee);
        } catch (Exception exception) {
            CCLogger.error(TAG, "updateInvitee", String.format("Error - Could not update invitee. invitee = %s. Error message = %s", invitee, exception.getLocalizedMessage()), exception);
        }
    }

    /**
     * filterDate must be in year-month-day form with dashes to equal strftime('%Y-%m-%d',
     * start_datetime). Null or empty means no date filter.
     */
    public List<ScheduleItem> getMySchedule(String filterDate) {
        StringBuilder criteria = new StringBuilder();
        StringBuilder filterCriteria = new StringBuilder();

        // Rows with NULL status are added explicitly because in SQL NULL != 'deleted' is not true,
        // so the first test alone would drop them.
        criteria.append( "( ");
        criteria.append( String.format(" %s != '%s' ", "status", ScheduleItem.Status.deleted));
        criteria.append( " OR ");
        criteria.append( String.format(" %s IS NULL ", "status"));
        criteria.append( ") ");

        if (!TextUtils.isEmpty(filterDate)) {
            // sqlEscapeString quotes and escapes the date before it is placed in the SQL text.
            filterCriteria.append( " and (" )
                    .append( " strftime('%Y-%m-%d', " ).append( "start_datetime" ).append( ")" )
                    .append( " = " ).append( DatabaseUtils.sqlEscapeString(filterDate) ).append( " " )
                    .append( ") " );
            criteria.append( filterCriteria );
        }

        // Ordered by start time, with end time breaking ties.
        String order = String.format("%s ASC, %s ASC", "start_datetime", "end_datetime");

        List<ScheduleItem> mySchedule = ScheduleItem.findByCriteria(ScheduleItem.class, criteria.toString(), order);

        List<ScheduleItem> result = new ArrayList<>();
        /**
         Bring in the newest data from the linked activity, and drop the items the user
         is not allowed to view due to group restrictions.
         **/
        for (ScheduleItem item : mySchedule) {
            // Filtering happens in memory after the query, so the kept items keep their SQL order.
            if(GroupRestriction.isUserAllowedToViewEntity(item.getEntityTableName(), item.getEntityRecordOid())) {
                item.updateWithBackingActivity();
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Links to the schedule item's own detail page. Returns null when the item or its oid is null.
     */
    public String getNxUrlForScheduleItem(ScheduleItem scheduleItem) {
        String nxUri = null;
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", "schedule_items");
            builder.appendQueryParameter("oid", scheduleItem.getOid());
            nxUri = builder.toString();
        }
        if (DEBUG) CCLogger.log(String.format("%s.getNxUrlForScheduleItem : nx url : %s", TAG, nxUri));
        return nxUri;
    }

    /**
     * Links to the activity the item points to, using entity_record_oid. Returns null when the
     * item or that oid is missing.
     */
    public String getNxUrlForActivity(ScheduleItem scheduleItem) {
        String nxUri = null;
        if (scheduleItem != null && scheduleItem.getEntityRecordOid() != null) {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", "activities");
            builder.appendQueryParameter("oid", scheduleItem.getEntityRecordOid());
            nxUri = builder.toString();
        }
        if (DEBUG) CCLogger.log(String.format("%s.getNxUrlForActivity : nx url : %s", TAG, nxUri));
        return nxUri;
    }

    /**
     * "activities", in any letter case, looks up the item by its linked session oid.
     * "schedule_items", matched exactly, looks it up by the item's own oid. Any other name, or no
     * match, returns 4. A found item is removed as user-initiated.
     */
    public static int removeFromSchedule(String tableName, String oid) {
        if (DEBUG) CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s", TAG, tableName, oid));
        ScheduleItem item = null;
        if ("activities".equalsIgnoreCase(tableName)) {
            // That lookup has no status filter, so an item that is already deleted can be found
            // and deleted again.
            item = findScheduleItemBySessionOid(oid);
        } else if ("schedule_items".equals(tableName)) {
            item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }

        int code;
        if (item != null) {
            code = MyScheduleHandler.removeFromSchedule(item);
        } else {
            if (DEBUG) CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s. No schedule item was found", TAG, tableName, oid));
            code = 4;
        }
        return code;
    }

    /**
     * session must not be null. Returns 4 when no item is linked to it; otherwise the item is
     * refreshed from the session and 0 is returned.
     */
    public static int updateFromSchedule(Session session) {
        int code = 4;
        ScheduleItem item = findScheduleItemBySessionOid(session.getOid());
        if (item != null) {
            item.updateWithBackingSession(session);
            code = 0;
        }
        return code;
    }

    /**
     * Matches on entity_record_oid only, not on table name or status, and returns the first match.
     */
    public static ScheduleItem findScheduleItemBySessionOid(String sessionOid) {
        return ScheduleItem.findFirstByCriteria(ScheduleItem.class, String.format("%s = ?", "entity_record_oid"), new String[] { sessionOid });
    }

    /**
     * Offers only CHECKIN or CHECKED_IN, and only when a session is resolved. Custom items, no
     * selected event, or check-in disabled give NO_AVAILABLE_ACTION.
     */
    public AvailableAction getNextAvailableCheckinUserAction(String activityTableName, String oid) {
        if (DEBUG) {
            Log.d(TAG, String.format("getNextAvailableCheckinUserAction : tablename : %s, oid : %s", activityTableName, oid));
        }

        AvailableAction nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            // Only session and schedule table names are supported for now
            String sessionOid = null;
            if (selectedEvent.isCheckinEnabled()) {
                ScheduleItem scheduleItem = null;
                Session session = null;
                // Get schedule item to check
                scheduleItem = getScheduleItem(activityTableName, oid);

                // A found item supplies the session oid. Without one, activityTableName must be
                // non-null for the equals call. For a table other than activities, sessionOid
                // stays null and no session is found.
                if (scheduleItem != null) {
                    sessionOid = scheduleItem.getEntityRecordOid();
                } else if (activityTableName.equals("activities")) {
                    sessionOid = oid;
                }

                // Get activity associated with table name / oid
                session = findSession(scheduleItem != null ? scheduleItem.getEntityTableName() : activityTableName, sessionOid);
                // If both schedule item and session are null, no available action
                if (scheduleItem != null || session != null) {
                    // A custom schedule item has no session to check in to
                    if (session != null) {
                        // The result depends only on whether the user has checked in, not on the
                        // session's timing.
                        boolean hasCheckedIn = session.userHasCheckedIn();

                        if (hasCheckedIn == false) {
                            nextAvailableAction = AvailableAction.CHECKIN;
                        } else {
                            nextAvailableAction = AvailableAction.CHECKED_IN;
                        }
                    }
                }
            }
        }
        return nextAvailableAction;
    }

    /**
     * Returns ADD_TO_SCHEDULE or REMOVE_FROM_SCHEDULE depending on whether a live item exists.
     * Returns NO_AVAILABLE_ACTION when no event is selected, scheduling is off, or nothing
     * resolves.
     */
    public AvailableAction getNextAvailableScheduleUserAction(String activityTableName, String oid) {
        if (DEBUG) {
            Log.d(TAG, String.format("getNextAvailableScheduleUserAction : tablename : %s, oid : %s", activityTableName, oid));
        }

        AvailableAction nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            // Only session and schedule table names are supported for now
            String sessionOid = null;
            if (selectedEvent.isSessionSchedulingEnabled()) {
                ScheduleItem scheduleItem = null;
                Session session = null;
                // Get schedule item to check
                scheduleItem = getScheduleItem(activityTableName, oid);

                if (scheduleItem != null) {
                    sessionOid = scheduleItem.getEntityRecordOid();
                } else if (activityTableName.equals("activities")) {
                    sessionOid = oid;
                }

                // Get activity associated with table name / oid
                session = findSession(activityTableName, sessionOid);
                // If both schedule item and session are null, no available action
                if (scheduleItem != null || session != null) {
                    // If session is null and schedule item is not, a custom item was picked
                    if (scheduleItem != null && session == null) {
                        // Here the session lookup uses the caller's table name, so for a
                        // "schedule_items" oid the session is always null and this editable check
                        // alone decides.
                        if (scheduleItem.isEditable()) {
                            nextAvailableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                        } else {
                            nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
                        }
                    } else {
                        // With a session found, an existing live item means it can be removed, and
                        // no item means it can be added.
                        if (scheduleItem != null) {
                            nextAvailableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                        } else {
                            nextAvailableAction = AvailableAction.ADD_TO_SCHEDULE;
                        }
                    }
                }
            }
        }
        return nextAvailableAction;
    }

    /**
     * Combines scheduling and check-in. After resolving the item and session, it passes the
     * session's timing and check-in flags to one of three helpers, chosen by the event's two
     * feature flags.
     */
    public AvailableAction getNextAvailableUserAction(String activityTableName, String oid) {
        if (DEBUG) {
            CCLogger.log(TAG, "getNextAvailableUserAction", String.format("tablename : %s, oid : %s", activityTableName, oid));
        }

        AvailableAction nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            // Only session and schedule table names are supported for now
            String sessionOid = null;
            ScheduleItem scheduleItem = null;
            Session session = null;
            // Get schedule item to check
            scheduleItem = getScheduleItem(activityTableName, oid);

            if (scheduleItem != null) {
                sessionOid = scheduleItem.getEntityRecordOid();
            } else if (activityTableName.equals("activities")) {
                sessionOid = oid;
            }

            // Get activity associated with table name / oid
            session = findSession(scheduleItem != null ? scheduleItem.getEntityTableName() : activityTableName, sessionOid);
            // If both schedule item and session are null, no available action
            if (scheduleItem != null || session != null) {
                // A custom item with no session passes. A session wholly outside the event's span
                // gets NO_AVAILABLE_ACTION.
                if ((session == null) || (!session.startsAfterEventEnds() && !session.endsBeforeEventStarts())) {
                    boolean isCustomScheduleItem = (scheduleItem != null && session == null);
                    boolean hasStarted = false;
                    boolean hasEnded = false;
                    boolean canCheckin = false;
                    boolean hasCheckedIn = false;
                    boolean isCustomizable = false;
                    if (isCustomScheduleItem) {
                        if (scheduleItem.isEditable()) {
                            nextAvailableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                        } else {
                            nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
                        }
                    } else {
                        hasStarted = session.hasStarted();
                        hasEnded = session.hasEnded();
                        canCheckin = session.userCanCheckin();
                        hasCheckedIn = session.userHasCheckedIn();
                        // True when the session has a live, non-deleted schedule item; the helpers
                        // receive it as hasBackingScheduleItem.
                        isCustomizable = (scheduleItem != null);

                        // The four branches cover every combination of the two flags; both off
                        // leaves NO_AVAILABLE_ACTION.
                        if (!selectedEvent.isSessionSchedulingEnabled() && !selectedEvent.isCheckinEnabled() ){
                            nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
                        } else if (selectedEvent.isSessionSchedulingEnabled() && !selectedEvent.isCheckinEnabled()){
                            nextAvailableAction = getAvailableActionWithCheckinDisabled(hasStarted, hasEnded, canCheckin, hasCheckedIn, isCustomizable);
                        } else if (!selectedEvent.isSessionSchedulingEnabled() && selectedEvent.isCheckinEnabled()){
                            nextAvailableAction = getAvailableActionWithSchedulingDisabled(hasStarted, hasEnded, canCheckin, hasCheckedIn, isCustomizable);
                        } else if (selectedEvent.isSessionSchedulingEnabled() && selectedEvent.isCheckinEnabled()){
                            nextAvailableAction = getAvailableActionWithSchedulingAndCheckinEnabled(hasStarted, hasEnded, canCheckin, hasCheckedIn, isCustomizable);
                        }
                    }
                }
            }
        }
        return nextAvailableAction;
    }

    /**
     * Table names must match exactly. Both lookups skip deleted items, and null arguments return
     * null.
     */
    private ScheduleItem getScheduleItem(String activityTableName, String oid) {
        ScheduleItem scheduleItem = null;
        if (activityTableName != null && oid != null) {
            if (activityTableName.equals("schedule_items")) {
                scheduleItem = getScheduleItemByOid(oid);
            } else if (activityTableName.equals("activities")) {
                scheduleItem = getScheduleItemFromSessionOid(oid);
            }
        }

        return scheduleItem;
    }

    /**
     * With check-in disabled, only adding to or removing from the schedule is offered.
     *
     * @return A proper {@link AvailableAction} for Activities.
     */
    protected AvailableAction getAvailableActionWithCheckinDisabled(boolean started, boolean ended,
                                                                          boolean canCheckin, boolean hasCheckedIn, boolean hasBackingScheduleItem) {
        // Only hasBackingScheduleItem affects the result; the timing and check-in flags are
        // ignored.
        AvailableAction availableAction = AvailableAction.NO_AVAILABLE_ACTION;
        if (!hasBackingScheduleItem) {
            availableAction = AvailableAction.ADD_TO_SCHEDULE;
        } else {
            availableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
        }
        return availableAction;
    }

    /**
     * Tests run in order: being checked in wins, then a session in progress offers CHECKIN or
     * MARK_AS_ATTENDED depending on canCheckin, and an ended one offers MARK_AS_ATTENDED. For
     * example started=true, ended=false, canCheckin=false gives MARK_AS_ATTENDED. A session not
     * yet started gives NO_AVAILABLE_ACTION.
     */
    protected AvailableAction getAvailableActionWithSchedulingDisabled(boolean started, boolean ended,
                                                                             boolean canCheckin, boolean hasCheckedIn, boolean hasBackingScheduleItem) {
        AvailableAction availableAction = AvailableAction.NO_AVAILABLE_ACTION;
        if (hasCheckedIn) {
            availableAction = AvailableAction.CHECKED_IN;
        } else if (started && !ended && canCheckin && !hasCheckedIn) {
            availableAction = AvailableAction.CHECKIN;
        } else if (started && !ended && !canCheckin && !hasCheckedIn) {
            // user should be able to manually mark the event as attended in a given time-frame
            availableAction = AvailableAction.MARK_AS_ATTENDED;
        } else if (ended && !hasCheckedIn){
            // user should be able to manually mark the event as attended since it has ended.
            availableAction = AvailableAction.MARK_AS_ATTENDED;
        }
        return availableAction;
    }

    /**
     * The two branches differ only in their first test: REMOVE_FROM_SCHEDULE versus
     * ADD_TO_SCHEDULE. canCheckin is tested before ended, so canCheckin=true before the start
     * gives CHECKIN. For example started=true, ended=false, canCheckin=false matches no test and
     * gives NO_AVAILABLE_ACTION.
     */
    protected AvailableAction getAvailableActionWithSchedulingAndCheckinEnabled(boolean started,
                                                                                      boolean ended, boolean canCheckin, boolean hasCheckedIn, boolean hasBackingScheduleItem) {
        AvailableAction availableAction = AvailableAction.NO_AVAILABLE_ACTION;
        // has schedule item
        if (hasBackingScheduleItem == true) {
            if (!started && !canCheckin) {
                availableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
            } else if (canCheckin && !hasCheckedIn) {
                availableAction = AvailableAction.CHECKIN;
            } else if (canCheckin && hasCheckedIn) {
                availableAction = AvailableAction.CHECKED_IN;
            } else if (ended && !hasCheckedIn) {
                // user should be able to manually mark the event as attended since it has ended.
                availableAction = AvailableAction.MARK_AS_ATTENDED;
            } else if (ended && hasCheckedIn) {
                availableAction = AvailableAction.CHECKED_IN;
            }
        }
        // does not have schedule item
        else {
            if (!started && !canCheckin) {
                availableAction = AvailableAction.ADD_TO_SCHEDULE;
            } else if (canCheckin && !hasCheckedIn) {
                availableAction = AvailableAction.CHECKIN;
            } else if (canCheckin && hasCheckedIn) {
                availableAction = AvailableAction.CHECKED_IN;
            } else if (ended && !hasCheckedIn) {
                // user should be able to manually mark the event as attended since it has ended.
                availableAction = AvailableAction.MARK_AS_ATTENDED;
            } else if (ended && hasCheckedIn) {
                availableAction = AvailableAction.CHECKED_IN;
            }
        }

        return availableAction;
    }

    /**
     * Finds the non-deleted item linked to an activity. Because SQL != never matches NULL, items
     * with NULL status are excluded here, unlike in getMySchedule.
     */
    private ScheduleItem getScheduleItemFromSessionOid(String oid) {
        return SyncObject.findFirstByCriteria(
                ScheduleItem.class,
                String.format("%s = ?", "entity_table_name")
                        + " and "
                        + String.format("%s = ?", "entity_record_oid")
                        + " and "
                        + String.format("%s != ?", "status"),
                new String[] {"activities", oid, String.valueOf(ScheduleItem.Status.deleted)});
    }

    /**
     * Same status rule as above, applied to a lookup by the item's own oid.
     */
    private ScheduleItem getScheduleItemByOid(String oid) {
        return SyncObject.findFirstByCriteria(
                ScheduleItem.class,
                String.format("%s = ?", "oid")
                        + " and "
                        + String.format("%s != ?", "status"),
                new String[] {oid, String.valueOf(ScheduleItem.Status.deleted)});
    }
}

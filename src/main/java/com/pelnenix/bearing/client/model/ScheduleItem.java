/*
 * Holds a schedule entry as a keyed property record. The entry is either created by the user or
 * linked to a backing Session through entity_table_name and entity_record_oid. On deserialization,
 * a linked item fills in a missing name or date from its session and is marked as added. For
 * upload, getSyncable strips audit fields. onSyncSuccess accepts a JSONObject, a JSONArray, or a
 * CompassHttpResult response, deserializes it, and moves this item to the server's oid. The
 * invitee and response-state lookups run on AsyncTask and report back through the nested callback
 * interfaces. Reminders use the item's name, times and location.
 */
package com.pelnenix.bearing.client.model;

import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements IRemindable, AggregateMappable, IUpSyncable {
  public static final String TAG = ScheduleItem.class.getSimpleName();

  /**
   * Pairs of JSON field name and column name, returned for every argument to getMappingFrom; for
   * example, "activity_name" is stored as "name".
   */
  private static String[][] jsonToColumnMap = {
      {"activity_oid", "entity_record_oid"},
      {"activity_name", "name"},
  };

  /**
   * Stored as text through setStatus(Status), which writes the constant's name, such as "added".
   */
  public enum Status {
    added,
    deleted,
    updated,
  } 

  public enum TimeInterval {
    INTERVAL_00,
    INTERVAL_15,
    INTERVAL_30,
    INTERVAL_45;

  }

  public ScheduleItem() {
    super();
  }

  /**
   * Used by CREATOR to rebuild an item from a Parcel.
   */
  public ScheduleItem(Parcel in) {
    super(in);
  }

  @Override
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
    toReturn.put("name", String.class);
    toReturn.put("entity_table_name", String.class);
    toReturn.put("entity_record_oid", String.class);
    toReturn.put("start_datetime", Date.class);
    toReturn.put("end_datetime", Date.class);
    toReturn.put("latitude", String.class);
    toReturn.put("location", String.class);
    toReturn.put("longitude", String.class);
    toReturn.put("note", String.class);
    toReturn.put("is_user_updated", Boolean.class);
    toReturn.put("is_all_day", Boolean.class);
    toReturn.put("is_editable", Boolean.class);
    toReturn.put("organizer", String.class);
    toReturn.put("status", String.class);

    return toReturn;
  }

  public Set<String> propertyNames() {
    return propertyNamesAndTypes().keySet();
  }

  public Class<?> propertyType(String columnName) {
    return propertyNamesAndTypes().get(columnName);
  }

  public Date getStartDatetime() {
    return getAsEventDate("start_datetime");
  }
  public void setStartDatetime(Date startDatetime) {
    putEventTimeZone("start_datetime", startDatetime);
  }

  public Date getEndDatetime() {
    return getAsEventDate("end_datetime");
  }
  public void setEndDatetime(Date endDatetime) {
    putEventTimeZone("end_datetime", endDatetime);
  }

  public String getNote() {
    return getAsString("note");
  }

  public String getLongitude() {
    return getAsString("longitude");
  }

  public String getLocation() {
    return getAsString("location");
  }

  public String getLatitude() {
    return getAsString("latitude");
  }

  public String getEntityRecordOid() {
    return getAsString("entity_record_oid");
  }

  public String getEntityTableName() {
    return getAsString("entity_table_name");
  }

  public String getName() {
    return getAsString("name");
  }

  public void setNote(String note) {
    put("note", note);
  }

  public void setLongitude(String longitude) {
    put("longitude", longitude);
  }

  public void setLocation(String location) {
    put("location", location);
  }

  public void setLatitude(String latitude) {
    put("latitude", latitude);
  }

  public void setName(String activityNote) {
    put("name", activityNote);
  }

  public void setEntityRecordOid(String sessionOid) {
    put("entity_record_oid", sessionOid);
  }

  public void setEntityTableName(String activityNote) {
    put("entity_table_name", activityNote);
  }

  /**
   * True for items without an entity table, such as entries the user created directly. Otherwise
   * the stored flag decides, and it is read only when a table name is set.
   */
  public boolean isUserUpdated() {
    return getEntityTableName() == null || getIsUserUpdated();
  }

  public Boolean getIsUserUpdated() {
    return this.getAsBoolean("is_user_updated");
  }
  public void setIsUserUpdated(Boolean isUserUpdated) {
    this.put("is_user_updated", isUserUpdated);
  }

  public void setIsAllDay(Boolean isAllDay) {
    this.put("is_all_day", isAllDay);
  }

  public String getStatus() {
    return this.getAsString("status");
  }

  public void setStatus(Status status) {
    this.put("status", status.name());
  }

  public void setStatus(String status) {
    this.put("status", status);
  }

  public boolean isEditable() {
    return this.getAsBoolean("is_editable");
  }

  public void setIsEditable(Boolean isEditable) {
    this.put("is_editable", isEditable);
  }

  public String getOrganizer() {
    return this.getAsString("organizer");
  }

  public void setOrganizer(String organizer) {
    this.put("organizer", organizer);
  }

  /**
   * Requires a start date, because Calendar.setTime needs a non-null Date.
   */
  public TimeInterval getStartTimeInterval() {
    Date date = getStartDatetime();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    return DateUtility.getTimeInterval(calendar);
  }


  public String toString() {
    StringBuilder returnString = new StringBuilder();

    returnString.append(" oid=").append(getOid());
    returnString.append(" activity_name=").append(getName());
    returnString.append(" startDate=").append(getStartDatetime());

    return returnString.toString();
  }

  /**
   * The event oid is simply this item's own oid; both accessors read and write the same field.
   */
  public String getEventOid() {
    return getOid();
  }

  public void setEventOid(String eventOid) {
    setOid(eventOid);
  }

  public String[][] getMappingFrom(String s) {
    return jsonToColumnMap;
  }

  @Override
  public void appendExtraDeserializedValues(JSONObject jsonObject, String s) {
    // Only items linked to a record are treated as activity-backed; unlinked items keep their
    // table name and go straight to the status below.
    if (!StringUtility.isNullOrEmpty(getEntityRecordOid())) {
      setEntityTableName("activities");

      // If we don't have a name, or the start date or end date, then 
      // we need to copy the data back over from the underlying session
      if (StringUtility.isNullOrEmpty(getName()) || getStartDatetime() == null || getEndDatetime() == null) {
        // Missing name or dates are copied from the session, and all three fields are overwritten
        // together.
        Session session = Session.findFirstByOid(Session.class, getEntityRecordOid());

        if (session != null) {
          setName(session.getName());
          setStartDatetime(session.getStartDatetime());
          setEndDatetime(session.getEndDatetime());
        } else {
          // With no matching session, the name becomes an empty string and the dates are left as
          // they were.
          setName("");
        }
      }
    }

    // Every deserialized item is marked added, whether or not it is linked.
    setStatus(Status.added);
  }

  public void saveWithStatus(Status status) {
    // The status is set before save so that the saved row carries it.
    setStatus(status);
    save();

    if (DEBUG) {
      CCLogger.log(String.format("Saved schedule item to database : oid: %s activity name: %s, isUserUpdated : %s, status : %s", getOid(), getName(), isUserUpdated(), status));
    }
  }

  public static boolean isScheduleItem(String oid) {
    return findWithRecordOid(oid) != null;
  }

  public static ScheduleItem findWithRecordOid(String oid) {
    // Matches on the record oid alone, without checking entity_table_name, and returns only the
    // first match.
    return findFirstByCriteria(ScheduleItem.class, "entity_record_oid = ?", new String[]{oid});
  }

  public Session getBackingActivity() {
    String entityTableName = getEntityTableName();

    // Only items backed by the activities table resolve to a Session; every other item returns
    // null.
    if (entityTableName != null && entityTableName.equals("activities") && getEntityRecordOid() != null){
      return Session.findFirstByOid(Session.class, getEntityRecordOid());
    }

    return null;
  }

  public static ScheduleItem scheduleItemForActivity(Session activity) {
    ScheduleItem toReturn = null;

    if (activity != null && activity.getOid() != null) {
      // Matches both the table and the oid, unlike findWithRecordOid; a null activity or oid
      // yields null with no query.
      toReturn = findFirstByCriteria(ScheduleItem.class, "entity_table_name = ? AND entity_record_oid = ?", new String[]{"activities", activity.getOid()});
    }

    return toReturn;
  }

  public void updateWithBackingActivity() {
    Session backingSession = getBackingActivity();
    if (backingSession != null) {
      updateWithBackingSession(backingSession);
    }
  }

  public void updateWithBackingSession(Session backingSession) {
    // The name is replaced only when the session has one, but the start and end datetimes are
    // copied on every call.
    if (backingSession.getName() != null) {
      setName(backingSession.getName());
    }

    // make sure the underlying session start/end time is up to date
    copyDateValueFromSyncObject(backingSession, "start_datetime", "start_datetime");
    copyDateValueFromSyncObject(backingSession, "end_datetime", "end_datetime");

    // A location oid takes precedence: the linked Location's name is used. The session's plain
    // location name is used only when it has no location oid. If the oid matches no Location, the
    // location is left unchanged.
    if (backingSession.getLocationOid() != null) {
      Location location = Location.findFirstByOid(Location.class, backingSession.getLocationOid());
      if (location != null && location.getName() != null) {
        setLocation(location.getName());
      }
    } else if (backingSession.getLocationName() != null) {
      setLocation(backingSession.getLocationName());
    }
  }

  public static List<ScheduleItem> findAllNonDeclinedScheduleItems(String ident) {
    // Only get the non-declined ones
    String criteriaString = String.format(
        " %s NOT IN (SELECT %s FROM %s WHERE %s=%s AND %s=%s) ",
        "oid",
        "oid",
        // What table
        "a_v_my_schedule_activity_tracks",
        // Non-declined activity tracks
        "my_invitation_state",
        sqlLiteral(ScheduleItemInvitee.State.DECLINED.value()),
        // For the specific user
        "my_invitation_ident",
        sqlLiteral(ident)
    );

    // Find by blacklist
    return (List<ScheduleItem>) findByCriteria(ScheduleItem.class, criteriaString);
  }

  public static List<ScheduleItem> findAllNonDeclinedScheduleItems() {
    // Filters for the currently signed-in user's ident.
    User user = User.getInstance();
    return ScheduleItem.findAllNonDeclinedScheduleItems(user.getIdent());
  }

  private static String sqlLiteral(Object value) {
    // String.valueOf turns null into the text "null". sqlEscapeString wraps the value in single
    // quotes and doubles any embedded quote, so O'Neil becomes 'O''Neil'.
    return DatabaseUtils.sqlEscapeString(String.valueOf(value));
  }

  /**
   * @return A Map of attendee oids that are invited to this ScheduleItem.
   */
  public java.util.Map<String, JSONObject> getInvitees() {
    // Keys are attendee oids and values are the invitee rows serialized under
    // "schedule_item_invitee". Invitees with no matching attendee are skipped, and so is the
    // current user. Two invitees resolving to the same attendee oid keep the later one.
    List<ScheduleItemInvitee> inviteeItems = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = " + sqlLiteral(this.getOid()));

    java.util.Map<String, JSONObject> invitees = new HashMap<String, JSONObject>();
    for (ScheduleItemInvitee invitee : inviteeItems) {
      Attendee attendee = Attendee.findFirstByField(Attendee.class, "ident", invitee.getIdent());

      if (attendee != null && attendee.getOid() != null && attendee.getIdent() != null) {
        // Check to make sure the currently loggedIn user isn't an invitee
        if (!attendee.getIdent().equals(User.getInstance().getIdent())) {
          invitees.put(attendee.getOid(), AggregateDeserializer.toJSON(invitee, "schedule_item_invitee"));
        }
      }
    }

    return invitees;
  }

  /**
   * Caches the result of the last background check; it is set only in onPostExecute.
   */
  boolean hasInvitees;

  public void hasInvitees(final HasInviteesCallback callback, final boolean persisted){
    if (callback != null) {
      // The database is queried only while the cache is false and the caller has not passed
      // persisted. Otherwise the callback fires synchronously with the cached value and
      // wasPersisted true, so once the cache is true no further query runs.
      if (!this.hasInvitees && !persisted){
        AsyncTask<Void, Void, Boolean> checkTask =
            new AsyncTask<Void, Void, Boolean>(){

          @Override
          protected  Boolean doInBackground(Void... voids) {
            List<ScheduleItemInvitee> inviteeItems = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = " + sqlLiteral(getOid()));

            return !inviteeItems.isEmpty();
          }

          @Override
          protected void onPostExecute(Boolean aBoolean) {
            // onPostExecute runs on the main thread, so the cache is updated there before the
            // callback is told the answer was freshly computed.
            hasInvitees = aBoolean;
            callback.onCallback(hasInvitees, false);
          }
        };

        AsyncTaskInstrumentation.execute(checkTask);
      } else {
        //return immediately
        callback.onCallback(this.hasInvitees, true);
      }
    }
  }

  public static interface HasInviteesCallback {
    public void onCallback(boolean hasInvitees, boolean wasPersisted);
  }

  public static interface InviteeCountCallback {
    public void onCallback(int inviteeCount);
  }

  public static interface GetResponseStateCallback {
    public void onCallback(ScheduleItemInvitee.State state);
  }

  /**
   * Holds the state delivered by the last completed getResponseState task.
   */
  ScheduleItemInvitee.State cachedState;

  public ScheduleItemInvitee.State getResponseState(final GetResponseStateCallback callback){
    if (callback != null) {
      // Items without an organizer return null and never call the callback.
      if (getOrganizer() != null ){
        AsyncTask<Void, Void, ScheduleItemInvitee.State> getResponseTask =
            new AsyncTask<Void, Void, ScheduleItemInvitee.State>() {

          @Override
          protected ScheduleItemInvitee.State doInBackground(Void... voids) {
            List<ScheduleItemInvitee> inviteeItems = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class,
                                                                                        "schedule_item_oid = " + sqlLiteral(getOid()) +
                                                                                            " AND ident = " + sqlLiteral(User.getInstance().getIdent()));

            // A state is reported only for exactly one matching row; zero or several rows give
            // null.
            if (inviteeItems.size() == 1) {
              ScheduleItemInvitee item = inviteeItems.get(0);
              return item.getState();
            }

            return null;
          }

          @Override
          protected void onPostExecute(ScheduleItemInvitee.State state) {
            cachedState = state;
            callback.onCallback(state);
          }
        };

        AsyncTaskInstrumentation.execute(getResponseTask);
        // The task runs asynchronously, so the value returned here comes from an earlier completed
        // call; this call's result arrives only through the callback.
        if (cachedState != null){
          return cachedState;
        } else {
          return null;
        }

      }
    }
    return null;
  }

  public void getInviteeCount(final InviteeCountCallback callback) {
    if (callback != null) {
      AsyncTask<Void, Void, Integer> checkTask =
          new AsyncTask<Void, Void, Integer>(){

            @Override
            protected  Integer doInBackground(Void... voids) {
              // Counts every invitee row, including the current user's, unlike getInvitees, which
              // leaves that user out.
              List<ScheduleItemInvitee> inviteeItems = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = " + sqlLiteral(getOid()));

              return inviteeItems.size();
            }

            @Override
            protected void onPostExecute(Integer inviteeCount) {
              callback.onCallback(inviteeCount);
            }
          };

      AsyncTaskInstrumentation.execute(checkTask);
    }
  }

  // Methods for IUpsyncable
  private JSONObject prune(JSONObject jsonObject) {
    // Removes the audit fields and the table name before upload; a null argument is returned as
    // null.
    if (jsonObject == null) {
      jsonObject = null;
    } else {
      jsonObject.remove("updated_at");
      jsonObject.remove("updated_by");
      jsonObject.remove("created_at");
      jsonObject.remove("entity_table_name");
    }

    return jsonObject;
  }

  @Override
  public JSONObject getSyncable() {
    JSONObject toReturn = AggregateDeserializer.toJSON(this, "schedule_item");

    // prune changes the nested "schedule_item" object in place, so toReturn carries the removals.
    prune(toReturn.optJSONObject("schedule_item"));

    return toReturn;
  }

  @Override
  public void onSyncSuccess(Object result) {
    if (result != null) {
      JSONObject resultAsJSON = null;
      // Accepts three response shapes: a bare object, the first element of a non-empty array, or
      // the object wrapped in a CompassHttpResult. Anything else leaves resultAsJSON null, and
      // nothing is updated.
      if(result instanceof JSONObject) {
        resultAsJSON = (JSONObject) result;
      } else if(result instanceof JSONArray){
        JSONArray tmpResult = (JSONArray) result;
        if(tmpResult.length() > 0) {
          try {
            resultAsJSON = (JSONObject) tmpResult.get(0);
          } catch(JSONException e) {
            CCLogger.error("CompassHubHandler.parseResponse failed while trying to parse JSON response " + e.getMessage());
          }
        }
      }else if(result instanceof CompassHttpResult){
        if(((CompassHttpResult) result).getResult() != null){
          Object obj = ((CompassHttpResult)result).getResult().getObject();
          if(obj instanceof JSONObject){
            resultAsJSON = (JSONObject) obj;
          }
        }
      }

      ScheduleItem updatedScheduleItem = null;
      if (resultAsJSON != null) {
        updatedScheduleItem = AggregateDeserializer.fromJSON(ScheduleItem.class, resultAsJSON);
      }

      if (updatedScheduleItem != null) {
        // result is the ScheduleItem that we posted, but with it's updated audit data
        updateScheduleItem(this, updatedScheduleItem);
      }
    }
  }

  private void updateScheduleItem(ScheduleItem originalScheduleItem, ScheduleItem updatedScheduleItem) {
    try {
      // Store any of the fields updated fields. Note: Not sure what to store there, the oid is the most important.
      if (updatedScheduleItem.getNote() != null) {
        // Only the note is copied over from the server's copy; a null note leaves the local one
        // unchanged.
        originalScheduleItem.setNote(updatedScheduleItem.getNote());
      }

      // replace this ScheduleItem with the updatedScheduleItem's oid
      originalScheduleItem.updateWithNewOid(updatedScheduleItem.getOid());

    } catch (Exception e) {
      CCLogger.error(TAG, "updateScheduleItem", String.format("Error [originalScheduleItem=%s, updatedScheduleItem=%s]. Error message = %s", originalScheduleItem, updatedScheduleItem, e.getLocalizedMessage()), e);
    }
  }

  @Override
  public String getTableName() {
    // A linked item reports its entity table name, for example "activities"; an item with a null
    // or empty name reports "schedule_items".
    String entityTableName = getEntityTableName();

    if (StringUtility.isNullOrEmpty(entityTableName)) {
      entityTableName = "schedule_items";
    }

    return entityTableName;
  }

  @Override
  public String getReminderTitle() {
    return this.getName();
  }

  @Override
  public String getReminderText() {
    // Both times are formatted in the selected event's time zone, as "start - end". A non-empty
    // location is appended after a comma, for example ", Hall B".
    String toReturn = String.format("%s - %s", DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()), DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));

    if (!StringUtility.isNullOrEmpty(getLocation())) {
      toReturn += String.format(", %s", getLocation());
    }

    return toReturn;
  }


  /**
   * Required by Parcelable; it rebuilds items through the Parcel constructor.
   */
  public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
    public ScheduleItem createFromParcel(Parcel in) {
      return new ScheduleItem(in);
    }

    public ScheduleItem[] newArray(int size) {
      return new ScheduleItem[size];
    }
  };

  @Override
  public int describeContents() {
    // Zero declares that the parcel holds no special objects such as file descriptors.
    return 0;
  }


}

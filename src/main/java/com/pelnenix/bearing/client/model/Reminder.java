/*
 * Represents a user reminder that points at another row by table name and oid, with a title, a
 * message and a UTC time. reminderForRemindable finds the reminder attached to a row. delete
 * cancels the scheduled alarm through ReminderManager before removing the row, so alarms and
 * stored reminders stay in step.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A reminder the user set for a row (a session, a schedule item), a row of the reminders table;
 * ReminderManager schedules its alarm.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("title", String.class);
        toReturn.put("message", String.class);
        toReturn.put("remind_at", Date.class);
        return toReturn;
    }

    /** @return the reminder set for the row, or null */
    public static Reminder reminderForRemindable(IRemindable remindable) {
        // Both table name and oid must match, so a reminder for one table never answers for a row
        // of another; if several match, the first is returned.
        return findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[] {remindable.getTableName(), remindable.getOid()});
    }

    /** Deletes the reminder and cancels its alarm. */
    @Override
    public long delete() {
        // Runs before the row delete, whether or not a stored row is then removed.
        new ReminderManager(ApplicationDelegate.getContext()).cancelAlarm(this);
        return super.delete();
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String tableName) {
        put("entity_table_name", tableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String oid) {
        put("entity_record_oid", oid);
    }

    public String getTitle() {
        return getAsString("title");
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    /** @return when the notification is shown */
    public Date getRemindAt() {
        return getAsUTCDate("remind_at");
    }

    public void setRemindAt(Date date) {
        // Stored in UTC, so the moment does not depend on which event is selected when it is read
        // back.
        putUTC("remind_at", date);
    }
}

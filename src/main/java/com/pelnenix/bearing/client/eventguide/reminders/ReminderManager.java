/*
 * Each reminder is a saved Reminder row plus an AlarmManager alarm, whose broadcast carries the
 * row's title, message, table and oid. setReminder first removes any reminder for the same row,
 * then saves the new one and sets its alarm, so setting twice leaves one reminder. The alarm's
 * PendingIntent is never stored: alarmIntent rebuilds it from the reminder whenever it is needed.
 * cancel still finds the alarm that was set, because the rebuilt intent has the same data URI.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Date;

/**
 * Sets and clears the user's reminders: each is a Reminder row of the selected event with an alarm
 * that shows a notification (ReminderAlarmReceiver) some minutes before the row starts.
 */
public class ReminderManager {

    private static final String TAG = ReminderManager.class.getSimpleName();

    /** How long before the start the reminder shows. */
    public static final int MINUTES_BEFORE_START = 15;

    private final Context context;

    public ReminderManager(Context context) {
        // Holding the application context means the manager keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /** @return whether a reminder is set for the row */
    public boolean hasReminder(IRemindable remindable) {
        return Reminder.reminderForRemindable(remindable) != null;
    }

    /**
     * Sets a reminder for the row in place of any earlier one, and schedules its alarm.
     * @return the reminder, or null when the row has no start
     */
    public Reminder setReminder(IRemindable remindable) {
        Date start = remindable.getStartDatetime();
        if (start == null) {
            CCLogger.warn(TAG, "setReminder", "No start date for " + remindable.getOid());
            return null;
        }
        // Clears the old row and its alarm before saving the new one.
        removeReminder(remindable);
        Reminder reminder = new Reminder();
        reminder.setEntityTableName(remindable.getTableName());
        reminder.setEntityRecordOid(remindable.getOid());
        reminder.setTitle(remindable.getReminderTitle());
        reminder.setMessage(remindable.getReminderText());
        // For a start at 10:00 this gives 9:45, since 15 * 60000 ms is 900000 ms. The long literal
        // keeps the product in long arithmetic.
        reminder.setRemindAt(new Date(start.getTime() - MINUTES_BEFORE_START * 60000L));
        reminder.save();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time. set may deliver the alarm somewhat
        // late, and a time already past fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getRemindAt().getTime(), alarmIntent(reminder));
        return reminder;
    }

    /** Clears the row's reminder and its alarm, if one is set. */
    public void removeReminder(IRemindable remindable) {
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        if (reminder != null) {
            // The alarm is cancelled as well as the row deleted, so no notification is shown for a
            // removed reminder.
            cancelAlarm(reminder);
            reminder.delete();
        }
    }

    /** Cancels the reminder's alarm (the row stays). */
    public void cancelAlarm(Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by the intent's action, data, class and categories, not by its
        // extras. The rebuilt intent therefore finds the alarm setReminder set, as long as the
        // selected event is the same.
        alarmManager.cancel(alarmIntent(reminder));
    }

    /** Cancels the alarms of all reminders of the event whose database is in use; the rows stay. */
    public void removeAllAlarmsForLogOut() {
        // The data URIs include the selected event's oid, so only alarms that were set while this
        // event was selected are matched.
        for (Reminder reminder : SyncObject.allObjectsOfClass(Reminder.class)) {
            cancelAlarm(reminder);
        }
    }

    /** The broadcast of the reminder's alarm, one per reminder (told apart by its data URI). */
    private PendingIntent alarmIntent(Reminder reminder) {
        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        intent.setData(Uri.parse("reminder://" + Event.getSelectedEventOid() + "/" + reminder.getOid()));
        intent.putExtra(ReminderAlarmReceiver.EXTRA_TITLE, reminder.getTitle());
        intent.putExtra(ReminderAlarmReceiver.EXTRA_MESSAGE, reminder.getMessage());
        intent.putExtra(ReminderAlarmReceiver.EXTRA_TABLE_NAME, reminder.getEntityTableName());
        intent.putExtra(ReminderAlarmReceiver.EXTRA_OID, reminder.getEntityRecordOid());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

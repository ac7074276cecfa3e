/*
 * Supplies what ReminderManager stores in a Reminder row: the row's oid and table, the
 * notification's title and text, and the start time.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import java.util.Date;

/**
 * A row the user can be reminded of before it starts (see ReminderManager).
 */
public interface IRemindable {

    String getOid();

    /** @return the table the reminder points at */
    String getTableName();

    String getReminderTitle();

    String getReminderText();

    Date getStartDatetime();
}

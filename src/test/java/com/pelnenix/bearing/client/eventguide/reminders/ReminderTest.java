/*
 * Sets a reminder on a session from its detail screen and checks that one alarm is scheduled a
 * quarter of an hour before the session starts. It then fires that alarm to check the
 * notification's title and text, and toggles the reminder off and on again. Finally it logs out
 * and waits until both the alarms and the stored Reminder records are gone. Robolectric's shadows
 * of AlarmManager and NotificationManager show what the app scheduled and posted.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void reminderOfASessionIsScheduledAndClearedAtLogOut() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        AppHost host = new AppHost();
        Activity detail = host.open("nx://detail?tableName=activities&oid=act-panel");
        TextView button = (TextView) detail.findViewById(R.id.detail_reminder_button);
        assertEquals("Remind Me", button.getText().toString());
        button.performClick();
        host.runUntilIdle();
        assertEquals("Reminder Set", button.getText().toString());
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // a quarter of an hour before the panel starts, 14:00 in London
        assertEquals(Instant.parse("2027-01-13T13:45:00Z").toEpochMilli(), alarms.peekNextScheduledAlarm().triggerAtTime);

        // Sending the alarm's PendingIntent delivers what the system would send when the alarm
        // fires, so the app then posts its notification.
        alarms.peekNextScheduledAlarm().operation.send();
        host.runUntilIdle();
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Panel: Events of Tomorrow", shadowOf(shown).getContentTitle().toString());
        // The text joins the session's start and end in local 12-hour time with its location.
        assertEquals("2:00 PM - 3:30 PM, Hall A", shadowOf(shown).getContentText().toString());

        button.performClick(); // cleared
        host.runUntilIdle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Setting the reminder again leaves exactly one alarm, so the log-out wait below has
        // something to clear.
        button.performClick();
        host.runUntilIdle();
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A fresh detail screen is not needed; the account screen is opened by deep link and its
        // log-out button starts the sign-out.
        host.open("nx://userEdit").findViewById(R.id.account_log_out).performClick();
        // the log-out runs off the main thread: the alarms go, then the user's tables
        AppFixture.waitFor(() -> alarms.getScheduledAlarms().isEmpty()
                && SyncObject.allObjectsOfClass(Reminder.class).isEmpty());
    }
}

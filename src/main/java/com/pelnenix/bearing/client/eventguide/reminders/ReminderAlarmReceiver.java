/*
 * Builds and posts a reminder's notification from the extras ReminderManager put on the alarm's
 * intent. The title and message become the notification's text. The table name and oid become a
 * detail URL, and the activity intent built from that URL is what a tap opens. On Android O and
 * later the channel is created on every broadcast; creating a channel that already exists leaves
 * it as it is.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Shows the notification of a reminder when its alarm (set by ReminderManager) goes off; a tap
 * opens the detail of the row it reminds of.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_TABLE_NAME = "tableName";
    static final String EXTRA_OID = "oid";
    private static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminders_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String url = NavigatorUrl.detailUrlWithTableNameAndOid(intent.getStringExtra(EXTRA_TABLE_NAME),
                intent.getStringExtra(EXTRA_OID));
        Intent detail = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url);
        // A receiver starts the activity from outside an activity, so the intent needs a new task.
        detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent to this intent's.
        // FLAG_IMMUTABLE keeps the receiving side from changing it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, detail,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The tag is the alarm intent's data URI, which is unique per reminder, and the id is 0.
        // Each reminder therefore gets its own notification, and a second firing of the same
        // reminder replaces the first.
        manager.notify(intent.getDataString(), 0, builder.build());
    }
}

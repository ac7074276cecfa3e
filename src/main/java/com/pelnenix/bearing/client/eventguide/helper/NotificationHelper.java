/*
 * Posts a single progress notification for map work, and removes it later. The constructor
 * registers a low-importance channel on Android O and up, and showMapProgress posts under that
 * channel. Every call posts under the same fixed id, so repeated calls replace one notification
 * instead of stacking new ones. dismissMapNotification cancels that same id through the
 * application context, so it needs no instance.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Shows the progress of a map's download and unpacking as a notification.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "maps";
    private static final int MAP_NOTIFICATION_ID = 1;

    private final Context context;

    public NotificationHelper(Context context) {
        // Only the application context is kept, so the helper never holds on to the activity or
        // other context passed in.
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager(this.context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    this.context.getString(R.string.map_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows (or updates) the map notification.
     *
     * @param percent how far the work is, 0 to 100
     */
    public void showMapProgress(String title, int percent) {
        // Ongoing keeps the user from swiping the notification away while the work runs, and
        // only-alert-once keeps each progress update from sounding or vibrating again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Posting again under MAP_NOTIFICATION_ID updates the one notification in place.
        getManager(context).notify(MAP_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the map notification.
     */
    public static void dismissMapNotification() {
        getManager(ApplicationDelegate.getContext()).cancel(MAP_NOTIFICATION_ID);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

/*
 * Gives the device a push token and subscribes the downloaded events for notifications each time
 * the service is started. The token is made once, as "push-" plus a random UUID, and kept in the
 * preferences. A single NotificationSyncHelper is kept in a static field for the rest of the
 * process. The service cannot be bound, and the system is asked to restart it when it is killed.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

import java.util.UUID;

/**
 * Stand-in for the push messaging service (a service of the device that cannot be had here).
 * Started, it gives the device its push token, as the push provider's registration would, and
 * subscribes the downloaded events for notifications; from then on the unsubscribes made offline
 * are sent once the network is back. No push message ever arrives.
 */
public class PushNotificationService extends Service {

    private static final String TAG = PushNotificationService.class.getSimpleName();

    /** Sends the queued unsubscribes on com.pelnenix.networkChanged; one for the app's life. */
    private static NotificationSyncHelper networkChangeHelper;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The field is static, so restarts of the service within one process reuse the first
        // helper.
        if (networkChangeHelper == null) {
            networkChangeHelper = new NotificationSyncHelper();
        }
        // A token that is already stored is kept, so the device keeps the same token across starts
        // and launches.
        if (PreferencesHelper.getPushToken() == null) {
            PreferencesHelper.setPushToken("push-" + UUID.randomUUID());
        }
        // Runs on every start, not just the first one.
        NotificationSyncHelper.registerForEventNotifications();
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

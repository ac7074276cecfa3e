/*
 * Carries a start request for monitoring one event's beacons into a Service and logs it.
 * startService packs the reason and the event's oid into the intent, and onStartCommand reads both
 * back and writes them to the log. No scan runs, nothing is kept, and binding is refused.
 */
package com.pelnenix.bearing.beacons;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

/**
 * Stand-in for the monitoring of an event's beacons (a device that cannot be had here): the
 * service is started for the event and records why; it scans for nothing.
 */
public class BeaconMonitoringService extends Service {

    private static final String TAG = BeaconMonitoringService.class.getSimpleName();

    /**
     * Starts the monitoring of the event's beacons.
     *
     * @param reason what asked for it, kept in the intent's extra "reason"
     * @param event  the event, its oid kept in the extra "eventOid"; may be null
     */
    public static void startService(Context context, String reason, Event event) {
        Intent intent = new Intent(context, BeaconMonitoringService.class).putExtra("reason", reason);
        // A null event leaves the extra out, so the log line shows "null" for the oid.
        if (event != null) {
            intent.putExtra("eventOid", event.getOid());
        }
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may hand a null intent to a restarted service, so the log step is skipped in
        // that case.
        if (intent != null) {
            CCLogger.log(TAG, "onStartCommand", String.format("monitoring beacons of event %s (%s)",
                    intent.getStringExtra("eventOid"), intent.getStringExtra("reason")));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart this service by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

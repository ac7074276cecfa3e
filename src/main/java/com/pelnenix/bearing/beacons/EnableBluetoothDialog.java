/*
 * Shows a dialog that asks the user to turn on Bluetooth for the event experience, or only informs
 * them when Bluetooth is already on or missing. When an adapter exists and is off, the positive
 * button enables it and then asks for coarse location. Otherwise a single acknowledgement button
 * asks for coarse location. Each time the fragment starts, it reports the start to
 * ApplicationStateMonitor and starts BeaconMonitoringService for the active event. onStop reports
 * the stop.
 */
package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class EnableBluetoothDialog extends DialogFragment implements TraceFieldInterface {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.bluetooth_custom_event_experience_title));
        builder.setMessage(getString(R.string.bluetooth_custom_event_experience));

        BluetoothAdapter bt =
                BluetoothAdapter.getDefaultAdapter();
        // Only an adapter that exists but is disabled gets the enable and decline pair. A device
        // with no adapter (null) and one already on both go to the else branch, so enabling is
        // never offered without hardware.
        if (bt != null &&
                !bt.isEnabled()

                ) {
            builder.setPositiveButton(getString(R.string.enable_bluetooth), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The adapter is looked up again when the button is clicked. This branch is
                    // only built when the lookup at creation returned non-null.
                    BluetoothAdapter bt =
                            BluetoothAdapter.getDefaultAdapter();
                    bt.enable();
                    // Location permission is requested only after enable() is called. Declining
                    // with the negative button requests nothing.
                    EnableBluetoothDialog.this.getPermission();

                }
            });

            builder.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.no_thanks),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
        }
        else {
            // In this branch, dismissing with the single button still leads to the location
            // permission request.
            builder.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.got_it),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            EnableBluetoothDialog.this.getPermission();

                        }
                    });
        }


        return builder.create();
    }

    @Override
    public void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted();

        super.onStart();

        // This runs on every start of the fragment, for example when returning to the screen, not
        // only the first time it is shown.
        BeaconMonitoringService.startService(getActivity(), "dialog prompted", ActiveEventHelper.getActiveEvent(this));
    }


    private void getPermission() {

        PermissionDelegate permissionDelegate = new PermissionDelegate(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) {
            @Override
            public void onPermissionGranted() {

            }
        };
        // The request is made only when the host activity is a ManagedPermissionActivity. Any
        // other host gets no prompt.
        if (getActivity() instanceof ManagedPermissionActivity) {
            ((ManagedPermissionActivity) getActivity()).getPermissionManager().requestPermission(33, Manifest.permission.ACCESS_COARSE_LOCATION, permissionDelegate);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the activityStarted call in onStart, so start and stop reports stay matched.
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}

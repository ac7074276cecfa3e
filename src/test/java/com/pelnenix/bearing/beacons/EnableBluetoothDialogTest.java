package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnableBluetoothDialogTest {

    private final AppHost host = new AppHost();

    /** Shows the prompt on the event screen and presses the button (the system's permission screen is left out). */
    private void prompt(FragmentActivity screen, int button) {
        EnableBluetoothDialog dialog = new EnableBluetoothDialog();
        dialog.show(screen.getSupportFragmentManager(), "bluetooth");
        host.runUntilIdle();
        // the monitoring of the event's beacons starts with the prompt
        Intent monitoring = host.startedServices().get(host.startedServices().size() - 1);
        assertEquals(BeaconMonitoringService.class.getName(), monitoring.getComponent().getClassName());
        assertEquals(AppFixture.EVENT_OID, monitoring.getStringExtra("eventOid"));
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void turnsBluetoothOnAndAsksForTheLocationUnlessTheUserSaysNoThanks() {
        AppFixture.openEvent();
        FragmentActivity screen = (FragmentActivity) host.open("nx://sponsors");
        prompt(screen, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        prompt(screen, DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}

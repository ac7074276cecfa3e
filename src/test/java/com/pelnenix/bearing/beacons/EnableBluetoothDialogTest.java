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
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnableBluetoothDialogTest {

    private final AppHost host = new AppHost();

    /** Shows the prompt on an event screen and presses the button. */
    private FragmentActivity prompt(int button) {
        AppFixture.openEvent();
        FragmentActivity screen = (FragmentActivity) host.open("nx://sponsors");
        EnableBluetoothDialog dialog = new EnableBluetoothDialog();
        dialog.show(screen.getSupportFragmentManager(), "bluetooth");
        host.runUntilIdle();
        // the monitoring of the event's beacons starts with the prompt
        Intent monitoring = host.startedServices().get(host.startedServices().size() - 1);
        assertEquals(BeaconMonitoringService.class.getName(), monitoring.getComponent().getClassName());
        assertEquals(AppFixture.EVENT_OID, monitoring.getStringExtra("eventOid"));
        // the system's permission screen is left to the test
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void turnsBluetoothOnAndAsksForTheLocation() {
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        FragmentActivity screen = prompt(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void noThanksLeavesBluetoothAndTheLocationAlone() {
        FragmentActivity screen = prompt(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}

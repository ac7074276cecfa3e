/*
 * Checks the Bluetooth prompt on an event's home screen. It must appear only once a beacon trigger
 * is stored for the open event, it must be shown once per event, and each of its two buttons must
 * have its own effect. The prompt helper opens the home and finds the dialog by its fragment tag.
 * It then checks that the last started service is beacon monitoring for the fixture's event,
 * clicks the chosen button and drains the main looper so the click's effects land before the
 * caller asserts.
 */
package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.StorageManager;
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

    /** Opens the event's home, which shows the prompt, and presses the button (the system's permission screen is left out). */
    private FragmentActivity prompt(int button) {
        FragmentActivity home = (FragmentActivity) host.open("nx://home");
        EnableBluetoothDialog dialog = (EnableBluetoothDialog) home.getSupportFragmentManager().findFragmentByTag("enable_bluetooth");
        // the monitoring of the event's beacons starts with the prompt
        Intent monitoring = host.startedServices().get(host.startedServices().size() - 1);
        // Only the last entry is checked, so it must be the service started most recently, when
        // the home came up with the prompt.
        assertEquals(BeaconMonitoringService.class.getName(), monitoring.getComponent().getClassName());
        assertEquals(AppFixture.EVENT_OID, monitoring.getStringExtra("eventOid"));
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling the main looper runs what the click posted, so the adapter state and any
        // permission request are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void homeOfAnEventWithBeaconsAsksOnceToTurnBluetoothOnAndForTheLocation() {
        AppFixture.openEvent();
        // no beacons, no prompt
        assertNull(((FragmentActivity) host.open("nx://home")).getSupportFragmentManager().findFragmentByTag("enable_bluetooth"));

        // a beacon trigger of the event, as the sync brings it
        ContentValues trigger = new ContentValues();
        trigger.put("oid", "bt-hall-a");
        trigger.put("name", "Hall A");
        // The row is written straight into the event database, so no sync is needed; the trigger
        // only needs an oid and a name here.
        StorageManager.getInstance().getDatabaseQueryHelper().insertWithOnConflict(DBContextType.EVENT, "beacon_triggers", null, trigger, 0);
        FragmentActivity home = prompt(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer leaves Bluetooth off and requests no permission at all.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(shadowOf(home).getLastRequestedPermission());
        // asked once for the event
        assertNull(((FragmentActivity) host.open("nx://home")).getSupportFragmentManager().findFragmentByTag("enable_bluetooth"));

        // the other answer, as the prompt of an event not asked yet
        EventSetting.deleteSettingForName("beacon_prompt_shown");
        // Removing the per-event flag makes the home prompt again; the positive answer must turn
        // the adapter on and request only coarse location.
        home = prompt(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }
}

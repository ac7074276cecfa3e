/*
 * Shared state and helpers for the sync tests. openAndSignIn ends any sync still running, opens
 * the bundled event, signs in and hands back the hub's data, so tests call it first. syncUntil
 * starts the synchronization client, waits for a condition and an idle down sync, and stops the
 * client on every exit. The remaining helpers build hub rows, search the hub's tables, and switch
 * the emulated network on or off.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.host.AppFixture;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import hub.SyncEndpoints;

import static org.robolectric.Shadows.shadowOf;

/**
 * The sync tests' state: the bundled event opened with dev.tester signed in, the hub's data and
 * the device's network.
 */
class SyncFixture {

    static final String EVENT = AppFixture.EVENT_OID;

    /** Opens the bundled event and signs in as dev.tester. @return the hub's sync data */
    static SyncEndpoints openAndSignIn() throws Exception {
        // a sync a test before left running, whose replies went with that test's main looper,
        // is ended as leaving the event and signing out end it
        stopSync();
        // The attendee sync is stopped on its own as well, so a paged attendee download left by a
        // test before does not go on into this one.
        new AttendeeSync().stopAttendeeSync();
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        return SyncEndpoints.get();
    }

    /** @return the values of a row, given as name, value, name, value... */
    static Map<String, Object> row(Object... namesAndValues) {
        Map<String, Object> row = new HashMap<>();
        // Reads the pairs two at a time: an odd count makes namesAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException; e.g. row("oid", "x", "rating", 4) gives {oid=x, rating=4}.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    /** Starts the sync as opening an event does, runs until the condition holds and the down sync is done, then stops it. */
    static void syncUntil(final Callable<Boolean> condition) {
        final SynchronizationClient client = SynchronizationClient.getInstance();
        client.startSync(0);
        // The finally block stops the sync even when the wait throws, so a failing test never
        // leaves it running.
        try {
            // The condition alone is not enough: also waiting for an idle down sync keeps the stop
            // from cutting a download short.
            AppFixture.waitFor(() -> condition.call() && !client.getDownsyncManager().isSyncing());
        } finally {
            stopSync();
        }
    }

    /** Stops the sync as leaving an event does, in a main looper turn of its own. */
    private static void stopSync() {
        SynchronizationClient.getInstance().stopSync();
        // Runs the main-thread tasks the stop queued, so they are done before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return whether a row of the hub's table has the value in the column */
    static boolean hubHas(String table, String column, Object value) {
        for (Map<String, Object> row : SyncEndpoints.get().rows(EVENT, table)) {
            // Uses value.equals, so a null value throws NullPointerException, while a row without
            // the column gives null and simply does not match.
            if (value.equals(row.get(column))) {
                return true;
            }
        }
        return false;
    }

    /** Connects the device to a network, or takes it off. */
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi network info; offline sets none, which reads as no
        // active network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}

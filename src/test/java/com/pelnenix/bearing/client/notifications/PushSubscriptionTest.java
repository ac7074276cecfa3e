/*
 * Checks that removing a downloaded event also removes this device's push subscription for it on
 * the hub. This happens both online and when the removal is made offline, in which case the
 * unsubscribe goes out once the network is back. The @Before step starts the shared hub, fixes the
 * device's Android ID, opens the event through its opening activity and waits for the hub to list
 * a "generic" subscription for it. Each test then removes the event and polls the hub's
 * subscription list.
 */
package com.pelnenix.bearing.client.notifications;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import hub.AccountEndpoints;
import hub.HubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushSubscriptionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    /** @return "platform resource_oid" of each subscription of this device on the hub */
    private static List<String> subscriptions() {
        // Entries read like "generic <event oid>", built from the platform and resource_oid of
        // each matching subscription.
        List<String> found = new ArrayList<String>();
        for (JsonNode subscription : AccountEndpoints.subscriptions()) {
            // The hub returns every device's subscriptions, so only those whose token equals the
            // ANDROID_ID set in openTheEvent count.
            if ("device-1".equals(subscription.path("device_token").asText())) {
                found.add(subscription.path("platform").asText() + " " + subscription.path("resource_oid").asText());
            }
        }
        return found;
    }

    /** Opens the downloaded event as its row in the event directory does, and waits for its subscription. */
    @Before
    public void openTheEvent() throws Exception {
        HubServer.startShared();
        // The ANDROID_ID is set before the app starts, so the subscription the app makes carries
        // the token the helper filters on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppFixture.firstStart();
        app.startActivity(EventOpeningActivity.buildEventOpeningIntent(app, AppFixture.EVENT_OID, "Winter Summit 2027")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Idling runs the activity's start work on the main looper, but the subscription can still
        // land later, hence the wait that follows.
        host.runUntilIdle();
        AppFixture.waitFor(() -> subscriptions().contains("generic " + AppFixture.EVENT_OID));
    }

    @Test
    public void removingTheEventUnsubscribesIt() {
        new EventRemovalTask(AppFixture.EVENT_OID).removeEvent();
        AppFixture.waitFor(() -> subscriptions().isEmpty());
    }

    @Test
    public void anUnsubscribeMadeOfflineIsSentOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new EventRemovalTask(AppFixture.EVENT_OID).removeEvent();
        host.runUntilIdle();
        // Checked right after idling, this shows that the unsubscribe was held back: the hub still
        // lists the subscription.
        assertEquals("[generic " + AppFixture.EVENT_OID + "]", subscriptions().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast tells the app the network is back, and the wait shows the
        // held unsubscribe then reaches the hub.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppFixture.waitFor(() -> subscriptions().isEmpty());
    }
}

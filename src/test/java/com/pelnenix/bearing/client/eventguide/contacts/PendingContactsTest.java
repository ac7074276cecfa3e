/*
 * Walks the pending requests screen opened from My Contacts' header. On the hub, Ada and Chloe
 * have each shared with con-dev; Eve exists only locally as pending. Each accept or ignore goes to
 * the hub and updates the local contact, and then the row leaves the list; an accept the hub
 * refuses leaves the row in place and shows a toast. android.R.id.list is looked up again after
 * each screen change because the shown list is replaced. click addresses rows by position, so
 * after each removal the next request is row 0.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import hub.ContactEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PendingContactsTest {

    /**
     * From My Contacts' pending header: an accepted contact becomes a contact, an ignored one is
     * gone; one the hub refuses to accept stays pending. Back on My Contacts, the list shows it.
     */
    @Test
    public void acceptsAndIgnoresPendingContacts() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        ContactEndpoints.reset();
        // share takes the event, the sender and the receiver, so both are requests to con-dev.
        ContactEndpoints.share(AppFixture.EVENT_OID, "con-ada", "con-dev");
        ContactEndpoints.share(AppFixture.EVENT_OID, "con-chloe", "con-dev");
        Contact eve = new Contact();
        eve.setOid("con-eve");
        eve.setFirstName("Eve");
        eve.setStatus(Contact.Status.pending);
        eve.save();
        AppHost host = new AppHost();
        Activity activity = host.open("nx://contacts");
        RecyclerView contacts = (RecyclerView) activity.findViewById(android.R.id.list);
        // Three pending: Ada, Chloe and Eve, as the list below shows.
        AppFixture.waitFor(() -> MyContactsTest.texts(contacts).get(0).equals("Pending Requests (3)"));
        AppHost.rows(contacts).get(0).performClick();
        host.runUntilIdle();

        RecyclerView pending = (RecyclerView) activity.findViewById(android.R.id.list);
        assertEquals(List.of("Ada Example", "Chloe Placeholder", "Eve"), MyContactsTest.texts(pending));
        // Row 0 is Ada.
        click(pending, 0, R.id.cc_my_contact_pending_contact_accept_button);
        AppFixture.waitFor(() -> MyContactsTest.texts(pending).equals(List.of("Chloe Placeholder", "Eve")));
        // Accepting updates both sides: the local contact becomes accepted and the hub records the
        // share from con-ada as accepted.
        assertEquals("accepted", SyncObject.findFirstByOid(Contact.class, "con-ada").getStatus());
        assertEquals("accepted", ContactEndpoints.status(AppFixture.EVENT_OID, "con-ada", "con-dev"));

        click(pending, 0, R.id.cc_my_contact_pending_contact_ignore_button);
        AppFixture.waitFor(() -> MyContactsTest.texts(pending).equals(List.of("Eve")));
        // Ignoring deletes the local contact, while the hub keeps the share marked ignored.
        assertNull(SyncObject.findFirstByOid(Contact.class, "con-chloe"));
        assertEquals("ignored", ContactEndpoints.status(AppFixture.EVENT_OID, "con-chloe", "con-dev"));

        // Eve has no share on the hub, so the hub refuses the accept and her local status stays
        // pending.
        click(pending, 0, R.id.cc_my_contact_pending_contact_accept_button);
        AppFixture.waitFor(() -> "The request could not be sent. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pending", SyncObject.findFirstByOid(Contact.class, "con-eve").getStatus());

        // back on My Contacts: the accepted one among the contacts, the ignored one gone
        activity.onBackPressed();
        host.runUntilIdle();
        RecyclerView back = (RecyclerView) activity.findViewById(android.R.id.list);
        // Eve is still pending, so the header counts 1; Ada is now among the contacts next to Ben,
        // and Chloe is gone.
        AppFixture.waitFor(() -> MyContactsTest.texts(back).equals(List.of("Pending Requests (1)", "Ada Example", "Ben Sample")));
    }

    private static void click(RecyclerView list, int row, int button) {
        // Row indices count the views AppHost.rows returns, in the order shown.
        AppHost.rows(list).get(row).findViewById(button).performClick();
    }
}

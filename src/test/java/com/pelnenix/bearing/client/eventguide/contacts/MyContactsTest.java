/*
 * Exercises My Contacts as a RecyclerView in two ways: listing and searching the signed-in user's
 * accepted contacts under a pending header, and importing a contact card typed into the scan
 * dialog. texts reads each shown row as either its name or the pending header, and
 * PendingContactsTest reuses it. scan drives the menu's scan action and fills the dialog's text
 * field, so a card can be given as text. Checks wait through AppFixture.waitFor because the list
 * fills after background work.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import hub.ContactEndpoints;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyContactsTest {

    /** My Contacts lists the accepted contacts under the pending header; the search narrows it. */
    @Test
    public void listsContactsAndSearches() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        ContactEndpoints.reset();
        Contact dora = new Contact();
        dora.setOid("con-dora");
        dora.setFirstName("Dora");
        dora.setLastName("Extra");
        dora.setJobTitle("Pilot");
        dora.setStatus(Contact.Status.accepted);
        dora.save();
        AppHost host = new AppHost();
        Activity activity = host.open("nx://contacts");
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // The header counts one pending request; Ben comes from the event and Dora from the save
        // above.
        AppFixture.waitFor(() -> texts(list).equals(List.of("Pending Requests (1)", "Ben Sample", "Dora Extra")));

        ((EditText) activity.findViewById(R.id.contacts_search)).setText("pilot");
        AppFixture.waitFor(() -> texts(list).equals(List.of("Pending Requests (1)", "Dora Extra")));
    }

    /** A scanned MECARD text becomes a contact of the list; a text that is no MECARD is refused. */
    @Test
    public void importsScannedContactCard() {
        // Without sign-in the list shows no header and no event contacts, only the card added
        // here.
        AppFixture.openEvent();
        AppHost host = new AppHost();
        Activity activity = host.open("nx://contacts");
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // MECARD's N gives the last name, then the first; TEL becomes the mobile phone and EMAIL
        // the display e-mail, as the assertions below check.
        scan(activity, "MECARD:N:Lovelace,Ada;TEL:+44 20 0000;EMAIL:ada@engine.example;;");
        AppFixture.waitFor(() -> texts(list).equals(List.of("Ada Lovelace")));
        assertEquals("Contact added.", ShadowToast.getTextOfLatestToast());
        Contact ada = SyncObject.findFirstByCriteria(Contact.class, "first_name = ?", new String[] {"Ada"});
        assertEquals("ada@engine.example", ada.getDisplayEmail());
        assertEquals("+44 20 0000", ada.getPhoneMobile());

        scan(activity, "BEGIN:VCARD");
        // Nothing is expected to change, so there is no condition to wait on; the looper runs
        // until idle and then the toast and list are checked.
        host.runUntilIdle();
        assertEquals("This QR code is not a contact card.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ada Lovelace"), texts(list));
    }

    private static void scan(Activity activity, String text) {
        shadowOf(activity).clickMenuItem(R.id.action_contacts_scan);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** @return the names (and header) the list shows */
    static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : AppHost.rows(list)) {
            TextView name = (TextView) row.findViewById(R.id.cc_my_contact_name);
            // A row without a name view is read as the pending header, so every row must have one
            // of the two views.
            texts.add((name != null ? name : (TextView) row.findViewById(R.id.cc_my_contact_pending_header)).getText().toString());
        }
        return texts;
    }
}

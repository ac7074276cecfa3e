/*
 * Drives the attendee screen through AppHost and checks what its ListView adapter holds, with
 * AppFixture opening the event, signing in and waiting. Attendees saved before the screen opens
 * are the rows the list pages through. names reads the adapter's attendee rows as their ordered
 * display names, and share finds a row by oid, taps it and answers the dialog. The hub side is
 * read back through ContactEndpoints, which the sharing test resets after signing in. Every check
 * after a UI action goes through waitFor, because the list and the hub answer on later looper
 * tasks.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import hub.ContactEndpoints;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttendeeListTest {

    /** The attendee list shows a page of 25, the next page when its end is drawn, and the search narrows it. */
    @Test
    public void listsAttendeesInPagesAndSearches() {
        AppFixture.openEvent();
        // Thirty extra attendees on top of the event's own four (34 minus 30, as the later counts
        // show), so one page of 25 cannot hold them all.
        for (int i = 0; i < 30; i++) {
            Attendee attendee = new Attendee();
            attendee.setOid("att-x" + i);
            attendee.setFirstName("Extra");
            attendee.setLastName(String.format("Zed%02d", i));
            // sort_index is zero-padded, so ZED02 sorts before ZED10 and Zed29 comes last, at
            // index 33 of the 34.
            attendee.put("sort_index", String.format("ZED%02d EXTRA", i));
            attendee.save();
        }
        AppHost host = new AppHost();
        Activity activity = host.open("nx://attendees");
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        AppFixture.waitFor(() -> names(list.getAdapter()).size() == 25);

        ListAdapter adapter = list.getAdapter();
        // Asking the adapter for its last row's view is what loads the next page, as drawing the
        // end of the list would.
        adapter.getView(adapter.getCount() - 1, null, list);
        AppFixture.waitFor(() -> names(list.getAdapter()).size() == 34);
        List<String> names = names(list.getAdapter());
        assertEquals("Example, Ada", names.get(0));
        assertEquals("Zed29, Extra", names.get(33));

        ((EditText) activity.findViewById(R.id.attendees_search)).setText("cartographer");
        // The search matches more than names: "cartographer" is in neither shown name, yet it
        // keeps Ben.
        AppFixture.waitFor(() -> names(list.getAdapter()).equals(List.of("Sample, Ben")));
    }

    /**
     * A tap on an attendee shares the user's contact: it is requested here and pending for the
     * attendee on the hub. A share the hub refuses (an attendee it has no card of) is taken back.
     */
    @Test
    public void sharesContactWithAttendee() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        ContactEndpoints.reset();
        Attendee eve = new Attendee();
        eve.setOid("att-eve");
        eve.setFirstName("Eve");
        // contact_id ties the attendee to the contact con-eve, which the share creates locally and
        // which the hub has no card of.
        eve.put("contact_id", "con-eve");
        eve.put("sort_index", "EVE");
        eve.save();
        Activity activity = new AppHost().open("nx://attendees");
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Five rows: the event's four attendees plus Eve.
        AppFixture.waitFor(() -> names(list.getAdapter()).size() == 5);

        share(list, "att-ada");
        // status is keyed by event, sharing contact and receiving contact, so this reads the share
        // from con-dev to con-ada.
        AppFixture.waitFor(() -> "pending".equals(ContactEndpoints.status(AppFixture.EVENT_OID, "con-dev", "con-ada")));
        // Locally the contact is marked requested, while the hub holds the share as pending.
        assertEquals("requested", SyncObject.findFirstByOid(Contact.class, "con-ada").getStatus());

        share(list, "att-eve");
        // Checked as soon as share returns and before the hub's refusal has run, because share
        // stops stepping the looper once the dialog is gone.
        assertEquals("requested", SyncObject.findFirstByOid(Contact.class, "con-eve").getStatus());
        // After the refusal, the local con-eve contact is deleted rather than left requested.
        AppFixture.waitFor(() -> SyncObject.findFirstByOid(Contact.class, "con-eve") == null);
    }

    /**
     * Taps the attendee's row and agrees to share. The dialog's answer comes through the main
     * looper before its dismissal, and the hub's answer after it, so the looper runs only until
     * the dialog is gone.
     */
    private static void share(ListView list, String oid) {
        int row = 0;
        // Rows whose item is not a JSONObject are skipped; the loop has no bound, so the oid must
        // already be in the list.
        while (!(list.getAdapter().getItem(row) instanceof JSONObject)
                || !oid.equals(((JSONObject) list.getAdapter().getItem(row)).optString("oid"))) {
            row++;
        }
        // A null view still reaches the list's item-click listener, which opens the dialog read on
        // the next line.
        list.performItemClick(null, row, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask steps the main looper one task at a time, so the test stops right after the
        // dismissal and later tasks, such as the hub's answer, stay queued until the next wait.
        while (dialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Only rows backed by a JSONObject are counted, so any other rows the adapter holds stay
        // out of the counts of 25, 34 and 5.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof JSONObject) {
                names.add(((JSONObject) adapter.getItem(i)).optString("ordered_display_name"));
            }
        }
        return names;
    }
}

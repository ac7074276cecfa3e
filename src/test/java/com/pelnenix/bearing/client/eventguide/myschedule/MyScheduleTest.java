/*
 * Exercises the personal schedule end to end: adding and removing a session from its detail
 * screen, checking in while a session runs, creating an appointment whose invitee list is capped,
 * and accepting an invitation. Each test opens the event (most also sign in), drives screens
 * through AppHost, and then checks three layers: the widgets, the local SyncObject records, and
 * the rows the app has synced to the in-process hub, read through SyncEndpoints. assertDay waits
 * for one day page of the schedule pager to load and compares its item names. pick drives the
 * invitee search, and hubRows reads one column of a hub table for the fixture's event.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesSearchView;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import hub.SyncEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyScheduleTest {

    /**
     * Milliseconds per minute, used to place dates relative to the real clock.
     */
    private static final long MINUTE = 60000L;
    private final AppHost host = new AppHost();

    @Test
    public void sessionIsAddedToMyScheduleAndRemoved() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        Activity detail = host.open("nx://detail?tableName=activities&oid=act-panel");
        assertEquals("Add to My Schedule", scheduleButton(detail).getText().toString());
        scheduleButton(detail).performClick();
        host.runUntilIdle();
        assertEquals("Remove from My Schedule", scheduleButton(detail).getText().toString());
        // Adding is saved locally first and reaches the hub asynchronously, so the test waits for
        // the synced row.
        AppFixture.waitForHubRow("schedule_items", "entity_record_oid", "act-panel");

        Activity mySchedule = host.open("nx://mySchedule");
        assertDay(mySchedule, "2027-01-13", "Panel: Events of Tomorrow");

        // The detail screen is still alive, so the same button now removes the session; the
        // schedule screen, which stays open, is expected to update its day page without being
        // reopened.
        scheduleButton(detail).performClick();
        host.runUntilIdle();
        assertEquals("Add to My Schedule", scheduleButton(detail).getText().toString());
        assertDay(mySchedule, "2027-01-13");
        // Removal also syncs; the wait ends once no hub row has the panel as its
        // entity_record_oid.
        AppFixture.waitFor(() -> !hubRows("schedule_items", "entity_record_oid").contains("act-panel"));
    }

    @Test
    public void checkInOpensWhileTheSessionRuns() {
        Event event = AppFixture.openEvent();
        // Times are taken from the real clock because the check-in button depends on the current
        // time. The event spans 1440 minutes (one day) on either side of now, and lunch runs from
        // 5 minutes ago to 55 minutes ahead, so now falls inside the session.
        long now = new Date().getTime();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        event.put("start_date", day.format(new Date(now - 1440 * MINUTE)));
        event.put("end_date", day.format(new Date(now + 1440 * MINUTE)));
        Session lunch = SyncObject.findFirstByOid(Session.class, "act-lunch");
        lunch.setStartDatetime(new Date(now - 5 * MINUTE));
        lunch.setEndDatetime(new Date(now + 55 * MINUTE));
        lunch.save();

        Activity detail = host.open("nx://detail?tableName=activities&oid=act-lunch");
        // While the session is running, the same button offers Check In instead of adding to the
        // schedule.
        assertEquals("Check In", scheduleButton(detail).getText().toString());
        scheduleButton(detail).performClick();
        host.runUntilIdle();
        assertEquals("Checked In", scheduleButton(detail).getText().toString());
        // After check-in the button stays disabled, and the stored session reports the check-in.
        assertFalse(scheduleButton(detail).isEnabled());
        assertTrue(SyncObject.findFirstByOid(Session.class, "act-lunch").userHasCheckedIn());
    }

    @Test
    public void appointmentIsAddedWithAtMostNineInvitees() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        // Eight attendees, all with first name Guest, so the "Guest" search can yield eight
        // invitees.
        for (int i = 1; i <= 8; i++) {
            Attendee guest = new Attendee();
            guest.put("first_name", "Guest");
            guest.put("last_name", "No" + i);
            guest.put("ident", "guest" + i);
            guest.put("sort_index", "NO" + i + " GUEST");
            guest.save();
        }
        Activity mySchedule = host.open("nx://mySchedule");
        shadowOf(mySchedule).clickMenuItem(R.id.my_schedule_add);
        host.runUntilIdle();
        Activity add = host.currentActivity();
        ((EditText) add.findViewById(R.id.appointment_name)).setText("Coffee");
        ((EditText) add.findViewById(R.id.appointment_location)).setText("Hall B");
        // Only the end time is set through the picker; 23:30 is shown in 12-hour form as 11:30 PM.
        add.findViewById(R.id.appointment_end).performClick();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(23, 30);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("11:30 PM", ((TextView) add.findViewById(R.id.appointment_end)).getText().toString());
        add.findViewById(R.id.appointment_invitees).performClick();
        host.runUntilIdle();
        // Eight guests plus one more match reach the cap of nine.
        assertEquals(8, pick(add, "Guest", 8));
        assertEquals(1, pick(add, "Ben", 1));
        assertEquals(0, pick(add, "Chloe", 1)); // the tenth is refused
        // Closing the invitee picker with save updates the invite button, which shows the count of
        // nine.
        shadowOf(add).clickMenuItem(R.id.action_save);
        host.runUntilIdle();
        assertEquals("Invite People (9)", ((TextView) add.findViewById(R.id.appointment_invitees)).getText().toString());
        // Saving the appointment finishes the add screen and returns to the schedule.
        shadowOf(add).clickMenuItem(R.id.my_schedule_save);
        host.runUntilIdle();

        assertTrue(add.isFinishing());
        assertDay(mySchedule, "2027-01-12", "Coffee", "Opening Keynote");
        // The appointment reaches the hub under the signed-in user's ident as organizer.
        Map<String, Object> sent = AppFixture.waitForHubRow("schedule_items", "name", "Coffee");
        assertEquals("dev.tester", sent.get("organizer"));
        // All nine invitee rows must sync under the appointment's oid; Collections.frequency
        // counts how many invitee rows carry that oid.
        AppFixture.waitFor(() -> Collections.frequency(hubRows("schedule_item_invitees", "schedule_item_oid"), sent.get("oid")) == 9);
        // Newly invited people are sent in the pending state.
        assertEquals("pending", AppFixture.waitForHubRow("schedule_item_invitees", "ident", "ben.sample").get("state"));
    }

    @Test
    public void invitationIsAccepted() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        // Sets up an invitation locally: a non-editable meeting organised by another user, and a
        // pending invitee row for the signed-in user's ident.
        ScheduleItem meeting = new ScheduleItem();
        meeting.setName("Programme Meeting");
        meeting.setOrganizer("ada.example");
        meeting.setStartDatetime(SyncDateHelper.getDate("2027-01-13 10:00:00.000", TimeZone.getTimeZone("UTC")));
        meeting.setEndDatetime(SyncDateHelper.getDate("2027-01-13 11:00:00.000", TimeZone.getTimeZone("UTC")));
        meeting.setIsEditable(false);
        meeting.saveWithStatus(ScheduleItem.Status.added);
        ScheduleItemInvitee invitation = new ScheduleItemInvitee();
        invitation.setScheduleItemOid(meeting.getOid());
        invitation.setIdent("dev.tester");
        invitation.saveWithState(ScheduleItemInvitee.State.PENDING);

        Activity mySchedule = host.open("nx://mySchedule");
        ListView day = assertDay(mySchedule, "2027-01-13", "Programme Meeting");
        // Tapping the only item on that day opens the meeting's detail screen.
        shadowOf(day).performItemClick(0);
        host.runUntilIdle();
        Activity detail = host.currentActivity();
        TextView organizer = (TextView) detail.findViewById(R.id.detail_organizer);
        // The organizer's ident is turned into a display name asynchronously, so the test waits
        // for the text to appear.
        AppFixture.waitFor(() -> organizer.length() > 0);
        assertEquals("Organizer: Ada Example", organizer.getText().toString());
        // Accepting changes the local invitee state and syncs "accepted" to the hub row with the
        // same oid.
        detail.findViewById(R.id.detail_accept_button).performClick();
        host.runUntilIdle();
        assertEquals(ScheduleItemInvitee.State.ACCEPTED,
                ScheduleItemInvitee.findFirstByIdentAndScheduleItem("dev.tester", meeting.getOid()).getState());
        assertEquals("accepted", AppFixture.waitForHubRow("schedule_item_invitees", "oid", invitation.getOid()).get("state"));
    }

    /**
     * One button id serves add, remove and check-in; its text and enabled state show which role it
     * has.
     */
    private static Button scheduleButton(Activity detail) {
        return (Button) detail.findViewById(R.id.detail_schedule_button);
    }

    /** Asserts the names on the page of the day ("yyyy-MM-dd") of my schedule once it has loaded; @return its list */
    private static ListView assertDay(Activity mySchedule, String date, String... names) throws Exception {
        // The schedule pager is the fragment in R.id.container; its day pages are child fragments
        // identified by their "selectedDate" argument.
        Fragment pager = ((MyScheduleActivity) mySchedule).getSupportFragmentManager().findFragmentById(R.id.container);
        List<Fragment> page = new ArrayList<Fragment>();
        // Polls until the page for that date exists and has a view. Adding the page returns true,
        // which ends the wait, and the list holds the page for use after the lambda, since a
        // lambda cannot assign a local variable.
        AppFixture.waitFor(() -> {
            for (Fragment day : pager.getChildFragmentManager().getFragments()) {
                // Every child fragment must carry arguments, or this throws.
                if (date.equals(day.getArguments().getString("selectedDate")) && day.getView() != null) {
                    return page.add(day);
                }
            }
            return false;
        });
        ListView list = (ListView) page.get(0).getView().findViewById(android.R.id.list);
        // Names are read from adapter items rather than views, so items that are not laid out
        // still count.
        Callable<List<String>> shown = () -> {
            List<String> shownNames = new ArrayList<String>();
            for (int i = 0; i < list.getCount(); i++) {
                shownNames.add(((ScheduleItem) list.getItemAtPosition(i)).getName());
            }
            return shownNames;
        };
        // If the wait gives up with an AssertionError, it is replaced by an assertEquals failure
        // that prints the expected and actual names.
        try {
            AppFixture.waitFor(() -> shown.call().equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), shown.call());
        }
        return list;
    }

    /**
     * Types the text into the invitee search, then taps up to that many of the people found.
     * @return how many of them became invitees
     */
    private int pick(Activity add, String text, int count) {
        AddInviteesSearchView search = (AddInviteesSearchView) add.findViewById(R.id.search_view);
        ListView list = (ListView) add.findViewById(android.R.id.list);
        int before = search.getObjects().size();
        // The text is inserted at the cursor rather than replacing the field; the count taken just
        // before is what measures this call's picks.
        search.getText().insert(search.getSelectionStart(), text);
        // Waits for results that match this text: item 1 must be a JSONObject whose first_name
        // equals the text, which rules out results left from the previous search. Only JSONObject
        // items count as people, so the list can also hold items of other kinds.
        AppFixture.waitFor(() -> list.getCount() > 0 && list.getItemAtPosition(1) instanceof JSONObject
                && ((JSONObject) list.getItemAtPosition(1)).optString("first_name").equals(text));
        // Taps at most count people, skipping items that are not JSONObject; tapped counts only
        // the taps actually made.
        for (int i = 0, tapped = 0; i < list.getCount() && tapped < count; i++) {
            if (list.getItemAtPosition(i) instanceof JSONObject) {
                shadowOf(list).performItemClick(i);
                tapped++;
            }
        }
        host.runUntilIdle();
        // A refused tap adds nothing, so a search that hits the cap returns 0.
        return search.getObjects().size() - before;
    }

    /** @return the values of the column in the hub's rows of the table */
    private static List<Object> hubRows(String table, String column) {
        List<Object> values = new ArrayList<Object>();
        // Reads only the hub rows that belong to the fixture's event.
        for (Map<String, Object> row : SyncEndpoints.get().rows(AppFixture.EVENT_OID, table)) {
            values.add(row.get(column));
        }
        return values;
    }
}

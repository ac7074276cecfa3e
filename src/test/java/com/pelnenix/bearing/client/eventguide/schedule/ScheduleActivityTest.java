/*
 * Tests the schedule screen: day pages chosen with a spinner, a filter screen whose result narrows
 * the list, a tag-filtered link that spans every day, and star taps that add sessions or refuse
 * them under session rules. The rows helper waits until the progress view is gone, then binds each
 * adapter position into a new view holder to read name and time, so it sees every item, including
 * ones not on screen. tapStar works by row position and calls rows afterwards so the list settles
 * before the next check. dialogMessage reads the latest dialog's message and dismisses it.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    private final AppHost host = new AppHost();

    @Test
    public void scheduleListsTheSessionsOfEachDayByTime() {
        AppFixture.openEvent();
        Activity schedule = host.open("nx://schedule");
        Spinner days = (Spinner) schedule.findViewById(R.id.schedule_date_spinner);
        // The first of three days is shown by default, its four sessions in start-time order.
        assertEquals(3, days.getCount());
        assertEquals(Arrays.asList("Opening Keynote 9:00 AM - 10:00 AM", "Workshop: Data on the Go 10:30 AM - 12:00 PM",
                "Workshop: Mapping the Venue 10:30 AM - 12:00 PM", "Lunch 12:00 PM - 1:00 PM"), rows(schedule));
        // Switching days reloads the list; rows waits for the reload before reading.
        days.setSelection(1);
        // the speaker briefing of that day is for a group the user is not in
        assertEquals(Arrays.asList("Panel: Events of Tomorrow 2:00 PM - 3:30 PM", "Panel Q&A 3:00 PM - 3:30 PM"), rows(schedule));
    }

    @Test
    public void filterScreenNarrowsTheSchedule() {
        AppFixture.openEvent();
        Activity schedule = host.open("nx://schedule");
        // Called only to wait for the first load, so the filter button exists before it is looked
        // up.
        rows(schedule);
        // The button is found by its text from the string resource, not by an id.
        clickText(schedule, schedule.getString(R.string.schedule_schedule_filter_button));
        host.runUntilIdle();
        Activity filter = host.currentActivity();
        ListView choices = (ListView) filter.findViewById(android.R.id.list);
        assertEquals("Track: Main Stage", choices.getItemAtPosition(0));
        shadowOf(choices).performItemClick(1); // Track: Workshops
        shadowOf(filter).clickMenuItem(R.id.schedule_filter_apply);
        // The test hands the filter result back itself: the schedule's start-for-result request is
        // paired with the result code and intent the filter screen set.
        Intent request = shadowOf(schedule).getNextStartedActivityForResult().intent;
        shadowOf(schedule).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        assertEquals(Arrays.asList("Workshop: Data on the Go 10:30 AM - 12:00 PM",
                "Workshop: Mapping the Venue 10:30 AM - 12:00 PM"), rows(schedule));
        assertEquals("Filtered by: Workshops", ((TextView) schedule.findViewById(R.id.filter_banner_text)).getText().toString());
        // Clearing the banner removes the filter, bringing back all four sessions of the day.
        schedule.findViewById(R.id.filter_banner_clear_button).performClick();
        assertEquals(4, rows(schedule).size());

        // a filtered schedule link: every day, no date selector
        Activity linked = host.open("nx://filteredScheduleActivities?tag=tag-beginner");
        assertEquals(Arrays.asList("Opening Keynote 9:00 AM - 10:00 AM", "Workshop: Mapping the Venue 10:30 AM - 12:00 PM"),
                rows(linked));
        assertEquals(View.GONE, linked.findViewById(R.id.schedule_date_spinner_section).getVisibility());
    }

    @Test
    public void starAddsAndRemovesUnderTheSessionRules() {
        AppFixture.openEvent();
        Activity schedule = host.open("nx://schedule");
        rows(schedule);
        // Positions follow the first day's order read above: 0 keynote, 1 Data on the Go, 2
        // Mapping the Venue, 3 Lunch.
        tapStar(schedule, 2); // Mapping the Venue: added
        // The star creates a ScheduleItem for the session; the status condition ignores items
        // marked deleted.
        assertNotNull(ScheduleItem.findFirstByCriteria(ScheduleItem.class,
                "entity_record_oid = 'act-workshop-maps' AND status != 'deleted'", null));
        tapStar(schedule, 1); // Data on the Go: one workshop at most
        // Each refusal opens a dialog; dialogMessage reads its message and closes it before the
        // next tap.
        assertEquals(schedule.getString(R.string.session_rules_associated_session_add_error_dialog_message), dialogMessage());
        tapStar(schedule, 0); // the keynote is required
        assertEquals(schedule.getString(R.string.session_rules_required_session_dialog_message), dialogMessage());
        tapStar(schedule, 2); // Mapping the Venue: removed, so the other workshop may be added
        tapStar(schedule, 1);
        // The keynote is listed although it was never starred here; lunch is not.
        assertEquals(Arrays.asList("Opening Keynote", "Workshop: Data on the Go"), scheduled());
    }

    /** @return the rows of the schedule's list once it has loaded: name and time */
    private List<String> rows(Activity schedule) {
        // Pending main-thread work runs first, so a load just started by a tap has already shown
        // its progress view before the wait.
        host.runUntilIdle();
        final View progress = schedule.findViewById(android.R.id.progress);
        AppFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        RecyclerView list = (RecyclerView) schedule.findViewById(android.R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position, so every item is read
            // without scrolling; these holders are never attached to the list.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.schedule_item_name)).getText() + " "
                    + ((TextView) holder.itemView.findViewById(R.id.schedule_item_time)).getText());
        }
        return rows;
    }

    private void tapStar(Activity schedule, int row) {
        RecyclerView list = (RecyclerView) schedule.findViewById(android.R.id.list);
        // Unlike rows, this needs the holder laid out on screen; a position without one would
        // throw a NullPointerException.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.schedule_item_star).performClick();
        rows(schedule);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed after reading, so the dialog does not stay over the screen during the next
        // tap.
        dialog.dismiss();
        return message;
    }

    private static List<String> scheduled() {
        List<String> names = new ArrayList<String>();
        // Every non-deleted local item, ordered by start time and then by name.
        for (ScheduleItem item : SyncObject.findByCriteria(ScheduleItem.class, "status != 'deleted'", "start_datetime, name")) {
            names.add(item.getName());
        }
        return names;
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Taps the first view whose text matches; no match throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }
}

/*
 * Tests the list of what is at one or several map locations. For two rooms it lists the three
 * sessions of both, compared after sorting since their order is not checked. For one hall it lists
 * two organizations, then two activities, in that order. Tapping a row opens DetailActivity with
 * that row's table and oid.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.pelnenix.host.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * The list of what is at one or several locations of a map (nx://itemsAtLocation), as a map
 * popup opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsAtLocationTest {

    private final AppHost host = new AppHost();

    @Test
    public void listsWhatIsAtTheLocationsAndOpensEachDetail() {
        AppFixture.openEvent();
        List<String> rooms = titles(host.open("nx://itemsAtLocation?location_oids=loc-room-1,loc-room-2&map_oid=map-venue"), 3);
        // Rows from two rooms may come in any order, so they are sorted before comparing.
        Collections.sort(rooms);
        assertEquals(Arrays.asList("Speaker Briefing", "Workshop: Data on the Go", "Workshop: Mapping the Venue"), rooms);

        Activity hallB = host.open("nx://itemsAtLocation?location_oid=loc-hall-b&map_oid=map-venue");
        assertEquals(Arrays.asList("Offline First Inc", "Venue Maps Co", "Lunch", "Exhibition Hall Open"), titles(hallB, 4));
        // Position 1 is an organization and position 2 an activity, so both kinds of detail link
        // are checked.
        for (int position : new int[]{1, 2}) {
            ListView list = hallB.findViewById(android.R.id.list);
            // The tap passes no view and id 0, so the list's listener must work from the position
            // alone.
            list.performItemClick(null, position, 0);
            host.runUntilIdle();
            Activity detail = host.currentActivity();
            assertEquals(DetailActivity.class, detail.getClass());
            assertEquals(position == 1 ? "org-venue-maps" : "act-lunch", detail.getIntent().getStringExtra("oid"));
            assertEquals(position == 1 ? "organizations" : "activities", detail.getIntent().getStringExtra("tableName"));
        }
    }

    /** The titles of the screen's list once it holds count rows. */
    private static List<String> titles(Activity activity, int count) {
        ListView list = activity.findViewById(android.R.id.list);
        // Waits until the list holds exactly count rows, so a list filled after the screen opens
        // is read in full.
        waitFor(() -> list.getCount() == count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Rows are built from the adapter rather than read from laid-out children, so rows
            // below the visible area are read too.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_title)).getText().toString());
        }
        return titles;
    }
}

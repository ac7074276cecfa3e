/*
 * Checks the side navigation list. Closed, it shows Home and the event guide header; tapping the
 * header lists the guide's entries. The open or closed state carries over to the next screen
 * opened for the same event. Entries open their screens and Home returns to the home screen.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.widget.ExpandableListView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.home.HomeActivity;
import com.pelnenix.bearing.client.eventguide.traveldata.TravelDataActivity;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SideNavigationTest {

    private final AppHost host = new AppHost();

    private ExpandableListView sideNavigation(String nxUrl) {
        // Each call opens a new screen, so its list shows the open or closed state as stored
        // rather than as left on an earlier list.
        return (ExpandableListView) host.open(nxUrl).findViewById(R.id.side_nav_list);
    }

    /** Taps the row at the flat position, as the user does. */
    private void tap(ExpandableListView list, int position) {
        // The row view comes from the adapter so the click goes through the list's own listener,
        // with the flat position passed as both position and id. runUntilIdle lets any screen the
        // tap starts come up before the test checks the current activity.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.runUntilIdle();
    }

    @Test
    public void showsHomeAndTheGuidesItemsAndKeepsTheSectionOpenPerEvent() {
        AppFixture.openEvent();
        ExpandableListView list = sideNavigation("nx://sponsors");
        // the event guide section starts closed
        assertEquals("[Home, Event Guide]", AppHost.rowTexts(list).toString());

        tap(list, 1);
        assertEquals("[Home, Event Guide, Schedule, My Schedule, Attendees, My Contacts, Messages, "
                + "My Notes, Venue Map, Sponsors, My Travel, Game]", AppHost.rowTexts(list).toString());

        // the next screen of the event keeps the section open; an entry opens its screen
        list = sideNavigation("nx://sponsors");
        assertEquals(12, list.getAdapter().getCount());
        // In the open order (Home 0, Event Guide 1, Schedule 2 … Sponsors 9), flat position 10 is
        // My Travel.
        tap(list, 10);
        assertTrue(host.currentActivity() instanceof TravelDataActivity);

        // closed, it stays closed
        list = (ExpandableListView) host.currentActivity().findViewById(R.id.side_nav_list);
        // This taps the header on the travel screen's list, closing the section; a newly opened
        // screen then shows only the two top rows.
        tap(list, 1);
        assertEquals(2, sideNavigation("nx://sponsors").getAdapter().getCount());

        // The list is still the travel screen's, where row 0 is Home.
        tap(list, 0);
        assertTrue(host.currentActivity() instanceof HomeActivity);
    }
}

package com.pelnenix.bearing.client.eventguide.customlist;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;
import com.pelnenix.util.SafeLinkMovementMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomListActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /** @return the list of the screen, once its loader has loaded it */
    private static ListView list(Activity activity) {
        // While a loader runs, the adapter may still be empty or stale; the activity must be a
        // FragmentActivity for the cast.
        AppFixture.waitFor(() -> !((FragmentActivity) activity).getSupportLoaderManager().hasRunningLoaders());
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Taps the row and returns the nx:// URL of the screen it opens. */
    private static String tap(ListView list, int position) {
        // A real row view is passed rather than null, and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // getNextStartedActivity takes the intent off the queue, so each tap's intent is read
        // once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsTheItemsOfACustomListInOrder() {
        AppFixture.openEvent();
        Activity activity = host.open("nx://customList?listName=useful_info");
        assertEquals("useful_info", activity.getTitle());
        // Rows read as "title | description"; the zero-width spaces mark off the link's text in
        // the HTML description.
        assertEquals("[Wi-Fi | Network \"Summit\", the password is on your badge., Cloakroom | Next to the entrance of \u200BHall B\u200B., "
                + "Venue Map]", AppHost.rowTexts(list(activity)).toString());
        assertEquals("nx://detail?tableName=maps&oid=map-venue", tap(list(activity), 2));

        // the cloakroom's description is HTML: its link can be tapped and opens the map; a row without one keeps the tap
        ListView list = list(activity);
        // The plain-text row gets no movement method, so the tap goes to the row, not the text
        // view.
        assertNull(((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getMovementMethod());
        TextView cloakroom = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2);
        assertTrue(cloakroom.getMovementMethod() instanceof SafeLinkMovementMethod);
        Spanned text = (Spanned) cloakroom.getText();
        // Calling the span's onClick directly does what tapping the link does: it opens the map's
        // detail.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(cloakroom);
        assertEquals("nx://detail?tableName=maps&oid=map-venue",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLevelsRowOpensTheNextLevelAndTheLastLevelsRowItsDetail() {
        AppFixture.openEvent();
        Activity levels = host.open("nx://multiLevelList?listName=sponsors_by_level");
        assertEquals("Sponsors by Level", levels.getTitle());
        // a section header without a title, then the levels
        assertEquals("[, Gold, Silver]", AppHost.rowTexts(list(levels)).toString());

        // Position 1 is Gold, after the untitled header at 0; the URL it starts is opened to show
        // the next level.
        String next = tap(list(levels), 1);
        Activity sponsors = host.open(next);
        assertEquals("Gold Sponsors", sponsors.getTitle());
        assertEquals("[, Venue Maps Co | Stand 1]", AppHost.rowTexts(list(sponsors)).toString());
        // The last level's row opens the organization's detail instead of another level.
        assertEquals("nx://detail?tableName=organizations&oid=org-venue-maps", tap(list(sponsors), 1));
    }

    /** A multi-level list of an unknown name shows the empty state, as a custom list of one does. */
    @Test
    public void anUnknownMultiLevelListIsEmpty() {
        AppFixture.openEvent();
        Activity activity = host.open("nx://multiLevelList?listName=nosuch");
        // The list's empty view is shown, so an unknown name is not an error screen.
        TextView empty = (TextView) list(activity).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("This list is empty.", empty.getText().toString());
    }
}

/*
 * Tests the event directory's lists. It covers current and upcoming events by month with paging
 * and refresh, past events latest first, search, offline mode, deleting a download, and unlocking
 * a locked event with an access code. Each test starts from a fresh launch whose setup scrolls the
 * current list to load its next page and checks the expected rows. Expected rows are built from
 * the hub's event data by the shared list helpers, so they follow the day the test runs. Dialogs
 * are reached as the latest shown dialog, with the main looper idled so that posted work runs
 * before clicks and checks.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryActivity;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.host.AppHost;
import com.pelnenix.view.HeaderDecoration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import hub.DirectoryEndpoints;
import hub.HubServer;

import static android.os.Looper.getMainLooper;
import static com.pelnenix.bearing.client.eventdirectory.event.DirectoryLists.*;
import static com.pelnenix.host.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event directory, opened from the program's start with the hub stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class EventDirectoryTest {
    private final AppHost host = new AppHost();
    private HubServer hub;
    private EventDirectoryActivity directory;
    private CurrentAndFutureEventsListFragment current;

    @Before
    public void start() throws Exception {
        directory = launch(host);
        // startShared is called again to keep a reference to the running server, whose request log
        // the first test reads.
        hub = HubServer.startShared();
        current = list(directory, CurrentAndFutureEventsListFragment.class);
        // the first page and, the list scrolled to its end, the next
        scrollToEnd(current);
        assertRows(rowsIn("current", "evt0001", "evt0002", "evt0003", "evt0004", "evt0005", "evt0013"), current);
    }

    @Test
    public void listsCurrentAndUpcomingEventsByMonthAndRefreshes() throws Exception {
        // A request for the second page in the current window shows that the scroll in setup
        // triggered paging.
        assertTrue(hub.requests().toString().contains("directory?page=2&window=current"));
        // The first event is already downloaded when the directory launches, so its button reads
        // Open, while Developer Days has not been downloaded.
        assertEquals("Open", button(listOf(directory, "evt0001"), "Winter Summit 2027"));
        assertEquals("Download", button(current, "Developer Days"));

        // a hidden event downloaded meanwhile comes in at its place
        Event hidden = Event.fromJSON(new JSONObject(DirectoryEndpoints.event("evt0006").toString()));
        // Marking the copy downloaded before saving it is what puts it in the list's local data.
        hidden.setIsDownloaded(true);
        hidden.save();
        pullToRefresh(current);
        // The refresh reloads the list, so it is scrolled to its end again to bring all pages back
        // before the rows are compared.
        scrollToEnd(current);
        assertRows(rowsIn("current", "evt0001", "evt0002", "evt0003", "evt0004", "evt0005", "evt0006", "evt0013"), current);
    }

    @Test
    public void listsPastEventsLatestFirstPagingBackwards() {
        // Only the ended events among these appear, in the latest-first order that rowsIn gives
        // the past window.
        assertRows(rowsIn("past", "evt0001", "evt0008", "evt0009", "evt0010", "evt0011", "evt0012"),
                list(directory, PastEventsListFragment.class));
    }

    @Test
    public void searchFindsEventsByNameAndAnEmptyTermNone() {
        SearchEventsListFragment list = list(directory, SearchEventsListFragment.class);
        EditText box = (EditText) directory.findViewById(R.id.directory_search);
        box.setText("summit");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The ordered window keeps both matches and sorts them latest first, as every window other
        // than current does.
        assertRows(rowsIn("ordered", "evt0001", "evt0009"), list);

        box.setText("");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty term lists nothing and must show the empty view with the search message.
        assertRows(Collections.<String>emptyList(), list);
        View empty = list.getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(directory.getString(R.string.directory_search_empty_set),
                ((TextView) empty.findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void offlineListsOnlyDownloadedEventsUnderTheOfflineHeader() throws Exception {
        // A null active network makes the device look offline to the app's connectivity checks.
        shadowOf((ConnectivityManager) directory.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final PastEventsListFragment past = list(directory, PastEventsListFragment.class);
        pullToRefresh(current);
        shadowOf(getMainLooper()).idle();
        // Rows are read only once neither list is refreshing any more.
        waitFor(() -> !current.swipeRefreshLayout.isRefreshing() && !past.swipeRefreshLayout.isRefreshing());

        List<String> rows = new ArrayList<>(rows(current));
        rows.addAll(rows(past));
        // Offline, the two lists together show exactly one header and one downloaded event, with
        // the event as the second row.
        assertEquals(2, rows.size());
        assertEquals("Winter Summit 2027", rows.get(1));
        for (BaseEventListFragment list : Arrays.asList(current, past)) {
            // Each list carries two item decorations, and the second one is the header decoration.
            assertEquals(2, list.getRecyclerView().getItemDecorationCount());
            assertTrue(list.getRecyclerView().getItemDecorationAt(1) instanceof HeaderDecoration);
        }
    }

    @Test
    public void deletingADownloadedEventRemovesItsFilesAndDatabase() {
        File assets = new File(EventRelatedPathHelper.getEventFolder("evt0001"));
        File database = new File(DatabaseHelper.getEventDBFullPathForOid("evt0001"));
        // Both the asset folder and the database file exist before the deletion, so the later
        // checks show that the delete removed them.
        assertTrue(assets.exists() && database.exists());

        BaseEventListFragment list = listOf(directory, "evt0001");
        click(list, "Winter Summit 2027", R.id.action_delete);
        // Idling lets the confirmation dialog appear before it is fetched as the latest dialog.
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(assets.exists());
        assertFalse(database.exists());
        assertFalse(SyncObject.findFirstByOid(Event.class, "evt0001").isDownloaded());
        // The row's button goes back to Download once the list reflects the deletion.
        waitFor(() -> "Download".equals(button(list, "Winter Summit 2027")));
    }

    @Test
    public void aLockedEventDownloadsOnlyWithItsAccessCode() {
        click(current, "Partner Expo", R.id.event_action_button);
        shadowOf(getMainLooper()).idle();
        final AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code field is the first child of the dialog's custom view container.
        final EditText code = (EditText) ((ViewGroup) check.findViewById(R.id.custom)).getChildAt(0);
        code.setText("expo2025");
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wrong code keeps the dialog open and sets the field's error, which must be the
        // refusal message.
        waitFor(() -> code.getError() != null);
        assertEquals(directory.getString(R.string.check_event_access_refused), code.getError().toString());

        code.setText("expo2026");
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !check.isShowing());
        // The correct code closes the dialog, and running until idle lets the activities it starts
        // run before the wait on the downloaded flag.
        host.runUntilIdle();
        waitFor(() -> SyncObject.findFirstByOid(Event.class, "evt0003").isDownloaded());
    }
}

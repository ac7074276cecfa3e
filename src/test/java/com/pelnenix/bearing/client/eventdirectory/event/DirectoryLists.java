/*
 * Helpers that the directory tests share to drive and read the event lists. They find a list
 * fragment by its class, and they bind each adapter position into a fresh view holder to read what
 * that row shows. They build the expected rows from the hub's event data by grouping events under
 * month headers in the locale's month-year format. Whether an event has ended is decided by
 * comparing its end date with today's local date, so which list an event falls in depends on the
 * day the tests run. The assertion helper polls until the list matches and otherwise fails with
 * the actual rows.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryActivity;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.host.AppHost;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import hub.DirectoryEndpoints;
import hub.HubServer;

import static android.os.Looper.getMainLooper;
import static com.pelnenix.host.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reads and works the event directory's lists as their user does, for the directory's tests.
 */
public class DirectoryLists {

    /**
     * Starts the program from its launcher with the hub stand-in running, as on a new phone (the
     * download queue an earlier test left in static state let go).
     *
     * @return the event directory the program opens
     */
    public static EventDirectoryActivity launch(AppHost host) throws Exception {
        HubServer.startShared();
        EventCache.getInstance().getCache().clear();
        return (EventDirectoryActivity) host.launch();
    }

    /** @return the directory's list of that kind */
    public static <T extends BaseEventListFragment> T list(Activity directory, Class<T> kind) {
        // Returns the first fragment of the given class in the manager's order; when several
        // match, the others are ignored.
        for (Fragment fragment : ((FragmentActivity) directory).getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return kind.cast(fragment);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** @return what the list's rows show: a month header's title, or an event's name */
    public static List<String> rows(BaseEventListFragment list) {
        List<String> rows = new ArrayList<>();
        // Every adapter position is read, so rows scrolled off screen count too; headers give
        // their title, items give their event name, and other view types are skipped.
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            EventsListRecyclerAdapter.ViewHolder row = row(list, i);
            if (row instanceof EventsListRecyclerAdapter.HeaderViewHolder) {
                rows.add(((EventsListRecyclerAdapter.HeaderViewHolder) row).title.getText().toString());
            } else if (row instanceof EventsListRecyclerAdapter.ItemViewHolder) {
                rows.add(((EventsListRecyclerAdapter.ItemViewHolder) row).eventName.getText().toString());
            }
        }
        return rows;
    }

    /** Waits until the list shows these rows, and fails showing what it shows if it does not. */
    public static void assertRows(final List<String> expected, final BaseEventListFragment list) {
        try {
            // On time-out the equality assertion is run once more, turning the bare wait failure
            // into a message that shows both the expected and the actual list.
            waitFor(() -> expected.equals(rows(list)));
        } catch (AssertionError timedOut) {
            assertEquals(expected, rows(list));
        }
    }

    /**
     * @return the rows of these events of the hub's directory, in this order: their names, each
     * month's first one after the month's header
     */
    public static List<String> rowsOf(String... oids) {
        // The pattern is the locale's best form for month and year, so the header text follows the
        // default locale.
        SimpleDateFormat month = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy"),
                Locale.getDefault());
        List<String> rows = new ArrayList<>();
        for (String oid : oids) {
            LocalDate start = LocalDate.parse(DirectoryEndpoints.event(oid).get("start_date").asText());
            String header = month.format(Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            // A header is added only the first time its month appears, so events must be passed
            // grouped by month; two events in one month give header, name, name.
            if (!rows.contains(header)) {
                rows.add(header);
            }
            rows.add(DirectoryEndpoints.event(oid).get("name").asText());
        }
        return rows;
    }

    /**
     * @return the rows of those of these events that the hub lists in the window on the run's day
     * ("current": not ended, "past": ended, else all), in the window's order: by their days, all
     * but the current ones latest first
     */
    public static List<String> rowsIn(String window, String... oids) {
        List<String> listed = new ArrayList<>();
        for (String oid : oids) {
            // Windows other than current and past keep every event; otherwise an event is kept
            // when whether it has ended matches whether the window is past, so past keeps ended
            // events and current keeps the rest.
            if (!window.equals("current") && !window.equals("past") || ended(oid) == window.equals("past")) {
                listed.add(oid);
            }
        }
        // Events are ordered by start date, with ties broken by end date, and both are compared as
        // ISO text, which sorts the same way as the dates.
        Comparator<String> byDays = Comparator.comparing((String oid) -> DirectoryEndpoints.event(oid).get("start_date").asText())
                .thenComparing(oid -> DirectoryEndpoints.event(oid).get("end_date").asText());
        // Only the current window keeps ascending order; past and every other window are reversed,
        // latest first.
        listed.sort(window.equals("current") ? byDays : byDays.reversed());
        return rowsOf(listed.toArray(new String[0]));
    }

    /** @return the directory's list that shows the event on the run's day, once it shows it */
    public static BaseEventListFragment listOf(Activity directory, String oid) {
        // The list is picked by comparing the event's end date with today, and the wait then holds
        // until that list shows the event's name.
        final BaseEventListFragment list = ended(oid) ? list(directory, PastEventsListFragment.class)
                : list(directory, CurrentAndFutureEventsListFragment.class);
        final String name = DirectoryEndpoints.event(oid).get("name").asText();
        waitFor(() -> rows(list).contains(name));
        return list;
    }

    private static boolean ended(String oid) {
        // An event ending today is not before today, so it counts as not ended.
        return LocalDate.parse(DirectoryEndpoints.event(oid).get("end_date").asText()).isBefore(LocalDate.now());
    }

    /** @return the text of the action button of the event's row */
    public static String button(BaseEventListFragment list, String name) {
        return item(list, name).actionButton.getText().toString();
    }

    /** Clicks the view of the event's row, e.g. its action button or its delete action. */
    public static void click(BaseEventListFragment list, String name, int viewId) {
        item(list, name).itemView.findViewById(viewId).performClick();
    }

    /** Scrolls the list to its end once it shows what it loads. */
    public static void scrollToEnd(final BaseEventListFragment list) {
        shadowOf(getMainLooper()).idle();
        // The wait needs no refresh running and more than one row, so a list that is still loading
        // or shows only a header is not scrolled yet.
        waitFor(() -> !list.swipeRefreshLayout.isRefreshing() && list.adapter.getItemCount() > 1);
        list.getRecyclerView().scrollToPosition(list.adapter.getItemCount() - 1);
    }

    /** Pulls the list down to refresh it. */
    public static void pullToRefresh(BaseEventListFragment list) throws ReflectiveOperationException {
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, which triggers the refresh without a touch gesture; this depends on that
        // field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.swipeRefreshLayout)).onRefresh();
    }

    private static EventsListRecyclerAdapter.ItemViewHolder item(BaseEventListFragment list, String name) {
        // Returns the first item row whose shown name equals the given name; when nothing matches,
        // the error lists the rows that are shown.
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            EventsListRecyclerAdapter.ViewHolder row = row(list, i);
            if (row instanceof EventsListRecyclerAdapter.ItemViewHolder
                    && name.equals(((EventsListRecyclerAdapter.ItemViewHolder) row).eventName.getText().toString())) {
                return (EventsListRecyclerAdapter.ItemViewHolder) row;
            }
        }
        throw new AssertionError("no row of " + name + " in " + rows(list));
    }

    /** @return a row made and bound by the list's adapter, as the list makes its rows */
    private static EventsListRecyclerAdapter.ViewHolder row(BaseEventListFragment list, int position) {
        // A new holder is created and bound for each position instead of taking the views on
        // screen, so any position can be read regardless of scroll, and each call inflates a fresh
        // view.
        EventsListRecyclerAdapter.ViewHolder row = list.adapter.createViewHolder(list.getRecyclerView(),
                list.adapter.getItemViewType(position));
        list.adapter.bindViewHolder(row, position);
        return row;
    }
}

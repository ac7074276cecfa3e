/*
 * Hosts a pager of event days: PagerFragment loads the active event's dates into an
 * EventDatesModel and hands DayFragment.class to a SchedulePageAdapter for its pages. Each
 * DayFragment loads its day's schedule items off the main thread and reloads whenever the event's
 * "my-schedule" list URI is notified. The add action reads the page shown from PagerFragment and
 * passes its day to MyScheduleAddController, whose save notifies that same URI, so the open day
 * page refreshes. Tapping an item opens either MyScheduleItemController or the nx URL the handler
 * builds.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.SchedulePageAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The my schedule screen (nx://mySchedule): one page per event day with the user's sessions and
 * appointments of that day, and an action that adds an appointment to the day shown.
 */
public class MyScheduleActivity extends GuideActivity {

    private static final String TAG = MyScheduleActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_schedule_title);
        // Only on a fresh start: after a restore the fragment manager brings back the saved
        // PagerFragment, and adding again would stack a second pager in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PagerFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added in code, with the id onOptionsItemSelected checks for.
        menu.add(Menu.NONE, R.id.my_schedule_add, Menu.NONE, R.string.my_schedule_add_appointment)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    /** Add Appointment opens MyScheduleAddController for the day shown. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.my_schedule_add) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(this, MyScheduleAddController.class);
        // Found by the container id onCreate added it under; when it is missing, or has no day
        // yet, the add screen gets no usable selectedDate.
        PagerFragment pager = (PagerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (pager != null) {
            intent.putExtra("selectedDate", pager.getSelectedDate());
        }
        startActivity(intent);
        return true;
    }

    /**
     * The pager of the event's days.
     */
    public static class PagerFragment extends Fragment {
        /**
         * Both are set in onViewCreated, pager first, so a non-null model means pager is ready
         * too.
         */
        private EventDatesModel model;
        private ViewPager pager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.my_schedule_pager_layout, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            pager = (ViewPager) view.findViewById(R.id.my_schedule_pager);
            model = new EventDatesModel(ActiveEventHelper.getActiveEvent(getActivity()));
            // The adapter serves as both the pager's adapter and its page-change listener, so it
            // sees every page switch.
            SchedulePageAdapter adapter = new SchedulePageAdapter(this, pager, DayFragment.class, model, 0);
            // The same selected-event zone getSelectedDate formats with.
            adapter.setTimeZone(Event.getSelectedEventTimeZone());
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(adapter);
            // Dates are loaded only once the adapter is attached to the pager.
            model.loadWithMore(false);
        }

        /** @return the day shown as "yyyy-MM-dd", or null before the days are loaded */
        String getSelectedDate() {
            // With no dates there is no page to read, so callers get null.
            if (model == null || model.getCount() == 0) {
                return null;
            }
            // Locale.US keeps the digits ASCII on any device, so the string matches yyyy-MM-dd for
            // the add screen to read.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Without a selected event zone the formatter keeps the device zone.
            if (Event.getSelectedEventTimeZone() != null) {
                day.setTimeZone(Event.getSelectedEventTimeZone());
            }
            // The current page index picks the date, e.g. page 2 of a three-day event gives the
            // third day; the items must be Date objects for the cast.
            return day.format((Date) model.getItem(pager.getCurrentItem()));
        }
    }

    /**
     * My schedule on the day of the "selectedDate" argument ("yyyy-MM-dd"); it reloads when the
     * event's "my-schedule" list changes. A session opens its detail, an appointment its screen.
     */
    public static class DayFragment extends Fragment implements AdapterView.OnItemClickListener {
        /**
         * Gives this page its items through getMySchedule and the nx URLs of linked items.
         */
        private final MyScheduleHandler handler = new MyScheduleHandler();
        private ArrayAdapter<ScheduleItem> adapter;

        /**
         * The Handler runs on the main looper, so onChange, and the load it starts, begin on the
         * UI thread.
         */
        private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                load();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.my_schedule_day_layout, container, false);
            // Reuses recycled rows and fills in name, time range and location; the track strip is
            // always set transparent.
            adapter = new ArrayAdapter<ScheduleItem>(getActivity(), R.layout.schedule_list_item) {
                @Override
                public View getView(int position, View row, ViewGroup parent) {
                    if (row == null) {
                        row = LayoutInflater.from(getContext()).inflate(R.layout.schedule_list_item, parent, false);
                    }
                    ScheduleItem item = getItem(position);
                    ((TextView) row.findViewById(R.id.schedule_item_name)).setText(item.getName());
                    ((TextView) row.findViewById(R.id.schedule_item_time)).setText(
                            DateUtility.formatDisplayableStartAndEndTime(item.getStartDatetime(), item.getEndDatetime()));
                    ((TextView) row.findViewById(R.id.schedule_item_location)).setText(item.getLocation());
                    row.findViewById(R.id.schedule_item_track).setBackgroundColor(Color.TRANSPARENT);
                    return row;
                }
            };
            ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setEmptyView(view.findViewById(android.R.id.empty));
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Observes the list URI and its descendants from onStart to onStop only, so a stopped
            // page does not reload; the load just after catches changes made while it was stopped.
            getActivity().getContentResolver().registerContentObserver(EventContentProvider.buildListUri(
                    ActiveEventHelper.getActiveEvent(getActivity()), "my-schedule").build(), true, observer);
            load();
        }

        @Override
        public void onStop() {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            super.onStop();
        }

        private void load() {
            // With no arguments or no date, getMySchedule is called with null.
            final String date = getArguments() == null ? null : getArguments().getString("selectedDate");
            AsyncTask<Void, Void, List<ScheduleItem>> task = new AsyncTask<Void, Void, List<ScheduleItem>>() {
                @Override
                protected List<ScheduleItem> doInBackground(Void... params) {
                    // Runs on a worker thread and does not touch the adapter.
                    return handler.getMySchedule(date);
                }

                @Override
                protected void onPostExecute(List<ScheduleItem> items) {
                    // Replaces the whole list on the UI thread; ArrayAdapter tells the list about
                    // each change.
                    adapter.clear();
                    adapter.addAll(items);
                }
            };
            // Started through AsyncTaskInstrumentation rather than task.execute().
            AsyncTaskInstrumentation.execute(task);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ScheduleItem item = adapter.getItem(position);
            // With no entity table the item is passed whole to MyScheduleItemController; otherwise
            // the nx URL the handler builds for it is opened through IntentBuilder.
            if (TextUtils.isEmpty(item.getEntityTableName())) {
                Intent intent = new Intent(getActivity(), MyScheduleItemController.class);
                intent.putExtra("schedule_item", item);
                startActivity(intent);
            } else {
                startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), handler.getNxUrlForActivity(item)));
            }
        }
    }
}

/*
 * The dateCallbacks loader fills the day selector, and setDates then picks a day and starts the
 * list loader. Every later reload goes through loadList, which restarts the list loader so that
 * onCreateLoader builds a new CursorLoader for the day selected at that moment. A reload follows a
 * day change in the selector, a content change under the list URI while the fragment is started,
 * or an activity result that handleResult accepts. The selected position and the layout manager's
 * state survive a restart through the saved bundle. A successful star toggle notifies the
 * activity-tracks URI, so observers of it reload.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the schedule lists: a day selector filled from the event's days, a list of the sessions
 * of the chosen day loaded by a CursorLoader, and a star per row that adds the session to my
 * schedule or removes it under the session rules. Subclasses name the URIs, loaders and order.
 */
public abstract class BaseScheduleFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ScheduleRecyclerAdapter.OnScheduleToggleListener {

    private static final String TAG = BaseScheduleFragment.class.getSimpleName();

    /** Leaves out the sessions restricted to groups the user is in none of. */
    static final String VISIBLE_SELECTION = "oid NOT IN (SELECT gr.entity_record_oid FROM group_restrictions gr"
            + " LEFT JOIN user_groups g ON gr.group_oid = g.oid WHERE gr.entity_table_name = 'activities'"
            + " GROUP BY gr.entity_record_oid HAVING COUNT(g.oid) = 0)";

    /**
     * Its positions line up with dateSpinnerAdapter and with the position passed to
     * getListUri(int).
     */
    Spinner daySpinner;
    DateSpinnerAdapter dateSpinnerAdapter;
    /** The list's saved state, put back onto the first cursor after a restore. */
    Parcelable savedSectionParcelable;
    ScheduleRecyclerAdapter adapter;
    /** Lays out the list and keeps its position (the state savedSectionParcelable holds). */
    LinearLayoutManager sectionedAdapter;

    /**
     * The day the list was last loaded for, or INVALID_POSITION until setDates picks one. Keeping
     * it stops the selector's first selection callback from reloading a second time.
     */
    private int selectedDatePosition = Spinner.INVALID_POSITION;
    private TextView emptyView;
    private View progressView;

    /**
     * Posts to the main looper, so loadList runs on the UI thread. The isAdded check skips changes
     * that arrive after the fragment has left its activity.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded()) {
                loadList();
            }
        }
    };

    /** Loads the days of the date selector. */
    private final LoaderManager.LoaderCallbacks<Cursor> dateCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The active event decides which URI the days come from. setDates parses each date
            // column value as yyyy-MM-dd.
            return new CursorLoader(getActivity(), getDateSpinnerUri(ActiveEventHelper.getActiveEvent(getActivity())),
                    null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            List<String> dates = new ArrayList<String>();
            // A null cursor gives an empty list, which still reaches setDates and so still loads
            // the list of every day.
            while (data != null && data.moveToNext()) {
                dates.add(data.getString(data.getColumnIndex("date")));
            }
            setDates(dates);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    abstract int getLoaderId();

    abstract String getSortOrder();

    abstract int getDateSpinnerLoaderId();

    abstract Uri getDateSpinnerUri(Event event);

    /** @return the list of every day */
    protected abstract Uri getListUri();

    /** @return the list of the day at the date selector's position */
    protected abstract Uri getListUri(int position);

    /** @return what the rows lead to */
    protected abstract ScheduleRecyclerAdapter.Model getAdapterModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            savedSectionParcelable = savedInstanceState.getParcelable("sectionState");
            // Falls back to INVALID_POSITION when the key is absent, which setDates treats as no
            // saved day.
            selectedDatePosition = savedInstanceState.getInt("selectedDatePosition", Spinner.INVALID_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_list_layout, container, false);
        daySpinner = (Spinner) view.findViewById(R.id.schedule_date_spinner);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Ignores the callback for the position setDates has already loaded, so one day
                // change gives exactly one reload.
                if (position != selectedDatePosition) {
                    selectedDatePosition = position;
                    loadList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        progressView = view.findViewById(android.R.id.progress);
        RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
        sectionedAdapter = new LinearLayoutManager(getActivity());
        list.setLayoutManager(sectionedAdapter);
        // The adapter gets this fragment as its toggle listener only when the selected event has
        // session scheduling enabled; otherwise it gets null. This is decided once, each time the
        // view is made.
        adapter = new ScheduleRecyclerAdapter(getAdapterModel(),
                Event.getSelectedEvent() != null && Event.getSelectedEvent().isSessionSchedulingEnabled() ? this : null);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing date loader and its last data, for example after a
        // configuration change, instead of querying the days again.
        getLoaderManager().initLoader(getDateSpinnerLoaderId(), null, dateCallbacks);
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        Uri uri = getListUri();
        // A subclass can turn off observation. Passing true for descendants also reloads on
        // changes to URIs below the list URI.
        if (doObserveChanges(event, uri)) {
            getActivity().getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
        triggerAdditionalUpdates(event);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
                getAnalyticsTitle(), getArguments(), null);
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so the list is not reloaded while the fragment
        // is stopped.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedDatePosition", selectedDatePosition);
        // Null until onCreateView has run.
        if (sectionedAdapter != null) {
            outState.putParcelable("sectionState", sectionedAdapter.onSaveInstanceState());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK with data that handleResult accepts reloads the list, and the default
        // handleResult accepts nothing.
        if (resultCode == Activity.RESULT_OK && data != null && handleResult(requestCode, data)) {
            loadList();
        }
    }

    /** Fills the date selector and loads the list of the saved day, else today, else the first day. */
    private void setDates(List<String> dates) {
        List<String> labels = new ArrayList<String>();
        TimeZone zone = Event.getSelectedEventTimeZone();
        // Days are parsed with Locale.US, so the pattern does not depend on the device's locale.
        // The labels use the device locale for day and month names.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat label = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        // When the event's zone is known, both formats use it, so a day parses and prints as the
        // same calendar day and today is taken in that zone. Without a zone, both use the device's
        // default.
        if (zone != null) {
            day.setTimeZone(zone);
            label.setTimeZone(zone);
        }
        for (String date : dates) {
            try {
                labels.add(label.format(day.parse(date)));
            } catch (ParseException e) {
                CCLogger.warn(TAG, "setDates", "bad date " + date);
                // An unparsable day still gets a row, labelled with its raw text, so labels stays
                // position-aligned with dates.
                labels.add(date);
            }
        }
        dateSpinnerAdapter = new DateSpinnerAdapter(getActivity(), dates, labels);
        daySpinner.setAdapter(dateSpinnerAdapter);
        // Order of choice: a saved position still in range, then today if the event has it, then
        // the first day, then none. With three days where today is the third and nothing saved,
        // this gives 2. A saved 5 is out of range with three days and falls through to today or 0.
        int position = dates.indexOf(day.format(new Date()));
        if (selectedDatePosition >= 0 && selectedDatePosition < dates.size()) {
            position = selectedDatePosition;
        } else if (position < 0) {
            position = dates.isEmpty() ? Spinner.INVALID_POSITION : 0;
        }
        // Set before setSelection, so the listener sees no change and does not reload on its own.
        selectedDatePosition = position;
        if (position >= 0) {
            // false turns off the selection animation.
            daySpinner.setSelection(position, false);
        }
        // Loads even when there are no days; loadByDate then asks for the list of every day.
        loadList();
    }

    /** (Re)loads the list. */
    void loadList() {
        // restartLoader discards the old loader, so onCreateLoader runs again and reads the
        // selector's current day. initLoader would keep the old query.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    /** @return a loader of the sessions of the selected day, or of every day when none is selected */
    Loader<Cursor> loadByDate() {
        int position = daySpinner.getSelectedItemPosition();
        // Uses the every-day URI when nothing is selected or when the days have not loaded yet.
        Uri uri = position == Spinner.INVALID_POSITION || dateSpinnerAdapter == null ? getListUri() : getListUri(position);
        // Every query carries VISIBLE_SELECTION, so rows hidden by group restrictions never reach
        // the adapter. The sort order comes from the subclass.
        return new CursorLoader(getActivity(), uri, null, VISIBLE_SELECTION, null, getSortOrder());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows progress on every load or reload; onLoadFinished hides it again.
        setLoading(true);
        return loadByDate();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setLoading(false);
        updateAdapter(data);
        // Any mode other than 0 gives the filtered text.
        emptyView.setText(getListEmptyViewMode() == 0 ? R.string.schedule_empty_day : R.string.schedule_empty_filtered);
        // Counted after updateAdapter, so the count reflects the cursor just set.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Takes the adapter off the cursor the loader is about to close.
        adapter.setCursor(null);
    }

    /** Shows a spinner in place of the list while it loads. */
    void setLoading(boolean loading) {
        // Null until onCreateView has run.
        if (progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the loaded rows. */
    protected void updateAdapter(Cursor data) {
        adapter.setCursor(data);
    }

    /** @return the observer that reloads the list when its content changes */
    ContentObserver getContentObserver() {
        return contentObserver;
    }

    /** @return whether the list reloads on changes of the uri */
    protected boolean doObserveChanges(Event event, Uri uri) {
        return true;
    }

    /** Starts what else has to follow the event's changes; nothing by default. */
    protected void triggerAdditionalUpdates(Event event) {
    }

    /** @return the name the list is reported under in analytics */
    protected String getAnalyticsTitle() {
        return getString(R.string.schedule_title);
    }

    /** @return whether the result of a screen started for result was taken (the list then reloads) */
    protected boolean handleResult(int requestCode, Intent data) {
        return false;
    }

    /** Tells the other schedule lists of a change made here; nothing by default. */
    protected void notifyOtherPage(Event event) {
    }

    /** @return 0 for the empty text of an unfiltered list, 1 for a filtered one */
    public int getListEmptyViewMode() {
        return 0;
    }

    /**
     * Adds the session to my schedule or removes it; a refusal by the session rules shows its
     * dialog, a change reloads this list and tells the other pages.
     */
    @Override
    public void onScheduleToggle(String oid, boolean isScheduled) {
        // The star's current state chooses between removing and adding. A nonzero code counts as a
        // refusal by the session rules.
        int code = isScheduled ? MyScheduleHandler.removeFromSchedule("activities", oid)
                : MyScheduleHandler.addToSchedule("activities", oid);
        if (code != 0) {
            new EntityPolicyHelper().showPolicyErrorDialog(code, getActivity());
            // On refusal the list is left as it is and the other pages are not told.
            return;
        }
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        // loadList is not called here. This list reloads only through its observer, when the
        // notified activity-tracks URI is its list URI or lies below it.
        getActivity().getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
        notifyOtherPage(event);
    }

    /**
     * The days of the date selector, shown as "Tue, Jan 12".
     */
    static class DateSpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Holds the raw days next to the labels the ArrayAdapter shows. The two lists share
         * positions because setDates adds one label for every day.
         */
        private final List<String> dates;

        DateSpinnerAdapter(android.content.Context context, List<String> dates, List<String> labels) {
            super(context, android.R.layout.simple_spinner_item, labels);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.dates = dates;
        }

        /** @return the day at the position as "yyyy-MM-dd" */
        String getFormattedItem(int position) {
            return dates.get(position);
        }
    }
}

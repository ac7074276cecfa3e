/*
 * Shows an event's schedule as a list, read from the event content provider either by date or
 * through a filter built from a filter query string. onCreate picks that string from saved state
 * or fragment arguments, and then from the activity intent's data string if no helper exists yet.
 * onCreateLoader uses the filter when the helper reports one and falls back to date loading
 * otherwise. If the activity was opened through a data URI whose host matches the
 * filtered-schedule host, the date selector and filter menu item are hidden and onStart starts the
 * load itself. The menu item opens ScheduleFilterActivity with request code 99, and handleResult
 * takes the new query string from that result. A banner shows the filter type, which is worked out
 * on a background thread, and its clear button resets the filter and reloads.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class ScheduleListFragment extends BaseScheduleFragment {

    /**
     * Mirrors the last value passed to setUserVisibleHint; onStart reads it to decide whether to
     * register the VIEW_SCHEDULE player action.
     */
    boolean showAchievement;
    /**
     * Stays null until a non-empty query string is found; the loader, empty-view and analytics
     * code treat null the same as a helper without a filter.
     */
    private ScheduleFilterHelper filterHelper;

    /**
     * One shared listener, attached to the banner's clear button each time banner text is set.
     */
    private View.OnClickListener clearFilterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ScheduleListFragment.this.clearFilter();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // When saved state exists the arguments are skipped, even if the saved string is empty;
        // the deep link check below still runs.
        if (savedInstanceState != null) {
            if (!TextUtils.isEmpty(savedInstanceState.getString("filterQueryString"))) {
                filterHelper = new ScheduleFilterHelper(savedInstanceState.getString("filterQueryString"));
            }
        } else if (args != null && !TextUtils.isEmpty(args.getString("filterQueryString"))) {
            filterHelper = new ScheduleFilterHelper(args.getString("filterQueryString"));

        }

        // if we still do not have a filter, we'll check the deep link
        if (filterHelper == null
                && !TextUtils.isEmpty(getActivity().getIntent().getDataString())) {
            filterHelper = new ScheduleFilterHelper(getActivity().getIntent().getDataString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // In deep-link mode only the date section is hidden; the banner is not refreshed here.
        if (isFilteredScheduleNxUrl()) {
            view.findViewById(R.id.schedule_date_spinner_section).setVisibility(View.GONE); // hide date selector
        } else {
            updateFilterBanner();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only in deep-link mode does this fragment start the list load itself in onStart.
        if (isFilteredScheduleNxUrl()) {
            loadList();
        }

        // Register the schedule view achievement while this page is visible
        if (showAchievement && getActivity() instanceof  GuideActivity) {
            ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved without a helper, so onCreate finds an empty string on restore and
        // leaves filterHelper null.
        if (filterHelper != null) {
            outState.putString("filterQueryString",
                    filterHelper.getFilterQueryString());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The banner is refreshed each time a loader is created, so it follows the filter after a
        // filter result or a clear.
        setLoading(true);

        if (!isFilteredScheduleNxUrl()) {
            updateFilterBanner();
        }

        // A helper whose hasFilter is false still falls through to date loading.
        if (filterHelper != null && filterHelper.hasFilter()) {
            return loadByFilter(filterHelper);
        } else {
            return loadByDate();
        }
    }

    public Loader<Cursor> loadByFilter(ScheduleFilterHelper filterHelper) {

        // Uses the unscoped list URI and a null date in deep-link mode, with no spinner selection,
        // or with no selected event; otherwise, for example at position 2, it passes getListUri(2)
        // and the spinner's formatted item 2.
        int pos = daySpinner.getSelectedItemPosition();
        Event event = Event.getSelectedEvent();
        if (isFilteredScheduleNxUrl() || pos == Spinner.INVALID_POSITION || event == null) {
            return filterHelper.getCursorLoader(getActivity(), getListUri(), null, getSortOrder());
        } else {

            Uri uri = getListUri(pos);
            String date = dateSpinnerAdapter.getFormattedItem(pos);

            return filterHelper.getCursorLoader(getActivity(), uri, date, getSortOrder());
        }
    }

    @Override
    int getLoaderId() {
        // Distinct from the date spinner loader id 300 returned below.
        return 200;
    }

    @Override
    String getSortOrder() {
        // Orders rows by start time, and rows with equal start times by activity name ignoring
        // case.
        return "start_datetime, activity_name COLLATE NOCASE ASC";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Outside deep-link mode the menu item shows a styled TextView as its action view and is
        // always placed in the action bar with its text.
        if (!isFilteredScheduleNxUrl()) {
            MenuItem filterMenuItem = menu.add(com.pelnenix.bearing.R.string.schedule_schedule_filter_button);

            TextView filterTextView = buildFilterMenuItem();
            filterMenuItem.setActionView(filterTextView);
            filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    protected Uri getListUri() {
        // The active event's "activity-tracks" list with no date segment.
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(getActivity()), "activity-tracks")
                .build();
    }

    @Override
    protected Uri getListUri(int position) {
        // Same base URI as above, with the spinner's formatted date at the given position appended
        // as the last path segment.
        String currentDate = dateSpinnerAdapter.getFormattedItem(position);
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(getActivity()), "activity-tracks")
                .appendPath(currentDate).build();
    }

    @Override
    protected boolean doObserveChanges(Event event, Uri uri) {
        // Returns false for every event and URI; this page observes changes through
        // triggerAdditionalUpdates instead.
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        showAchievement = isVisibleToUser;
    }

    /**
     * Passing true for notifyForDescendants means changes to URIs below the base list URI, such as
     * date paths, also reach the observer.
     */
    @Override
    protected void triggerAdditionalUpdates(Event event) {
        // register observer on the event's db table excluding potential params
        getActivity().getContentResolver().
                registerContentObserver(EventContentProvider.
                        buildListUri(event, "activity-tracks").build(),
                        true,
                        getContentObserver());
    }

    @Override
    public int getListEmptyViewMode() {
        // Returns 1 only when a helper exists and reports a filter, and 0 in every other case.
        if(filterHelper == null || !filterHelper.hasFilter()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    protected String getAnalyticsTitle() {
        String result = super.getAnalyticsTitle();

        // With a base title "Schedule" and filter type "Track" the result is "Schedule By Track";
        // a null or empty type leaves the base title unchanged.
        String filterTypeAsString = null;
        if (filterHelper != null && filterHelper.hasFilter()) {
            filterTypeAsString = filterHelper.getFilterTypeAsString();
        }
        if (!TextUtils.isEmpty(filterTypeAsString)) {
            result = result.concat(" By " + filterTypeAsString);
        }

        return result;
    }

    @Override
    protected boolean handleResult(int requestCode, Intent data) {
        boolean result = false;
        // The base class gets the result first; only results it does not handle and that carry
        // request code 99 replace the helper here.
        if (!super.handleResult(requestCode, data)) {
            if (requestCode == 99) {
                filterHelper = new ScheduleFilterHelper(data.getStringExtra("filterQueryString"));
                savedSectionParcelable = null; // clear instance state; we must now construct the list from scratch.
                result = true;
            }
        }
        return result;
    }

    @Override
    protected ScheduleRecyclerAdapter.Model getAdapterModel() {
        return new ScheduleRecyclerAdapter.ScheduleAdapterModel();
    }

    @Override
    protected void updateAdapter(Cursor data) {
        // After a filter result savedSectionParcelable is null, so the base update runs. When it
        // is set, the saved section state is restored once over the new cursor and then dropped,
        // so later loads go through the base update.
        if(savedSectionParcelable != null) {
            adapter.setCursor(data);
            sectionedAdapter.onRestoreInstanceState(savedSectionParcelable);
            savedSectionParcelable = null;
        } else {
            super.updateAdapter(data);
        }
    }

    @Override
    protected void notifyOtherPage(Event event) {
        // Tells observers of the event's "my-schedule" list URI that its data changed; null means
        // no observer is excluded.
        Uri uri = EventContentProvider.buildListUri(event, "my-schedule").build();
        getActivity().getContentResolver().notifyChange(uri, null);
    }

    protected TextView buildFilterMenuItem() {
        int textColorId = getResources().getColor(R.color.nav_bar_text);
        final int textBackgroundColorId = android.R.color.holo_blue_light;
        final int normalBackgroundColorId = android.R.color.transparent;
        TextView filterMenu = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textColorId, textBackgroundColorId, normalBackgroundColorId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScheduleFilterActivity.class);
                // With no helper yet, no query string is passed to the filter screen.
                intent.putExtra("filterQueryString",
                        filterHelper != null ? filterHelper.getFilterQueryString() : null);
                // Started from the parent fragment with request code 99, the same code
                // handleResult checks.
                getParentFragment().startActivityForResult(intent, 99);
            }
        });

        filterMenu.setText(com.pelnenix.bearing.R.string.schedule_schedule_filter_button);
        return filterMenu;
    }

    private void updateFilterBanner() {
        // Without a view there is no banner to update, so nothing happens.
        if(getView() != null) {

            View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
            // The banner stays hidden until the background task supplies text, and stays hidden
            // when there is no helper or no filter.
            filterBannerContainer.setVisibility(View.GONE);

            if (filterHelper != null && filterHelper.hasFilter()) {
                // The filter type will show up in the banner
                final AsyncTask<ScheduleFilterHelper, Void, String> getTypeAsStringTask = new AsyncTask<ScheduleFilterHelper, Void, String>() {
                    @Override
                    protected String doInBackground(ScheduleFilterHelper... params) {
                        // getFilterTypeAsString runs off the main thread; onPostExecute hands its
                        // result to setFilterBannerText on the main thread.
                        return params[0].getFilterTypeAsString();
                    }

                    @Override
                    protected void onPostExecute(String bannerText) {
                        setFilterBannerText(bannerText);
                    }
                };

                // Runs on the shared thread pool through the instrumentation wrapper, so tasks
                // started by successive loader creations can overlap.
                AsyncTaskInstrumentation.executeOnExecutor(getTypeAsStringTask, AsyncTask.THREAD_POOL_EXECUTOR,
                        new ScheduleFilterHelper[]{filterHelper});
            }
        }
    }

    /**
     * Hides the banner, clears the existing helper's filters in place and reloads; without a view
     * nothing changes.
     */
    private void clearFilter() {
        if(getView() != null) {
            View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
            filterBannerContainer.setVisibility(View.GONE);

            if (filterHelper != null) {
                filterHelper.clearAllFilter();
                loadList();
            }
        }
    }

    /**
     * Called when the banner task finishes, which can happen after the view is gone, so the view
     * is checked again. It then shows the banner, fills in the formatted banner string and binds
     * the clear button.
     */
    final void setFilterBannerText(String bannerText) {
        if(getView() != null) {
            // The filter type will show up in the banner
            View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
            filterBannerContainer.setVisibility(View.VISIBLE);
            TextView filterBannerTextView = (TextView) filterBannerContainer.findViewById(R.id.filter_banner_text);
            filterBannerTextView.setText(getString(com.pelnenix.bearing.R.string.schedule_filter_banner, bannerText));
            View clearFilterButton = filterBannerContainer.findViewById(R.id.filter_banner_clear_button);
            clearFilterButton.setOnClickListener(clearFilterButtonListener);
        }
    }

    @Override
    int getDateSpinnerLoaderId() {
        return 300;
    }

    @Override
    Uri getDateSpinnerUri(Event event) {
        // The date spinner reads its dates from the event's "schedule_dates" list URI.
        return EventContentProvider.buildListUri(event, "schedule_dates").build();
    }

    /**
     * True only when the activity exists, its intent has a data URI and that URI's host equals the
     * filtered-schedule host string resource.
     */
    private boolean isFilteredScheduleNxUrl() {
        return (getActivity() != null
                && getActivity().getIntent().getData() != null
                && getActivity().getIntent().getData().getHost().
                equals(getString(com.pelnenix.bearing.R.string.cc_data_host_filtered_schedule_activities)));
    }
}

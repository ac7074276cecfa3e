/*
 * Base screen for a paged, swipe-to-refresh list of directory events: subclasses supply the list
 * loader, its id, the empty view and the analytics context, while this class wires the adapter,
 * swipe-to-reveal rows, the offline header and endless scrolling. Two loaders feed the adapter:
 * the subclass loader delivers the rows and whether more pages exist, and a cursor loader delivers
 * the oids of downloaded events. Refreshes arrive as local broadcasts, including the one the swipe
 * gesture itself sends, so every list with a registered receiver refreshes together. Taps open,
 * download or access-check an event, and deletions go through a confirmation dialog whose
 * callbacks come back here.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.Environment;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.EmptyListViewHolder;
import com.pelnenix.view.HeaderDecoration;
import com.pelnenix.view.util.ItemTouchCallback;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseEventListFragment extends RecyclerFragment
        implements EventDeletionConfirmDialog.OnDeletedListener,
        EventDeletionConfirmDialog.OnDismissedListener {
    /**
     * Built either from the saved parcelable in onViewCreated or by the subclass's setupEmptyView;
     * onSaveInstanceState reads it, so it must exist by then.
     */
    protected EmptyListViewHolder emptyListViewHolder;
    SwipeRefreshLayout swipeRefreshLayout;
    EventsListRecyclerAdapter adapter;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Handle to the live list loader, used by the scroll listener to request the next page;
     * onLoaderReset clears it, so users check it for null.
     */
    private EventsListAsyncTaskLoader loader;
    /**
     * Reset to null in onCreateView so that onStart adds a new listener to each newly created
     * RecyclerView.
     */
    private EndlessOnScrollListener loadMoreListener;
    private IEventAction eventActionListener;
    private ItemTouchHelperExtension.Callback itemTouchHelperCallback;
    private ItemTouchHelperExtension helper;
    private HeaderDecoration headerDecoration;

    protected abstract void setupEmptyView(View rootView);
    protected abstract void updateEmptyView();
    public abstract TrackedParameterContext getMetricContext();
    protected abstract Loader<List<Object>> createLoader(int id, Bundle args);
    protected abstract int getLoaderId();

    /**
     * Production adds nothing between the host prefix and the domain; any other environment
     * inserts a dot plus the cc_environment string resource there, and the cc_application_oid
     * resource becomes the path segment.
     */
    protected String getBaseEventDirectoryUrl() {
        Environment environment = ApplicationDelegate.getEnvironment();

        String cc_environment;
        switch (environment) {
            case PRODUCTION:
                cc_environment = "";
                break;
            default:
                cc_environment = "." + ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_environment);
                break;
        }

        String appOid = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_application_oid);

        String directoryUrl = "https://events" + cc_environment + ".eventservice.example/api/client/event_directory/"
                + appOid + "/directory";

        return directoryUrl;
    }

    /**
     * Default short code is null; it is passed on as the short_code query parameter when an event
     * is downloaded.
     */
    protected String getQuery() {
        return null;
    }

    private IEventAction getEventActionListener() {
        // Created once per fragment, so every adapter built in onCreateView shares the same
        // listener.
        if (eventActionListener == null) {
            eventActionListener = new EventActionListener();
        }
        return eventActionListener;
    }

    private ItemTouchHelperExtension.Callback getItemTouchHelperCallback() {
        // Created once and reused, so each recreated view attaches a new helper that uses the same
        // callback.
        if (itemTouchHelperCallback == null) {
            itemTouchHelperCallback = new ItemTouchCallback(0, 16);
        }
        return itemTouchHelperCallback;
    }

    @Override
    protected int getContentId() {
        return R.layout.events_list_layout;
    }

    @Override
    protected Uri getListUri() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new EventsListRecyclerAdapter();
        adapter.setEventActionListener(getEventActionListener());
        // Assume more pages exist until the first load reports otherwise through the loader's
        // hasMore.
        adapter.setHasMore(true);
        getRecyclerView().setAdapter(adapter);

        helper = new ItemTouchHelperExtension(getItemTouchHelperCallback());
        helper.attachToRecyclerView(getRecyclerView());
        loadMoreListener = null;

        // Inflated without a parent; it is never added to the view tree and only appears through
        // headerDecoration while offline.
        View offlineHeaderView = inflater.inflate(R.layout.offline_state_list_view, null);
        headerDecoration = new HeaderDecoration(offlineHeaderView);

        // A confirmation dialog can outlive a view recreation; rebinding its listeners routes its
        // delete and dismiss callbacks to this new fragment instance.
        EventDeletionConfirmDialog fragment = (EventDeletionConfirmDialog) getFragmentManager().findFragmentByTag(EventDeletionConfirmDialog.TAG);
        if (fragment != null) {
            fragment.setOnDeletedListener(this);
            fragment.setOnDismissedListener(this);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current empty-state content so that onViewCreated can restore it instead of
        // asking the subclass to rebuild it.
        outState.putParcelable("emptyStateParcelable", emptyListViewHolder.getEmptyListItem());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder.EmptyListItem emptyListItem = null;

        if (savedInstanceState != null) {
            emptyListItem =
                    savedInstanceState.getParcelable("emptyStateParcelable");
        }

        // Restored content takes precedence; only a fresh start calls setupEmptyView.
        if (emptyListItem != null) {
            emptyListViewHolder = new EmptyListViewHolder(view, emptyListItem);
        } else {
            setupEmptyView(view);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        // The swipe does not reload directly: it broadcasts needsRefresh, which this fragment's
        // own receiver, and any other registered list, turns into doRefresh.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Intent intent = new Intent("com.pelnenix.eventDirectory.needsRefresh");
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Shows the spinner, lets endless scrolling trigger again, and restarts the list loader with a
     * new one from createLoader, replacing the stored handle; the spinner stops in onLoadFinished
     * or onLoaderReset. When the fragment is detached the restart is skipped, but the empty view
     * and the offline header are still updated.
     */
    protected void doRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        if (loadMoreListener != null) {
            loadMoreListener.resetLoadingState();
        }
        if (getActivity() != null) {
            loader = (EventsListAsyncTaskLoader) getLoaderManager().restartLoader(
                    getLoaderId(), null, new LightWeightEventsLoaderCallback());
        }
        updateEmptyView();
        updateOfflineHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this id after a configuration change, so the
        // stored handle always points at the loader that is live.
        this.loader = (EventsListAsyncTaskLoader) getLoaderManager().initLoader(
                getLoaderId(),
                null,
                new LightWeightEventsLoaderCallback());
        // Second loader with a fixed id; it keeps the adapter's set of downloaded event oids
        // current.
        getLoaderManager().initLoader(306, null,
                new DownloadedEventsLoaderCallback());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added once per view, because onCreateView resets it to null and onStop
        // does not remove it.
        if (loadMoreListener == null) {
            loadMoreListener = getEndlessOnScrollListener();
            getRecyclerView().addOnScrollListener(loadMoreListener);
        }

        // The receiver is only registered between onStart and onStop, so broadcasts sent while
        // stopped are missed; updateOfflineHeader catches up on connectivity that changed in the
        // meantime.
        registerBroadcastReceiver();
        updateOfflineHeader();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes any row left swiped open, for example after returning from an opened or
        // downloading event.
        if (helper != null) {
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public void onDialogDismissed() {
        if (helper != null) {
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterBroadcastReceiver();
    }

    public void registerBroadcastReceiver() {
        // The guard means repeated calls register only one receiver.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.pelnenix.userUpdated".equals(intent.getAction()) ||
                            "com.pelnenix.eventDirectory.needsRefresh".equals(intent.getAction())) {
                        doRefresh();
                    } else if ("com.pelnenix.event.HiddenEventDeleted".equals(intent.getAction())) {
                        // -1 is the default when the broadcast carries no loader id, and such
                        // broadcasts are ignored.
                        int launchingLoader = intent.getIntExtra("ParamLoaderId", -1);
                        // Only lists other than the one that deleted the event need to drop it here
                        if (launchingLoader != getLoaderId() && launchingLoader != -1) {
                            LightWeightEvent deletedEvent = intent.getParcelableExtra("ParamDeleteHiddenEvent");
                            adapter.removeAnEvent(deletedEvent);
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnenix.eventDirectory.needsRefresh");
            intentFilter.addAction("com.pelnenix.userUpdated");
            intentFilter.addAction("com.pelnenix.event.HiddenEventDeleted");

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    public void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            // Nulling the field lets the next onStart create and register a new receiver.
            broadcastReceiver = null;
        }
    }

    private void showOfflineHeader() {
        // Removing first keeps the same decoration from being added twice when the list is already
        // offline.
        getRecyclerView().removeItemDecoration(headerDecoration);
        getRecyclerView().addItemDecoration(headerDecoration);
    }

    private void hideOfflineHeader() {
        getRecyclerView().removeItemDecoration(headerDecoration);
    }

    private void updateOfflineHeader() {
        if (NetworkAvailabilityCheck.isOnline()) {
            hideOfflineHeader();
        } else {
            showOfflineHeader();
        }
    }

    /**
     * onLoadMore only requests a page when the device is online, the adapter reports more pages
     * and holds more than one item, the fragment is attached, and a loader exists; when offline it
     * just stops the spinner. In every case it flags the header, so the next scroll event rechecks
     * connectivity and shows or hides the offline header.
     */
    private EndlessOnScrollListener getEndlessOnScrollListener() {
        EndlessOnScrollListener endlessOnScrollListener =
                new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
                    boolean updateHeader = false;

                    @Override
                    public void onLoadMore(int current_page) {
                        if (NetworkAvailabilityCheck.isOnline()) {
                            if (adapter.hasMore() && adapter.getItemCount() > 1) {
                                if (getActivity() != null) {
                                    if (loader != null) {
                                        loader.loadNextPage();
                                    }
                                }
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        updateHeader = true;
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (updateHeader){
                            updateOfflineHeader();
                            updateHeader = false;
                        }
                    }
                };
        return endlessOnScrollListener;
    }

    @Override
    public void onEventDeleted(LightWeightEvent event, boolean hidden) {
        // Only hidden events are removed from this list here; deleting any other event leaves the
        // list unchanged.
        if (hidden && adapter != null) {
            adapter.removeAnEvent(event);
        }
    }

    class EventActionListener implements IEventAction {
        @Override
        public void openEvent(final LightWeightEvent event, boolean downloaded) {
            final String shortCode = getQuery();
            // A downloaded event is logged as an open and any other event as a download, even when
            // a locked event ends up at the access dialog instead.
            TrackedParameterValue eventAction = downloaded ? TrackedParameterValue.EVENT_ACTION_OPEN : TrackedParameterValue.EVENT_ACTION_DOWNLOAD;
            logMetricForEventAction(eventAction, event);

            if (downloaded) {
                startOpenEventIntent(event);
            } else if ("locked".equals(event.getType())) {
                CheckEventAccessDialog frag = CheckEventAccessDialog.newInstance(event, getMetricContext());
                frag.show(getFragmentManager(), null);
            } else {
                startDownloadEventIntent(event, shortCode);
            }
        }

        private void startDownloadEventIntent(LightWeightEvent event, String shortCode) {
            // The download screen gets the event's directory info URL with the short_code query
            // from getQuery appended, along with the event and the metric context.
            Uri.Builder uriBuilder = Uri.parse(event.getDirectoryInfoUrl()).buildUpon();
            uriBuilder.appendQueryParameter("short_code", shortCode);
            Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(getContext(),
                    event.getOid(), event.getName(), uriBuilder.toString(), null, event, getMetricContext());

            startActivity(intent);
        }

        private void startOpenEventIntent(LightWeightEvent event) {
            Intent intent = EventOpeningActivity.buildEventOpeningIntent(getContext(), event.getOid(), event.getName());
            startActivity(intent);
        }

        @Override
        public void deleteEvent(LightWeightEvent event) {
            // Logged when the confirmation dialog is shown, before the user confirms or cancels.
            logMetricForEventAction(TrackedParameterValue.EVENT_ACTION_DELETE, event);

            EventDeletionConfirmDialog dialog = EventDeletionConfirmDialog.newInstance(event);
            dialog.setOnDeletedListener(BaseEventListFragment.this);
            dialog.setOnDismissedListener(BaseEventListFragment.this);
            // Shown under the TAG that onCreateView looks up to rebind the listeners after
            // recreation.
            dialog.show(getFragmentManager(), EventDeletionConfirmDialog.TAG);
        }

        private void logMetricForEventAction(TrackedParameterValue eventAction, LightWeightEvent event) {
            AnalyticsEngine.logEventDirectoryMetrics(getMetricContext(), TrackedActionType.EVENT_DIRECTORY_ACTION, event, eventAction);
        }
    }

    class LightWeightEventsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Object>> {
        @Override
        public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
            // Delegates to the subclass, so each list type chooses its own loader class and
            // first-page URL.
            Loader<List<Object>> loader = BaseEventListFragment.this.createLoader(id, args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
            swipeRefreshLayout.setRefreshing(false);
            if (loader instanceof EventsListAsyncTaskLoader) {
                // Only an EventsListAsyncTaskLoader reports whether more pages exist; with any
                // other loader the adapter keeps its current flag.
                adapter.setHasMore(((EventsListAsyncTaskLoader)loader).hasMore());
            }
            adapter.swapData(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Object>> loader) {
            swipeRefreshLayout.setRefreshing(false);
            // Dropping the handle stops the scroll listener from requesting pages from a loader
            // that has been reset.
            BaseEventListFragment.this.loader = null;
        }
    }

    class DownloadedEventsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries only the oid column of event rows whose is_downloaded value is 1.
            return new CursorLoader(getContext(), AppContentProvider.getEventsUri(),
                    new String[]{"oid"}, "is_downloaded = ?",
                    new String[]{"1"}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A set, so duplicate oids collapse; a null or empty cursor still passes an empty set
            // to the adapter.
            Set<String> oidList = new HashSet<String>();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String oid = cursor.getString(cursor.getColumnIndex("oid"));
                        oidList.add(oid);
                    } while (cursor.moveToNext());
                }
            }
            adapter.swapDownloadedEvent(oidList);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}

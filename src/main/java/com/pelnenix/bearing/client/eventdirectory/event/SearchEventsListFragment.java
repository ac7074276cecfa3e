/*
 * Shows search results from the event directory. The query arrives either as the "query" argument
 * read in onCreateView or through onSearch, which stores it and refreshes. getFirstPageUrl turns
 * the query into the URL that createLoader passes to a SearchEventsListAsyncTaskLoader. Deleting a
 * hidden event is also announced by local broadcast.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class SearchEventsListFragment extends BaseEventListFragment {

    /**
     * Null until set from the arguments or by onSearch; while it is null, no URL is built.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            query = getArguments().getString("query");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupEmptyView(View v) {
        // Setup empty view.
        emptyListViewHolder = new EmptyListViewHolder(v);
        updateEmptyView();
    }

    @Override
    public void updateEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setTitleText(getString(R.string.directory_search_empty_set));
        } else {
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_search_message));
        }
    }

    protected String getFirstPageUrl() {
        // With no query, the loader gets a null URL, so it parses no search term and its database
        // lookup returns an empty list.
        if(query == null) return null;

        String baseUrl = getBaseEventDirectoryUrl();
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendQueryParameter("hidden", "true");
        uriBuilder.appendQueryParameter("window", "ordered");
        // The loader reads this search parameter back from the URL to filter downloaded hidden
        // events by name.
        uriBuilder.appendQueryParameter("search", query);
        return uriBuilder.toString();
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        String url = getFirstPageUrl();
        SearchEventsListAsyncTaskLoader loader = new SearchEventsListAsyncTaskLoader(getContext(), url);
        return loader;
    }

    @Override
    protected int getLoaderId() {
        // This id is also sent in the hidden-event broadcast below.
        return 307;
    }

    /**
     * Replaces the query that getFirstPageUrl reads when the loader is next created.
     */
    public void onSearch(String query) {
        // Set the fields from the query submit
        this.query = query;

        // Start the loader with the new query; doRefresh keeps it as the loader that pages
        doRefresh();
    }

    public String getQuery() {
        return query;
    }

    @Override
    public void onEventDeleted(LightWeightEvent event, boolean isHidden) {
        super.onEventDeleted(event, isHidden);

        // Only hidden deletions are broadcast; the extras carry this list's loader id and the
        // deleted event.
        if(isHidden) {
            // Broadcast that a hidden event was deleted.
            Intent intent = new Intent("com.pelnenix.event.HiddenEventDeleted");
            intent.putExtra("ParamLoaderId", getLoaderId());
            intent.putExtra("ParamDeleteHiddenEvent", event);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public TrackedParameterContext getMetricContext() {
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH;
    }
}

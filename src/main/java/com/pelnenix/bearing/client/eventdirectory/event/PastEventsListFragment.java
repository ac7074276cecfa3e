/*
 * Shows past events in the event directory. It builds a first-page URL with window=past and hands
 * it to a PastEventsListAsyncTaskLoader, and it picks the empty-list text and icon by network
 * state.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class PastEventsListFragment extends BaseEventListFragment {

    @Override
    protected void setupEmptyView(View v) {
        // Setup empty view.
        emptyListViewHolder = new EmptyListViewHolder(v);
        updateEmptyView();
    }

    protected String getFirstPageUrl() {
        String baseUrl = getBaseEventDirectoryUrl();
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        // The loader then follows each page's prev link onward from this first page.
        uriBuilder.appendQueryParameter("window", "past");
        return uriBuilder.toString();
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        String url = getFirstPageUrl();
        PastEventsListAsyncTaskLoader loader = new PastEventsListAsyncTaskLoader(getContext(), url);
        return loader;
    }

    @Override
    protected int getLoaderId() {
        // Fixed loader id for this list; the search list uses 307, so the two loaders do not share
        // an id.
        return 305;
    }

    @Override
    public void updateEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setTitleText(getString(R.string.directory_past_events_empty_set));
            emptyListViewHolder.setIconDrawableRes(R.drawable.past_events_empty);
        } else {
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_event_list_message));
            // The offline message is shown with 0 as the icon resource instead of the past-events
            // drawable.
            emptyListViewHolder.setIconDrawableRes(0);
        }
    }

    @Override
    public TrackedParameterContext getMetricContext() {
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST;
    }
}

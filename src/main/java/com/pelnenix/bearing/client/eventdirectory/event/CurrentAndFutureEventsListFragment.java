/*
 * Current-and-upcoming tab of the event directory: it gives its loader the directory URL narrowed
 * with window=current, uses loader id 304, shows an empty-state message that differs online and
 * offline, and reports its own analytics context.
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

public class CurrentAndFutureEventsListFragment extends BaseEventListFragment {
    protected String getFirstPageUrl(){
        String baseUrl = getBaseEventDirectoryUrl();
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendQueryParameter("window", "current");
        return uriBuilder.toString();
    }

    @Override
    protected void setupEmptyView(View rootView) {
        // Builds a new holder and fills it at once; on restore, the base class builds it from
        // saved state instead.
        emptyListViewHolder = new EmptyListViewHolder(rootView);
        updateEmptyView();
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        // The base callback calls this for both initLoader and restartLoader, so every refresh
        // starts again from the first-page URL.
        return new CurrentAndFutureEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    @Override
    protected int getLoaderId() {
	    return 304;
    }

    @Override
    public void updateEmptyView() {
        // Online, an empty list means there are no events; offline, it shows the offline message
        // and passes 0 as the icon resource.
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setTitleText(getString(R.string.directory_current_upcoming_events_empty_set));
            emptyListViewHolder.setIconDrawableRes(R.drawable.current_upcoming_events_empty);
        } else {
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_event_list_message));
            emptyListViewHolder.setIconDrawableRes(0);
        }
    }

    @Override
    public TrackedParameterContext getMetricContext() {
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE;
    }
}

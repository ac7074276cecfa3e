/*
 * Adapts a sectioned model and adds a trailing pending row while the model reports more rows; that
 * row triggers paging. The base class lays out sections and header rows. Other rows are drawn by
 * the wrapped adapter, which is given the same model so its positions line up. View types are
 * split into pending, header, and the wrapped adapter's types shifted up by two. Drawing the
 * pending row asks a PagedModel to broadcast a page load, so scrolling to the end loads the next
 * page.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;

/**
 * Sectioned adapter of a paged list. Header rows are drawn from the header layout, the other rows
 * by the wrapped adapter, which gets the same model. While the model has more rows a pending row
 * follows them; drawing it asks a {@link PagedListLoader.PagedModel} for its next page.
 */
public class PagedListAdapter extends SectionedListDataSourceAdapter {

    /**
     * getViewTypeCount reserves two types, this one and the base class's header type, below the
     * shifted types of the wrapped adapter.
     */
    private static final int VIEW_TYPE_PENDING = 1;

    private final ListAdapter wrappedAdapter;
    private final View pendingView;

    /**
     * @param wrappedAdapter adapter drawing the rows that are not headers
     * @param pendingView view of the pending row, or null for a spinner
     * @param headerLayout layout of a header row
     * @param headerTitleId id of the TextView in it that shows the header text
     */
    public PagedListAdapter(Context context, ListAdapter wrappedAdapter, View pendingView, int headerLayout,
            int headerTitleId) {
        super(context, headerLayout, headerTitleId);
        this.wrappedAdapter = wrappedAdapter;
        this.pendingView = pendingView;
    }

    public ListAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public void setSectionedModel(ISectionedModel sectionedModel) {
        // The wrapped adapter receives positions that include headers, so it needs the same model
        // to map them; only an ADataSourceAdapter can take one.
        if (wrappedAdapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) wrappedAdapter).setModel(sectionedModel);
        }
        super.setSectionedModel(sectionedModel);
    }

    private boolean isPending(int position) {
        // The pending row is the one position past the base count: with 30 base rows, position 30
        // is pending.
        return position >= super.getCount();
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // There is no pending row while the model is null or has no more rows.
        return getSectionedModel() != null && getSectionedModel().hasMore() ? count + 1 : count;
    }

    @Override
    public boolean isEnabled(int position) {
        // The pending row never reacts to taps.
        return !isPending(position) && super.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2 + wrappedAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPending(position)) {
            return VIEW_TYPE_PENDING;
        }
        if (isHeader(position)) {
            return VIEW_TYPE_HEADER;
        }
        int type = wrappedAdapter.getItemViewType(position);
        // Wrapped type 0 becomes 2 and type 1 becomes 3. Negative types, such as
        // AdapterView.ITEM_VIEW_TYPE_IGNORE, pass through unchanged so those views are not
        // recycled.
        return type < 0 ? type : 2 + type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return super.getView(position, convertView, parent);
        }
        // This runs every time the pending row is drawn, so repeated draws of it repeat the
        // broadcast.
        if (getSectionedModel() instanceof PagedListLoader.PagedModel) {
            ((PagedListLoader.PagedModel) getSectionedModel()).broadcastPageLoad();
        }
        if (pendingView != null) {
            // A supplied pending view is the same instance on every draw; the convertView passed
            // in is not used for it.
            return pendingView;
        }
        // Views are recycled by type, so a convertView here was already a pending row.
        return convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.sw_load_more_spinner, parent, false);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // The position still counts header rows, which is why the wrapped adapter must share the
        // model.
        return wrappedAdapter.getView(position, convertView, parent);
    }
}

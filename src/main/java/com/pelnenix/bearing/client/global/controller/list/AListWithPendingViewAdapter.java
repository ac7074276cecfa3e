/*
 * Adds one spinner row after the model's rows while the model reports hasMore. The spinner row is
 * at the end, has its own view type, cannot be clicked and has a null item.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;

/**
 * Model adapter with one more row, the pending view (a spinner), at the end while the model has
 * more rows to load. Subclasses draw that row with {@link #getPendingView(View, ViewGroup)} when
 * {@link #isPendingViewPosition(int)} is true.
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

    public AListWithPendingViewAdapter() {
        super();
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // With 20 model rows and hasMore true the count is 21, and position 20 is the pending row.
        return getModel() != null && getModel().hasMore() ? count + 1 : count;
    }

    /** @return true for the pending row after the model's rows */
    public boolean isPendingViewPosition(int position) {
        // Compares against the model's own count, not this class's count, so any position at or
        // past the model rows is pending.
        return position >= super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPendingViewPosition(position) ? null : super.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The spinner row is type 1, so a recycled spinner view is only ever handed back for the
        // pending row.
        return isPendingViewPosition(position) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingViewPosition(position);
    }

    /** @return the pending row's view: the convert view if given, else a new spinner row */
    protected View getPendingView(View convertView, ViewGroup parent) {
        if (convertView != null) {
            // A recycled view is returned unchanged; only type 1 views reach here, so it is
            // already a spinner.
            return convertView;
        }
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.sw_load_more_spinner, parent, false);
    }
}

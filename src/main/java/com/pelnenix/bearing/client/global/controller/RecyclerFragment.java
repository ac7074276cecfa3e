/*
 * Shows a vertical RecyclerView with an optional empty view. onCreateView inflates the subclass
 * layout and gives the list a LinearLayoutManager. onViewCreated registers an observer on the
 * adapter already set, and the observer shows the empty view whenever that adapter reports zero
 * items. onDestroyView unregisters from the same adapter. An adapter set after onViewCreated is
 * not observed.
 */
package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment showing a vertical list in a RecyclerView. Its content layout holds the RecyclerView
 * as android:id/list and may hold an android:id/empty view, which is shown while the adapter set
 * on the list by the time the view is created has no rows.
 */
public abstract class RecyclerFragment extends Fragment {

    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Holds the adapter that was actually registered, so unregistering targets it even if the
     * list's adapter has changed since.
     */
    private RecyclerView.Adapter<?> observedAdapter;

    /**
     * Every reported change re-checks the item count. Moves are not overridden because they leave
     * the count unchanged.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyVisibility();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            updateEmptyVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyVisibility();
        }
    };

    /** @return the layout of the fragment's content */
    protected abstract int getContentId();

    /** @return the content URI of the rows the list shows, or null */
    protected abstract Uri getListUri();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        // The layout manager is set here, so subclasses need not set one; getRecyclerView relies
        // on it being vertical.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only an adapter set before this point is observed, for example in a subclass's
        // onCreateView override.
        observedAdapter = recyclerView.getAdapter();
        if (observedAdapter != null && emptyView != null) {
            observedAdapter.registerAdapterDataObserver(emptyObserver);
            // Sets the initial visibility, since the observer only reacts to later changes.
            updateEmptyVisibility();
        }
    }

    @Override
    public void onDestroyView() {
        // The same condition as the registration, so an observer that was never registered is
        // never unregistered.
        if (observedAdapter != null && emptyView != null) {
            observedAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        observedAdapter = null;
        emptyView = null;
        super.onDestroyView();
    }

    /** @return the list, with a vertical LinearLayoutManager */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private void updateEmptyVisibility() {
        // Guards against calls after onDestroyView has cleared the fields.
        if (emptyView != null && observedAdapter != null) {
            emptyView.setVisibility(observedAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}

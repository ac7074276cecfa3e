/*
 * Rebuilds the basics of a list fragment on a plain Fragment. onCreateView wraps the subclass
 * content and a hidden spinner in a FrameLayout. onViewCreated finds the ListView, wires the empty
 * view and clicks, and attaches any adapter set earlier. The scroll position is captured in
 * onDestroyView and onSaveInstanceState, read back from the saved Bundle in onCreate, and applied
 * when setListAdapter runs while the view exists.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment showing a ListView, with the calls of a list fragment. Its content layout
 * (specifyContentViewId) holds the ListView as android:id/list and may hold an android:id/empty
 * view, shown while the list has no rows. While the list is not shown, a spinner is. The list's
 * scroll position is kept over a recreation of the view or of the fragment.
 */
public abstract class ABaseListViewFragment extends Fragment {

    /** Where the list was scrolled to when its view was last saved; null before that. */
    protected ListPosition listPosition;

    /**
     * Kept apart from the ListView so an adapter set before the view exists, or across view
     * recreation, can be attached in onViewCreated.
     */
    private ListAdapter listAdapter;
    private ListView listView;
    private View listContainer;
    private View progressView;
    private Map<TrackedParameterType, String> metricsStringValues;
    private String title;

    /** @return the layout of the fragment's content */
    protected abstract int specifyContentViewId();

    /**
     * Creates the list's adapter (and data source) and sets it with setListAdapter.
     *
     * @param intentExtras the parameters of the screen, or null
     */
    protected abstract void setupDataSource(Bundle intentExtras);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is present only if a position was saved, since onSaveInstanceState writes both
        // keys together.
        if (savedInstanceState != null && savedInstanceState.containsKey("listScrollPosition")) {
            listPosition = new ListPosition(savedInstanceState.getInt("listScrollPosition"),
                    savedInstanceState.getInt("listTop"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content and the spinner overlap in one FrameLayout; setListShown switches which one
        // is visible.
        FrameLayout root = new FrameLayout(getActivity());
        listContainer = inflater.inflate(specifyContentViewId(), root, false);
        root.addView(listContainer);
        progressView = new ProgressBar(getActivity());
        // Starts hidden, so the list shows until setListShown(false) is called.
        progressView.setVisibility(View.GONE);
        root.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The content layout must contain android:id/list, because later calls use listView
        // without checking for null.
        listView = (ListView) view.findViewById(android.R.id.list);
        View emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Passes the fragment's own ListView, not the parent argument, to the overridable
                // hook.
                onListItemClick(listView, v, position, id);
            }
        });
        if (listAdapter != null) {
            // This attaches the adapter without restoring the scroll position; restoring happens
            // in setListAdapter or restoreListPosition.
            listView.setAdapter(listAdapter);
        }
        setupFastScroll();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the live scroll first. If the view is already gone, the position taken in
        // onDestroyView is saved instead.
        saveListPosition();
        if (listPosition != null) {
            outState.putInt("listScrollPosition", listPosition.getScrollPosition());
            outState.putInt("listTop", listPosition.getTop());
        }
    }

    @Override
    public void onDestroyView() {
        // Must run before listView is cleared, because saveListPosition reads it.
        saveListPosition();
        listView = null;
        listContainer = null;
        progressView = null;
        super.onDestroyView();
    }

    private void saveListPosition() {
        // An empty list, or one without a view, keeps the earlier position instead of resetting it
        // to the top.
        if (listView != null && listView.getCount() > 0) {
            View first = listView.getChildAt(0);
            // The top is the first visible child's pixel offset, for example -40 when that row is
            // scrolled 40 pixels above the list's top edge.
            listPosition = new ListPosition(listView.getFirstVisiblePosition(), first == null ? 0 : first.getTop());
        }
    }

    /** Calls setupDataSource with the screen's parameters: the activity's extras and the arguments. */
    protected void setupDataSourceWithParameters() {
        Bundle parameters = new Bundle();
        // Activity extras are copied first and arguments second, so an argument overrides an extra
        // with the same key.
        if (getActivity() != null && getActivity().getIntent().getExtras() != null) {
            parameters.putAll(getActivity().getIntent().getExtras());
        }
        if (getArguments() != null) {
            parameters.putAll(getArguments());
        }
        // The Bundle passed is never null here, only possibly empty.
        setupDataSource(parameters);
    }

    /** Shows the list, or a spinner in its place. */
    public void setListShown(boolean shown) {
        // Does nothing before onCreateView or after onDestroyView. progressView is set and cleared
        // together with listContainer.
        if (listContainer != null) {
            listContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
            progressView.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    /** Sets the list's adapter and brings the list back to its saved position. */
    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        // Without a view the adapter is only stored, and onViewCreated attaches it later.
        if (listView != null) {
            listView.setAdapter(adapter);
            restoreListPosition();
        }
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    /** @return the list, or null while the fragment has no view */
    public ListView getListView() {
        return listView;
    }

    /** Called when a row of the list is tapped. */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /** Sets the screen's title, shown as the activity's title. */
    public void setTitle(String title) {
        setTitle(title, true);
    }

    /**
     * Sets the screen's title.
     *
     * @param showInActivity true to show it as the activity's title too
     */
    public void setTitle(String title, boolean showInActivity) {
        this.title = title;
        if (showInActivity && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /** @return the title last set, or null */
    public String getTitle() {
        return title;
    }

    /** Scrolls the list back to where it was when its view was last saved. */
    public void restoreListPosition() {
        if (listPosition != null && listView != null) {
            listPosition.restoreListPosition(this);
        }
    }

    /** Turns on the fast scroll thumb of the list. */
    public void setupFastScroll() {
        if (listView != null) {
            listView.setFastScrollEnabled(true);
        }
    }

    /** @return the values this screen reports with its analytics events, to be filled by subclasses */
    public Map<TrackedParameterType, String> getMetricsStringValues() {
        // Created on first use; every call returns the same map, so values that subclasses add are
        // kept.
        if (metricsStringValues == null) {
            metricsStringValues = new HashMap<TrackedParameterType, String>();
        }
        return metricsStringValues;
    }

    /**
     * A scroll position of the list: the first visible row and its offset from the top.
     */
    public static class ListPosition {
        private final int scrollPosition;
        private final int top;

        public ListPosition(int scrollPosition, int top) {
            this.scrollPosition = scrollPosition;
            this.top = top;
        }

        public int getScrollPosition() {
            return scrollPosition;
        }

        public int getTop() {
            return top;
        }

        /** Scrolls the fragment's list to this position. */
        public void restoreListPosition(ABaseListViewFragment fragment) {
            ListView list = fragment.getListView();
            if (list != null) {
                // Selects the saved row and places it at the saved pixel offset from the top.
                list.setSelectionFromTop(scrollPosition, top);
            }
        }
    }
}

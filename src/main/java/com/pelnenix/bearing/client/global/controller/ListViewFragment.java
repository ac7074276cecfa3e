/*
 * Base list fragment that asks its subclass for data once the view exists, so setListAdapter can
 * attach the adapter and restore the scroll position at once.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.view.View;

import com.pelnenix.app0V0rELgfuM.R;

/**
 * List fragment that sets up its data source as soon as its view is created, in a plain list
 * layout unless a subclass names another.
 */
public abstract class ListViewFragment extends ABaseListViewFragment {

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the ListView is already set when setupDataSource calls
        // setListAdapter.
        setupDataSourceWithParameters();
    }
}

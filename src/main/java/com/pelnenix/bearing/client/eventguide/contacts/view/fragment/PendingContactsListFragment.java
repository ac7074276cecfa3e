/*
 * Lists the pending contacts with a single cursor loader (id 0) on the same event contacts URI as
 * My Contacts. It uses the view model's base selection with no arguments and My Contacts'
 * SORT_ORDER. The adapter and view model are created once with the fragment, so a rebuilt view
 * reattaches the same adapter, and the loader's next cursor reaches it through swapCursor.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.PendingContactsRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactsViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * The contacts shared with the user that wait for an answer, each with accept and ignore buttons.
 * The list follows the contacts table, so an answered contact leaves it.
 */
public class PendingContactsListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Lives as long as the fragment instance, not the view, so the view model built on it never
     * needs replacing.
     */
    private final PendingContactsRecyclerAdapter adapter = new PendingContactsRecyclerAdapter();
    private final PendingContactsViewModel viewModel = new PendingContactsViewModel(adapter);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(adapter);
        // The layout is shared with My Contacts; its search field is hidden because this list has
        // no search.
        view.findViewById(R.id.contacts_search).setVisibility(View.GONE);
        new EmptyListViewHolder(view).setTitleText(getString(com.pelnenix.bearing.R.string.contacts_pending_contacts_empty_title));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The only loader here, so the callbacks ignore the id; initLoader reuses it when the view
        // is recreated.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(com.pelnenix.bearing.R.string.contacts_pending_contacts_title);
    }

    @Override
    protected int getContentId() {
        return R.layout.contacts_list_layout;
    }

    @Override
    protected Uri getListUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The base selection carries no placeholders, so the arguments are null; the order matches
        // My Contacts.
        return new CursorLoader(getActivity(), getListUri(), null, viewModel.getBaseSelection(), null,
                MyContactsFragment.SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        viewModel.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to close.
        viewModel.swapCursor(null);
    }
}

/*
 * Wires a paged, sectioned list adapter to a single loader whose model is rebuilt from the current
 * search text. Each edit of the search field restarts the loader. onLoadFinished hands the loaded
 * model to the adapter, and onLoaderReset clears it. A row tap needs a signed-in user, then a
 * confirmation dialog, and only then shares the contact.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.attendees.model.InvitationListModel;
import com.pelnenix.bearing.client.eventguide.controller.AttendeeListAdapter;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.view.EmptyListViewHolder;

import org.json.JSONObject;

/**
 * The attendee list: the attendees in pages, under letter headers, narrowed by the search field.
 * A tap on an attendee offers to share the user's contact with them.
 */
public class AttendeeListFragment extends ABaseListViewFragment
        implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    /**
     * The only loader; restarting with the same id swaps its loader for a new one.
     */
    private static final int LOADER_ID = 0;

    /**
     * The trimmed search text. It is null until the user first types, and onCreateLoader reads it.
     */
    private String query;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDataSourceWithParameters();
        new EmptyListViewHolder(view).setTitleText(getString(com.pelnenix.bearing.R.string.attendees_empty_title));
        ((EditText) view.findViewById(R.id.attendees_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change restarts the loader, even one that only adds spaces and leaves the
                // trimmed query the same.
                query = s.toString().trim();
                getLoaderManager().restartLoader(LOADER_ID, null, AttendeeListFragment.this);
            }
        });
        // initLoader reuses a loader that survived a recreation, and otherwise creates one through
        // onCreateLoader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, so the title is reapplied whenever the fragment becomes visible.
        setTitle(getString(com.pelnenix.bearing.R.string.attendees_title));
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.attendees_list_layout;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar_round);
        // PagedListAdapter wraps the row adapter and draws section headers from the given header
        // layout and its title view.
        SectionedListDataSourceAdapter adapter = new PagedListAdapter(getActivity(),
                new AttendeeListAdapter(getActivity(), bitmapHandlerFactory.getListBitmapHandler()), null,
                R.layout.list_event_guide_invitations_header, R.id.list_header_title);
        adapter.setNotifyDataSetChanged(true);
        setListAdapter(adapter);
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
        // A fresh model for each loader, so each restart carries the current query.
        InvitationListModel model = new InvitationListModel();
        // The empty header label is replaced by the "other" string.
        model.replaceHeader("", getString(com.pelnenix.bearing.R.string.other));
        model.replaceHeader("[^A-z].*", "#");
        model.setQuery(query);
        return new PagedListLoader(getActivity(), model);
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> model) {
        ((SectionedListDataSourceAdapter) getListAdapter()).setSectionedModel((ISectionedModel) model);
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        ((SectionedListDataSourceAdapter) getListAdapter()).setSectionedModel(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        // Only JSONObject rows act; any other item is ignored.
        if (!(item instanceof JSONObject)) {
            return;
        }
        // Sharing is done as the signed-in user.
        if (!AuthenticationHelper.isAuthenticated()) {
            ((GuideActivity) getActivity()).logIn();
            return;
        }
        final JSONObject attendee = (JSONObject) item;
        new AlertDialog.Builder(getActivity())
                .setTitle(com.pelnenix.bearing.R.string.attendees_share_contact_title)
                .setMessage(getString(com.pelnenix.bearing.R.string.attendees_share_contact_message,
                        attendee.optString("ordered_display_name")))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(com.pelnenix.bearing.R.string.attendees_share_contact_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The attendee is looked up again by oid when the user confirms. If it is
                        // gone, or shareContact returns false, the dialog just closes with no
                        // message.
                        Attendee found = SyncObject.findFirstByOid(Attendee.class, attendee.optString("oid"));
                        if (found != null && new ContactSharingHandler().shareContact(found)) {
                            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.attendees_share_contact_sent,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }
}

/*
 * Shows the selected event's contacts table through two cursor loaders on one content URI.
 * CONTACTS_LOADER is restarted on every search edit, with the view model's selection and
 * SORT_ORDER, and its cursor goes to the adapter. PENDING_LOADER starts only for a signed-in user,
 * uses ContactsModel's pending where clause, and its cursor goes to the view model's pending
 * callbacks. onCreateView must run before any loader is created, because onCreateLoader reads
 * viewModel and the adapter it wraps. The scan dialog passes its text to importScannedContact,
 * which saves a Contact parsed from a MECARD and notifies the sharing handler.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.MyContactsViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * My Contacts: the user's contacts, narrowed by the search field, under a header leading to the
 * pending contacts while the signed-in user has any. Its menu exports contacts to the phone and
 * adds a contact from a scanned QR code. Opening it fetches the contacts from the hub.
 */
public class MyContactsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** The order of the contact lists: first name, last name, suffix. */
    static final String SORT_ORDER = "COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')";
    /**
     * Loader ids that the callbacks compare against; any id other than PENDING_LOADER builds and
     * receives the contacts query.
     */
    private static final int CONTACTS_LOADER = 0;
    private static final int PENDING_LOADER = 1;

    private MyContactsListRecyclerAdapter adapter;
    private MyContactsViewModel viewModel;
    /**
     * Trimmed text of the search field. It is null until the first edit, and null or empty gives
     * the plain base selection with no arguments.
     */
    private String search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the export and scan actions
        // do not appear.
        setHasOptionsMenu(true);
        // Runs once per fragment creation with a null argument, not on each view recreation, so
        // returning from a pushed screen does not fetch again.
        new ContactSharingHandler().refreshContacts(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A new view (as when coming back from the pending contacts) gets a new adapter, which the
        // loaders fill; the old one may hold a cursor they have closed since.
        adapter = new MyContactsListRecyclerAdapter();
        // The view model wraps this adapter, so both are replaced together and swapCursor always
        // reaches the adapter the RecyclerView shows.
        viewModel = new MyContactsViewModel(adapter);
        getRecyclerView().setAdapter(adapter);
        EmptyListViewHolder empty = new EmptyListViewHolder(view);
        empty.setTitleText(getString(com.pelnenix.bearing.R.string.contacts_my_contacts_empty_title));
        empty.setDescriptionText(getString(com.pelnenix.bearing.R.string.contacts_my_contacts_empty_body));
        ((EditText) view.findViewById(R.id.contacts_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every keystroke, so each character typed starts a new query.
                search = s.toString().trim();
                // restartLoader drops the running query and calls onCreateLoader again, which
                // reads the new search; initLoader would keep the old selection.
                getLoaderManager().restartLoader(CONTACTS_LOADER, null, MyContactsFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initLoader reuses a loader that survived a view recreation and hands its last cursor to
        // the new adapter through onLoadFinished.
        getLoaderManager().initLoader(CONTACTS_LOADER, null, this);
        // As in ContactsModel, the pending contacts are the signed-in user's only.
        if (AuthenticationHelper.isAuthenticated()) {
            getLoaderManager().initLoader(PENDING_LOADER, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(com.pelnenix.bearing.R.string.contacts_my_contacts_title);
    }

    @Override
    protected int getContentId() {
        return R.layout.contacts_list_layout;
    }

    @Override
    protected Uri getListUri() {
        // Read each time a loader is created, so it uses whichever event is selected at that
        // moment.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The pending query takes no arguments and no sort order, and is never narrowed by the
        // search.
        if (id == PENDING_LOADER) {
            return new CursorLoader(getActivity(), getListUri(), null, ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE, null, null);
        }
        // When search is null or empty, getSelectionArgs returns null and getSelection returns the
        // base clause, so the two stay consistent.
        return new CursorLoader(getActivity(), getListUri(), null, viewModel.getSelection(search),
                viewModel.getSelectionArgs(search), SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == PENDING_LOADER) {
            viewModel.onPendingContactsLoadFinished(data);
        } else {
            // The loader owns both the old and the new cursor; this only hands the new one to the
            // adapter.
            viewModel.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == PENDING_LOADER) {
            viewModel.onPendingContactsLoaderReset();
        } else {
            // A null cursor makes the list drop its reference to the cursor the loader is about to
            // close.
            viewModel.swapCursor(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_my_contacts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contacts_export:
                // Adding to the back stack means Back returns here; the view is then rebuilt,
                // which is why onCreateView makes a fresh adapter.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new ContactExportFragment()).addToBackStack(null).commit();
                return true;
            case R.id.action_contacts_scan:
                showScanDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for the text of a scanned QR code (the camera's scanner hands it over on a phone) and
     * adds the contact card it holds.
     */
    private void showScanDialog() {
        // Built in code and captured by the OK listener, which reads its text only when OK is
        // tapped; Cancel discards it.
        final EditText input = new EditText(getActivity());
        input.setHint(com.pelnenix.bearing.R.string.contacts_scan_hint);
        new AlertDialog.Builder(getActivity())
                .setTitle(com.pelnenix.bearing.R.string.contacts_scan_action)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The toast reports whether the text was accepted. An invalid text adds
                        // nothing and leaves the dialog's input lost.
                        Toast.makeText(getActivity(), importScannedContact(input.getText().toString())
                                ? com.pelnenix.bearing.R.string.contacts_scan_added
                                : com.pelnenix.bearing.R.string.contacts_scan_invalid, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Adds the contact card of a scanned QR code text to the contacts.
     *
     * @return false when the text is no MECARD contact card, and nothing was added
     */
    public static boolean importScannedContact(String text) {
        // The check runs on the trimmed text and is case-sensitive. For example, "  MECARD:N:x;;"
        // passes, while "mecard:N:x;;" and null fail.
        if (text == null || !text.trim().startsWith("MECARD:")) {
            return false;
        }
        // Runs on the thread that handles the dialog click. The trimmed text is parsed and saved
        // before listeners are notified, so a refresh sees the new row.
        Contact.fromMecard(text.trim()).save();
        ContactSharingHandler.notifyContactsChanged();
        return true;
    }
}

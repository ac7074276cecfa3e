/*
 * Exports the contacts the user picks to the phone's contacts. The confirmed contacts load on a
 * background thread into items, whose order matches the list rows, and taps toggle rows in a
 * selection handler that is parcelled across recreation. Confirming asks for the write permission
 * and then the read permission. checkDuplicates then splits off picks that are already present and
 * offers them in a dialog, and export writes the result on a background thread, reporting the
 * outcome in a toast. Cancelling the dialog exports nothing.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.Manifest;
import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactDuplicateMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactExportListItemSelectionHandler;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Export of contacts to the phone's contacts: the user picks contacts and exports them into the
 * event's contact group. Picked contacts already in that group are offered as duplicates, and
 * only those the user picks again are written a second time.
 */
public class ContactExportFragment extends Fragment implements AListItemMultiSelectHandler.ListSelectionCallback {

    /**
     * Request code for the write permission; the read request uses 42, one higher, so the two
     * answers can be told apart.
     */
    private static final int PERMISSION_REQUEST = 41;

    private ContactExportListItemSelectionHandler selection;
    /**
     * Kept in the same order as the list rows, so a row position indexes it; only showContacts
     * fills it.
     */
    private final List<ContactItem> items = new ArrayList<ContactItem>();
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored handler comes from the state saved in onSaveInstanceState; setCallback runs
        // on both paths, so the handler reports to this instance.
        selection = savedInstanceState == null ? new ContactExportListItemSelectionHandler()
                : (ContactExportListItemSelectionHandler) savedInstanceState.getParcelable("selection");
        selection.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_export_layout, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Valid only once showContacts has filled items; before that, the list has no rows
                // to tap.
                selection.toggleSelection(items.get(position));
            }
        });
        view.findViewById(R.id.contacts_export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.confirmListSelection();
            }
        });
        new AsyncTask<Void, Void, List<IContactItem>>() {
            @Override
            protected List<IContactItem> doInBackground(Void... params) {
                // Runs the load synchronously on the background thread and returns its rows, which
                // may include items that are not contacts.
                ContactsModel model = new ContactsModel();
                model.setLoadConfirmedContacts(true);
                model.loadWithMore(false);
                return model.getData();
            }

            @Override
            protected void onPostExecute(List<IContactItem> contacts) {
                // Runs on the main thread, possibly after the view or the activity is gone.
                showContacts(contacts);
            }
        }.execute();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(com.pelnenix.bearing.R.string.contacts_my_contacts_export_action_message);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("selection", selection);
    }

    private void showContacts(List<IContactItem> contacts) {
        // Results that arrive after the view or the activity is gone are dropped.
        if (listView == null || getActivity() == null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for (IContactItem item : contacts) {
            // Only contact rows are kept, so items and names stay index for index with the adapter
            // rows.
            if (item instanceof ContactItem) {
                items.add((ContactItem) item);
                names.add(((ContactItem) item).getContact().fullNameWithSuffix());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < items.size(); i++) {
            // Restores check marks from the selection; containsItem finds rows that are equal by
            // contact, so rows from this new load match those saved before.
            listView.setItemChecked(i, selection.containsItem(items.get(i)));
        }
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
    }

    /**
     * Exports the picked contacts once the app may read and write the phone's contacts.
     */
    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        // The host activity must be a ManagedPermissionActivity.
        final ManagedPermissionActivity activity = (ManagedPermissionActivity) getActivity();
        activity.getPermissionManager().requestPermission(PERMISSION_REQUEST, Manifest.permission.WRITE_CONTACTS,
                new PermissionDelegate(getActivity(), Manifest.permission.WRITE_CONTACTS) {
                    @Override
                    public void onPermissionGranted() {
                        // The read permission is asked for only once write is granted, and the
                        // duplicate check starts only when both are; this code does nothing on a
                        // refusal.
                        activity.getPermissionManager().requestPermission(PERMISSION_REQUEST + 1,
                                Manifest.permission.READ_CONTACTS,
                                new PermissionDelegate(getActivity(), Manifest.permission.READ_CONTACTS) {
                                    @Override
                                    public void onPermissionGranted() {
                                        checkDuplicates();
                                    }
                                });
                    }
                });
    }

    /** Finds the picked contacts already in the phone, then offers them or exports at once. */
    private void checkDuplicates() {
        // The application context outlives the activity, which the background tasks and the toast
        // may also do.
        final Context context = getActivity().getApplicationContext();
        final List<Contact> picked = new ArrayList<Contact>();
        for (IContactItem item : selection.getSelectedItems()) {
            // Every selected item is a ContactItem, since only entries of items are ever toggled.
            picked.add(((ContactItem) item).getContact());
        }
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                ContactsAPIHandler api = new ContactsAPIHandler();
                // Uses the first account getAccounts returns and gets back the oids of the picks
                // already there.
                return api.getDuplicateContacts(context, api.getAccounts()[0], oids(picked));
            }

            @Override
            protected void onPostExecute(List<String> duplicateOids) {
                List<Contact> duplicates = new ArrayList<Contact>();
                for (Contact contact : picked) {
                    // Example: picks A, B and C, with B's oid returned, leave picked as A and C
                    // and duplicates as B.
                    if (duplicateOids.contains(contact.getOid())) {
                        duplicates.add(contact);
                    }
                }
                picked.removeAll(duplicates);
                // With the activity gone no dialog can be shown, so only the non-duplicates are
                // exported.
                if (duplicates.isEmpty() || getActivity() == null) {
                    export(context, picked);
                } else {
                    offerDuplicates(context, picked, duplicates);
                }
            }
        }.execute();
    }

    /**
     * Lists the duplicates for the user to pick those to write again; the export then writes the
     * other contacts and those.
     */
    private void offerDuplicates(final Context context, final List<Contact> others, final List<Contact> duplicates) {
        final ContactDuplicateMultiSelectHandler duplicateSelection = new ContactDuplicateMultiSelectHandler();
        // names[i] labels duplicates.get(i), so the dialog's which index selects the matching
        // contact.
        String[] names = new String[duplicates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = duplicates.get(i).fullNameWithSuffix();
        }
        // No item starts checked; cancelling closes the dialog with nothing exported, not even the
        // non-duplicates.
        new AlertDialog.Builder(getActivity())
                .setTitle(com.pelnenix.bearing.R.string.contacts_export_duplicates_title)
                .setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Toggled on every change, so unchecking a duplicate removes it again.
                        duplicateSelection.toggleSelection(duplicates.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(com.pelnenix.bearing.R.string.contacts_my_contacts_export_action_message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // others is the picked list itself, now extended with the chosen
                                // duplicates.
                                others.addAll(duplicateSelection.getSelectedItems());
                                export(context, others);
                            }
                        })
                .show();
    }

    /** Writes the contacts into the phone's contacts and tells how it went. */
    private static void export(final Context context, final List<Contact> contacts) {
        // An empty list starts no task and shows no toast.
        if (contacts.isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... params) {
                ContactsAPIHandler api = new ContactsAPIHandler();
                return api.exportContacts(context, api.getAccounts()[0], oids(contacts));
            }

            @Override
            protected void onPostExecute(List<Object> result) {
                // Null means failure; otherwise the count shown is the number of contacts sent,
                // not a figure taken from the result.
                Toast.makeText(context, result == null
                        ? context.getString(com.pelnenix.bearing.R.string.contacts_export_failed)
                        : context.getString(com.pelnenix.bearing.R.string.contacts_export_done, contacts.size()),
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Returns the oids in list order, one per contact.
     */
    private static String[] oids(List<Contact> contacts) {
        String[] oids = new String[contacts.size()];
        for (int i = 0; i < oids.length; i++) {
            oids[i] = contacts.get(i).getOid();
        }
        return oids;
    }
}

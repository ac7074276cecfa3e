/*
 * Binds two cursors into one list. The pending contacts cursor only decides whether a header row
 * exists and what count it shows, while the contacts cursor gives every other row. All positions
 * after the header are shifted by getHeaderCount(), which is 0 or 1, and each view type is the
 * layout id itself. contactAt and bindContact are shared with PendingContactsRecyclerAdapter.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.contacts.IMyContactsAction;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The My Contacts list: a header leading to the pending contacts while there are any, then one row
 * per contact of the contacts cursor. A tap opens the pending list or the contact.
 */
public class MyContactsListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both cursors are only read; the adapter never closes either of them.
     */
    private Cursor cursor;
    private Cursor pendingContactsCursor;
    /**
     * Must be set before any row is tapped, because the click handlers call it directly.
     */
    private IMyContactsAction myContactsActionListener;

    public void setMyContactsActionListener(IMyContactsAction myContactsActionListener) {
        this.myContactsActionListener = myContactsActionListener;
    }

    /** Shows the contacts of the cursor (none for null). */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /** Takes the pending contacts, whose number the header shows (no header for none). */
    public void swapPendingContactsCursor(Cursor pendingContactsCursor) {
        this.pendingContactsCursor = pendingContactsCursor;
        notifyDataSetChanged();
    }

    /** @return true when there is no contact to show */
    public boolean shouldShowEmpty() {
        // Ignores the header: with pending contacts but no contacts, the empty state is still due.
        return cursor == null || cursor.getCount() == 0;
    }

    private int getPendingCount() {
        return pendingContactsCursor == null ? 0 : pendingContactsCursor.getCount();
    }

    private int getHeaderCount() {
        return getPendingCount() > 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Example: 3 pending contacts and 10 contacts give 11 items, with the header at 0 and
        // contact rows 0 to 9 at positions 1 to 10.
        return getHeaderCount() + (cursor == null ? 0 : cursor.getCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeaderCount() ? R.layout.list_item_pending_contacts_header : R.layout.list_item_my_contact;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the layout id, so it can be inflated as is.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // RecyclerView.ViewHolder is abstract, hence the empty subclass; binding looks up its
        // views each time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position < getHeaderCount()) {
            ((TextView) view.findViewById(R.id.cc_my_contact_pending_header)).setText(view.getContext().getString(
                    com.pelnenix.bearing.R.string.contacts_pending_contacts_header, getPendingCount()));
            // Each bind sets a fresh listener, replacing the one a recycled view had.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myContactsActionListener.openPendingContactsList(v.getContext());
                }
            });
        } else {
            final Contact contact = contactAt(cursor, position - getHeaderCount());
            bindContact(view, contact);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contact was read at bind time, so a tap opens that contact even if the
                    // cursor has moved since.
                    myContactsActionListener.openContactDetail(v.getContext(), contact.getOid());
                }
            });
        }
    }

    /** @return the contact of the cursor's row at the position */
    static Contact contactAt(Cursor cursor, int position) {
        // Moves the cursor it is given, so callers must not rely on its position afterwards; the
        // row is copied into a Contact that no longer needs the cursor.
        cursor.moveToPosition(position);
        ContentValues values = new ContentValues();
        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
        return new Contact(values);
    }

    /** Shows the contact's name and, under it, job, organization and whether it is requested. */
    static void bindContact(View view, Contact contact) {
        ((TextView) view.findViewById(R.id.cc_my_contact_name)).setText(contact.fullNameWithSuffix());
        // Collects job, organization and the requested label, in that order, dropping empty ones:
        // a job "CTO" with no organization and status requested gives "CTO, " followed by the
        // label.
        List<String> details = new ArrayList<String>();
        for (String detail : new String[] {contact.getJobTitle(), contact.getOrganizationName(),
                Contact.Status.requested.name().equals(contact.getStatus())
                        ? view.getContext().getString(com.pelnenix.bearing.R.string.contacts_status_requested) : null}) {
            if (!TextUtils.isEmpty(detail)) {
                details.add(detail);
            }
        }
        ((TextView) view.findViewById(R.id.cc_my_contact_subtitle)).setText(TextUtils.join(", ", details));
    }
}

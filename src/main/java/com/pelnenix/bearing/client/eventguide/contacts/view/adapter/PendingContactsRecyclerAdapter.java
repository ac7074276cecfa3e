/*
 * Lists pending contacts from a cursor, using the same row reading and binding as the My Contacts
 * list. Both answer buttons of each row are tagged with the row's contact, so
 * ContactShareClickListener can hand it on.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.contacts.ContactShareClickListener;
import com.pelnenix.bearing.client.model.Contact;

/**
 * The pending contacts list: one row per contact of the cursor, with accept and ignore buttons
 * that carry the row's contact to the share click listener.
 */
public class PendingContactsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    private ContactShareClickListener shareClickListener;

    public void setShareClickListener(ContactShareClickListener shareClickListener) {
        this.shareClickListener = shareClickListener;
    }

    /** Shows the contacts of the cursor (none for null). */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pending_contact, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same cursor-to-Contact reading and the same name and subtitle binding as the My
        // Contacts rows.
        Contact contact = MyContactsListRecyclerAdapter.contactAt(cursor, position);
        MyContactsListRecyclerAdapter.bindContact(holder.itemView, contact);
        for (int id : new int[] {R.id.cc_my_contact_pending_contact_accept_button,
                R.id.cc_my_contact_pending_contact_ignore_button}) {
            View button = holder.itemView.findViewById(id);
            // Set on every bind, so a recycled row's buttons carry the contact now shown; both
            // buttons share one listener, which tells them apart by id.
            button.setTag(contact);
            button.setOnClickListener(shareClickListener);
        }
    }
}

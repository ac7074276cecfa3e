/*
 * Connects the pending-contacts adapter to its cursor and to the accept and ignore buttons. Button
 * taps reach ContactShareCallback, which sends the matching request through ContactSharingHandler
 * on a background thread. AcceptContactCallback or IgnoreContactCallback then shows the result and
 * announces a change to the contacts URI. The base selection limits this list to pending contacts.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.database.Cursor;
import android.os.AsyncTask;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.ContactShareClickListener;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.PendingContactsRecyclerAdapter;
import com.pelnenix.bearing.client.model.Contact;

public class PendingContactsViewModel extends BaseContactsViewModel {

	private PendingContactsRecyclerAdapter adapter;

	public PendingContactsViewModel(final PendingContactsRecyclerAdapter adapter) {
		this.adapter = adapter;
		// The click listener wraps a new callback, so every view model gets its own
		// ContactSharingHandler.
		this.adapter.setShareClickListener(new ContactShareClickListener(new ContactShareCallback()));
	}

	public void swapCursor(final Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public String getBaseSelection() {
		return ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE;
	}

	/**
	 * The button id decides the action. A null contact or any other id does nothing.
	 */
	public static class ContactShareCallback implements ContactShareClickListener.ContactShareListenerCallback {

		ContactSharingHandler handler = new ContactSharingHandler();

		@Override
		public void onPendingContactClick(final Contact contact, final int id) {
			if (contact != null) {
				switch (id) {
				case R.id.cc_my_contact_pending_contact_accept_button:
					acceptContact(contact);
					break;
				case R.id.cc_my_contact_pending_contact_ignore_button:
					ignoreContact(contact);
					break;
				}
			}
		}

		private void acceptContact(final Contact contact) {
			// The request is started from a background task on the shared thread pool, so several
			// accept or ignore taps can run in parallel rather than one after another.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(final Void... params) {
					handler.acceptContact(contact, new AcceptContactCallback());
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

		/**
		 * Follows the same pattern as acceptContact, but reports through IgnoreContactCallback.
		 */
		private void ignoreContact(final Contact contact) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(final Void... params) {
					handler.ignoreContact(contact, new IgnoreContactCallback());
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}

}

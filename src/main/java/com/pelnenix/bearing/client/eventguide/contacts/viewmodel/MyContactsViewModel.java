/*
 * Connects the main contacts list adapter to cursor data and to user actions. The view layer
 * passes cursors for the contact list and for pending contacts, and this class forwards them to
 * the adapter. It also supplies the base selection: accepted-or-requested contacts for signed-in
 * users, scanned ones otherwise. A private listener opens the pending-contacts screen or a
 * contact's detail screen when the adapter reports a tap.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.IMyContactsAction;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.PendingContactsListFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class MyContactsViewModel extends BaseContactsViewModel {

	private MyContactsListRecyclerAdapter adapter;
	private IMyContactsAction myContactsActionListener;

	public MyContactsViewModel(final MyContactsListRecyclerAdapter adapter) {
		this.adapter = adapter;
		// The listener is attached at construction, so the adapter can report taps as soon as it
		// is bound.
		adapter.setMyContactsActionListener(getMyContactsActionListener());
	}

	public void onPendingContactsLoadFinished(final Cursor data) {
		adapter.swapPendingContactsCursor(data);
	}

	/**
	 * Clearing the pending cursor when the loader resets stops the adapter from reading a cursor
	 * that is being closed.
	 */
	public void onPendingContactsLoaderReset() {
		adapter.swapPendingContactsCursor(null);
	}

	@Override
	public String getBaseSelection() {

		// Login state is read on every call, so the selection can differ between calls if the user
		// signs in or out.
		return AuthenticationHelper.isAuthenticated() ? ContactsModel.ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE
				: ContactsModel.SCANNED_CONTACTS_WHERE_CLAUSE;
	}

	/**
	 * The listener is created once on first use and reused afterwards.
	 */
	private IMyContactsAction getMyContactsActionListener() {
		if (myContactsActionListener == null) {
			myContactsActionListener = new MyContactsActionListener();
		}
		return myContactsActionListener;
	}

	public void swapCursor(final Cursor data) {
		adapter.swapCursor(data);
	}

	/**
	 * This relies on the adapter's empty check, so it holds only after a cursor has been swapped
	 * in.
	 */
	public boolean hasAcceptedContacts() {
		return !adapter.shouldShowEmpty();
	}

	public boolean shouldShowEmpty() {
		return adapter.shouldShowEmpty();
	}

	private class MyContactsActionListener implements IMyContactsAction {

		@Override
		public void openPendingContactsList(final Context context) {
			// Other context types are ignored, because a fragment transaction needs a
			// FragmentActivity.
			if (context instanceof FragmentActivity) {
				final FragmentActivity activity = (FragmentActivity) context;

				Fragment fragment = new PendingContactsListFragment();
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.container, fragment);
				// Adding the transaction to the back stack lets the back button return to the main
				// list.
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}

		@Override
		public void openContactDetail(final Context context, final String oid) {
			// A missing oid makes the tap do nothing, instead of building an nx URL with an empty
			// identifier.
			if (TextUtils.isEmpty(oid)) {
				return;
			}

			final String nxUrl = new ContactSharingHandler().getNxUrlForContact(oid);

			final IntentBuilder intentBuilder = new IntentBuilder();
			context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl));
		}

	}
}

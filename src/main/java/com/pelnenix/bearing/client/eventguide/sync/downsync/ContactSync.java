package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.net.Uri;
import android.os.Looper;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.contactsharing.DTOMapper;
import com.pelnenix.bearing.client.eventdirectory.event.AsyncSyncTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sync task which fetches the received and shared contacts from the server and saves them
 * to the local event database.
 */
public class ContactSync implements ISyncTask {
	private final static String TAG = ContactSync.class.getSimpleName();
	public final static boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

	HttpClientResultCallback callback;
	private final AtomicBoolean interrupt;
	private HubError error;

	public ContactSync(HttpClientResultCallback callback, AtomicBoolean interruptFlag) {
		this.callback = callback;
		// A null flag gets a private AtomicBoolean, so checkInterrupt never has to test for null;
		// only interrupt() on this instance can then stop the sync.
		interrupt = (interruptFlag == null) ? new AtomicBoolean() : interruptFlag;
	}

	/**
	 * Get the {@link HubError} object from the sync, if there was one.  This error is set after the sync task runs, if there was an error.
	 */
	public HubError getError() {
		return error;
	}

	public HttpClientResultCallback getCallback() {
		return callback;
	}

	@Override
	public void sync(Messenger replyTo) throws InterruptedException {
		List<Contact> received = refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, callback);
		// The shared list is fetched only when the received fetch left no error, so a failed first
		// request skips the second and an empty shared list is saved.
		List<Contact> shared = error == null ? refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, callback) : new ArrayList<Contact>();
		DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
		// The contacts table is altered before the transaction writes, so the save runs against
		// the altered table.
		helper.alterContactsTable();
		// Both lists are written in one EVENT transaction, and the done message is sent after it
		// returns, whether or not either fetch failed.
		helper.executeInTransaction(DBContext.DBContextType.EVENT, new ContactsDBTransaction(received, shared));
		SyncTaskHelper.sendDoneMessage(this, replyTo);
	}

	@Override
	public void sync() throws InterruptedException {
		sync(null);
	}

	public void checkInterrupt() throws InterruptedException {
		if (interrupt.get())
			throw new InterruptedException();
	}

	@Override
	public void interrupt() {
		interrupt.set(true);
	}

	/**
	 * This is the method which reaches out to the hub to get contacts information.
	 *
	 * @param delegate - used when error info needs to be returned on back on main thread
	 * @return the result
	 */
	protected List<Contact> refreshContactsList(CompassUriBuilder.UrlType contactListRequestURL, HttpClientResultCallback delegate) throws InterruptedException {

		if (DEBUG)
			CCLogger.log(TAG, "refreshContactsList", String.format("url type - contactListRequestURL = %s", contactListRequestURL));

		// We don't want to do anything if a user is not logged in.  Also, don't do anything if there's no selected event
		if (!AuthenticationHelper.isAuthenticated() || Event.getSelectedEventOid() == null)
			return new ArrayList<Contact>();

		// Endpoint URL for the contact list
		CompassUriBuilder builder = new CompassUriBuilder(contactListRequestURL);

		builder.appendAccessToken();

		String url = builder.toString();

		if (DEBUG)
			CCLogger.log(TAG, "refreshContactsList", String.format("url : %s", url));

		// sanity check
		if (StringUtility.isNullOrEmpty(url)) {
			CCLogger.error(TAG, "refreshContactsList", String.format("Error - contact request url was null. contactListRequestURL = %s, delegate = %s", contactListRequestURL, delegate));

			return new ArrayList<>();
		}

		// perform the request
		CompassHttpResult compassResult = CompassHttpClient.getInstance().synchronousGet(url);

		// process error
		if (compassResult.getError() != null) {
			// The error is kept on the instance so getError can report it after the run; a later
			// successful call does not clear it.
			error = compassResult.getError();

			// only do this on the main thread
			if (delegate != null && Looper.getMainLooper().getThread().equals(Thread.currentThread()))
				delegate.didFinishWithError(error);
		}
		// if OK, get the result from the hub and turn it into contacts
		else {
			com.pelnenix.net.response.Result hubResult = compassResult.getResult();

			if (DEBUG)
				CCLogger.log(TAG, "refreshContactsList", String.format("Result: %s", hubResult));

			// Only a JSONArray body yields contacts; a null result or any other JSON shape falls
			// through to an empty list.
			if (hubResult != null && hubResult.getObject() instanceof JSONArray)
				return processContactListResponse((JSONArray) hubResult.getObject(),
						contactListRequestURL == CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL
								? Contact.SharedOrReceived.shared : Contact.SharedOrReceived.received);
		}

		return new ArrayList<>();
	}

	/**
	 * Process the contactListResponse, marking each contact with the given shared/received status.
	 */
	protected List<Contact> processContactListResponse(final JSONArray result, final Contact.SharedOrReceived status) throws InterruptedException {

		// log for debugging
		if (DEBUG)
			CCLogger.log(TAG, "processHubResult", String.format("result size = %s, contact status = %s", result != null ? result.length() : "NONE", status));

		List<Contact> contacts = new ArrayList<>();

		// sanity check
		if (result == null || status == null)
			return contacts;

		// loop through each result from the hub and build the contacts
		for (int i = 0; i < result.length(); i++) {

			// The interrupt flag is checked once per element, so a long array can be stopped
			// between contacts and the partial list is dropped by the thrown exception.
			checkInterrupt();

			try {

				// create a JSON object from the result
				final JSONObject jsonContact = result.getJSONObject(i);
				final Contact contact = DTOMapper.getContact(jsonContact);
				contact.setSharedOrReceived(status);

				// Some contacts don't have a first or last name, and their displayName is just the same
				// as their first name plus last name!  This resets it so we won't send a displayName
				// for these contacts, because then the app will show just a string of spaces for them.
				// Sending an empty string for the displayName will default the contact to have a displayName
				// which is just the firstName + the lastName in our app by default.
				cleanUpDisplayName(contact);

				// add the contact to the list
				contacts.add(contact);

			} catch (final JSONException e) {
				// A bad element is logged and skipped, so one malformed contact does not drop the
				// rest of the array.
				CCLogger.error(TAG, "processHubResult", String.format("error getting contact JSON before saving to database. result size = %s, i = %s, contact status = %s, error message = %s", result.length(), i, status, e.getMessage()), e);
			} catch (final Exception e) {
				CCLogger.error(TAG, "getAllContacts", String.format("error inserting contact to database. result size = %s, i = %s, contact status = %s, error message = %s", result.length(), i, status, e.getMessage()), e);
			}
		}

		return contacts;
	}

	// Some contacts don't have a first or last name, and their displayName is just the same as their first name
	// plus last name!  This resets it so we won't send a displayName for these contacts, because then the
	// app will show just a string of spaces for them.
	// Sending an empty string for the displayName will default the contact to have a displayName which is just
	// the firstName + the lastName in our app by default
	private void cleanUpDisplayName(Contact contact) {
		// Example: first "Ann", last "Lee", display "Ann Lee" gives a match and the display name
		// is cleared; display "Annie" is kept.
		String firstName = contact.getFirstName();
		String lastName = contact.getLastName();
		String displayName = contact.getDisplayName();

		if (!StringUtility.isNullOrEmpty(displayName)) {
			// String.format turns a null name into the text "null", so a null first name matches
			// only a display name that starts with "null ".
			String firstLastName = String.format("%s %s", firstName, lastName);
			if (firstLastName.equals(displayName))
				contact.setDisplayName("");
		}
	}

	static class ContactsDBTransaction extends DBTransaction {

		private List<Contact> received;
		private List<Contact> shared;

		ContactsDBTransaction(List<Contact> received, List<Contact> shared) {
			this.received = received;
			this.shared = shared;
		}

		@Override
		public boolean runWithDb(SQLiteDatabaseHolder db) {
			boolean contactsUpdated = false;

			// Shared contacts are saved before received ones, so a contact present in both lists
			// ends with the received copy's fields where both are saved.
			if (saveSharedContacts(db)) {
				contactsUpdated = true;
			}

			if (saveReceivedContacts(db)) {
				contactsUpdated = true;
			}

			// Observers of the selected event's contacts URI are notified once, and only if at
			// least one contact was written.
			if (contactsUpdated) {
				Uri url = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "contacts").build();
				ApplicationDelegate.getContext().getContentResolver().notifyChange(url, null);
			}

			// True is returned even when nothing was saved, so the transaction is never reported
			// as failed from here.
			return true;
		}

		private boolean saveSharedContacts(SQLiteDatabaseHolder db) {
			boolean contactsSaved = false;

			for (Contact contact : shared) {
				if (contact != null) {
					// Public shared contacts are stored as accepted, all others as requested.
					if (contact.isPublic()) {
						contact.setStatus(Contact.Status.accepted);
					} else {
						contact.setStatus(Contact.Status.requested);
					}
					if (saveContact(db, contact)) {
						contactsSaved = true;
					}
				}
			}
			return contactsSaved;
		}

		private boolean saveReceivedContacts(SQLiteDatabaseHolder db) {
			boolean contactsSaved = false;

			for (Contact contact : received) {

				if (contact != null) {
					if (saveContact(db, contact)) {
						contactsSaved = true;
					}
				}
			}
			return contactsSaved;
		}

		private boolean saveContact(SQLiteDatabaseHolder db, Contact contact) {
			boolean saved = false;
			// Unchanged contacts are not written; the loop instead yields the database so other
			// threads waiting on it can run.
			if (contact.hasChanged()) {
				// A save result of zero or more counts as saved; a negative result counts as not
				// saved.
				if (contact.save() >= 0) {
					saved = true;
				}
			} else {
				db.yieldIfContendedSafely();
			}
			return saved;
		}
	}

	/**
	 * An Async task class which can be used to get the contacts from the server and report the outcome to the callback.
	 */
	public static class ContactsFetchAsync extends AsyncSyncTask {

		public ContactsFetchAsync(HttpClientResultCallback delegate) {
			super(new ContactSync(delegate, null));
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The sync task is read before super.onPostExecute runs.
			final ContactSync contactSync = (ContactSync) getSyncTask();

			super.onPostExecute(aVoid);

			final HubError error = contactSync.getError();
			// if there's an error, call didFinishWithError with the error.
			if (error != null) {
				CCLogger.error(TAG, "onPostExecute: error has occurred.  contacts fetch did not complete.");
				if (contactSync.getCallback() != null)
					contactSync.getCallback().didFinishWithError(error);
			}
			// If it was successful, with a null result object
			else {
				if (contactSync.getCallback() != null)
					contactSync.getCallback().didFinishRequest(0, null, null);
			}
		}
	}
}

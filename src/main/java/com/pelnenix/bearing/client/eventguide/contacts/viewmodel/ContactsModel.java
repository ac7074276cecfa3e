/*
 * Builds the in-memory list of contact items for a list screen from the local contacts table. Two
 * flags pick which statuses are read, and an optional search adds a LIKE filter over several
 * columns. A load may first refresh contacts from the server through ContactSharingHandler and
 * then read the database. Signed-out users only ever see scanned contacts. The list, together with
 * the state kept by the base Model, can be written to and restored from a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsModel extends Model<List<IContactItem>> implements Parcelable {

	private static final String TAG = ContactsModel.class.getSimpleName();
	public static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

	/**
	 * Columns matched by a text search, filled once in the static block below. Their order also
	 * fixes the order of the bound arguments built in getContactSearchWhereClause.
	 */
	private static final List<String> SEARCH_FIELDS = new ArrayList<String>();
	public static final String PENDING_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ", "status",
			Contact.Status.pending);
	static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE = String.format(" (%s == '%s' OR %s == '%s') ",
			"status", Contact.Status.accepted, "status", Contact.Status.requested);
	/**
	 * Accepted or requested contacts that came from a scan. MyContactsViewModel uses this clause
	 * when the user is not signed in.
	 */
	static final String SCANNED_CONTACTS_WHERE_CLAUSE = String.format("( %s ) AND  ( %s  = '%s' ) ",
			ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE, "source", "scan");

	private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ",
			"source", "scan");
	private final static String CONFIRMED_CONTACTS_WHERE_CLAUSE = String.format(" %s OR %s == '%s' ",
			ONLY_SCANNED_CONTACTS_WHERE_CLAUSE, "status", Contact.Status.accepted);

	/**
	 * In SQL, AND binds tighter than OR. This clause therefore matches rows that are accepted, or
	 * rows whose status is NULL and whose shared_or_received is not NULL. getContacts wraps it in
	 * parentheses so that a following search filter applies to both cases.
	 */
	private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE = String.format(
			" %s = '%s' OR  %s IS NULL and  %s IS NOT NULL", "status", Contact.Status.accepted,
			"status", "shared_or_received");

	static {
		SEARCH_FIELDS.add("first_name");
		SEARCH_FIELDS.add("last_name");
		SEARCH_FIELDS.add("display_name");
		SEARCH_FIELDS.add("suffix");
		SEARCH_FIELDS.add("job_title");
		SEARCH_FIELDS.add("organization_name");
		SEARCH_FIELDS.add("city");
		SEARCH_FIELDS.add("state");
		// The feature check runs once, when the class is initialized, so later changes to the
		// setting do not change the search columns.
		if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
			SEARCH_FIELDS.add("custom_fields_search_data");
		}
	}

	/**
	 * When both flags are set, the pending flag wins in getContacts. When neither is set, the
	 * default accepted-or-requested list is loaded, with a pending header.
	 */
	private boolean loadPendingContacts;

	private boolean loadConfirmedContacts;

	private ContactSharingHandler handler = new ContactSharingHandler();
	private final List<IContactItem> data = new ArrayList<IContactItem>();
	private String search;
	/**
	 * Shared output of getContactSearchWhereClause, read by the query methods right after they
	 * build their clause.
	 */
	private String[] whereArgs;
	private static final String SECTION_HEADERS_SELECT_CLAUSE = String.format("select "
			+ "SUBSTR(UPPER(COALESCE(%s, %s)), 1, 1) as %s, COUNT(*) as %s FROM %s ", "last_name",
			"first_name", "name_index", "name_index_count", "contacts");

	public static final Creator<ContactsModel> CREATOR = new Creator<ContactsModel>() {

		@Override
		public ContactsModel createFromParcel(final Parcel source) {
			return new ContactsModel(source);
		}

		@Override
		public ContactsModel[] newArray(final int size) {
			return new ContactsModel[size];
		}

	};

	public ContactsModel() {
		loadPendingContacts = false;
		loadConfirmedContacts = false;
	}

	/**
	 * Field initializers run before this body, so data already exists and readFromParcel appends
	 * to an empty list.
	 */
	public ContactsModel(final Parcel source) {
		readFromParcel(source);
	}

	/**
	 * Flag for loading the pending contacts.
	 * 
	 * @param loadPendingContacts
	 */
	public void setLoadPendingContacts(boolean loadPendingContacts) {
		this.loadPendingContacts = loadPendingContacts;
	}

	/**
	 * Flag for loading the confirmed contacts.
	 * 
	 * @param loadConfirmedContacts
	 */
	public void setLoadConfirmedContacts(boolean loadConfirmedContacts) {
		this.loadConfirmedContacts = loadConfirmedContacts;
	}

	/**
	 * Example: with only loadPendingContacts set and search "ann", the criteria is "( " plus the
	 * pending clause plus ") and (" plus the OR'd LIKE clauses plus ") ". Rows are ordered by
	 * upper-cased first name, last name and suffix joined together, with NULL parts treated as
	 * empty.
	 */
	private List<Contact> getContacts(final String search) {
		final StringBuilder criteriaBuilder = new StringBuilder();

		criteriaBuilder.append("( ");

		if (loadPendingContacts) {
			criteriaBuilder.append(PENDING_CONTACTS_WHERE_CLAUSE);
		} else if (loadConfirmedContacts) {
			criteriaBuilder.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
		} else {
			criteriaBuilder.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
		}

		criteriaBuilder.append(") ");

		// Resetting first matters because getContactSearchWhereClause only sets whereArgs for a
		// non-empty search. Without this, stale arguments from an earlier search would be passed
		// with a clause that has no placeholders.
		whereArgs = null;
		if (!TextUtils.isEmpty(search)) {
			criteriaBuilder.append(" and (").append(getContactSearchWhereClause(search)).append(") ");
		}

		return Contact.findByCriteria(Contact.class, criteriaBuilder.toString(), whereArgs,
				"(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC");
	}

	private void addContacts(final List<Contact> contacts) {
		for (Contact contact : contacts) {
			data.add(new ContactItem(contact));
		}
	}

	public List<IContactItem> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public IContactItem getItem(final int position) {
		if (DEBUG) {
			CCLogger.log(TAG, "getItem",
					String.format("position = %s", Integer.valueOf(position)));
		}
		return data.get(position);
	}

	@Override
	public boolean isEmpty() {
		return data.isEmpty();
	}

	/**
	 * Reports more to come only while a load is running or a reload is pending. A loaded or failed
	 * model reports false.
	 */
	@Override
	public boolean hasMore() {

		boolean hasMore = false;
		if (getState() != ModelState.error
				&& (getState() == ModelState.loading || getState() == ModelState.needsReload)) {
			hasMore = true;
		}

		if (DEBUG) {
			CCLogger.log(TAG, "hasMore", Boolean.toString(hasMore));
		}
		return hasMore;
	}

	@Override
	public void loadWithMore(final boolean more) {
		if (DEBUG) {
			CCLogger.log(TAG, "loadWithMore", Boolean.toString(more));
		}
		// A second call during a load is ignored, so overlapping requests never clear and refill
		// the list at the same time.
		if (ModelState.loading == getState()) {
			if (DEBUG) {
				CCLogger.log(TAG, "loadWithMore", "already loading content!");
			}
		} else {

			// The state is set to loading before any work starts. That makes hasMore true and
			// blocks re-entry until didFinishLoad runs inside loadData or loadScannedContacts.
			didStartLoad();
			HttpClientResultCallback delegate = new HttpClientResultCallback() {

				@Override
				public void didStartRequest() {
				}

				@Override
				public void didFinishRequest(final int statusCode, final HttpHeaders responseHeaders,
						final Object responseBody) {
					// Reload from the database only while an event is still selected
					if (Event.getSelectedEvent() != null) {
						loadData();

					}
				}

				@Override
				public void didFinishWithError(final HubError error) {
					// Even after a failed refresh, the list is rebuilt from the database, so
					// cached contacts still appear and the load finishes.
					loadData();

				}

			};

			// Signed-in users on the confirmed list read the database directly. Other signed-in
			// lists refresh from the server first, and the delegate then reloads. Signed-out users
			// get scanned contacts only.
			if (AuthenticationHelper.isAuthenticated()) {
				if (loadConfirmedContacts) {
					loadData();
				} else {
					handler.refreshContacts(delegate);
				}
			} else {
				loadScannedContacts();
			}
		}
	}

	@Override
	protected void readFromParcel(final Parcel source) {
		super.readFromParcel(source);

		// Reads the items in the order writeToParcel wrote them, after the base class state, so
		// both methods must keep the same sequence.
		Parcelable[] list = source.readParcelableArray(ContactsModel.class.getClassLoader());
		List<Parcelable> parcList = Arrays.asList(list);

		for (Parcelable parcelable : parcList) {
			data.add((IContactItem) parcelable);
		}

	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// Passing a zero-length typed array makes toArray allocate an IContactItem array of the
		// right size.
		IContactItem[] list = new IContactItem[0];
		list = data.toArray(list);
		dest.writeParcelableArray(list, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Works like getContacts but always uses the scanned clause and adds no pending header.
	 */
	public List<Contact> getQRScannedContacts(final String nameSearch) {

		final StringBuilder criteriaBuilder = new StringBuilder();

		criteriaBuilder.append(SCANNED_CONTACTS_WHERE_CLAUSE);
		whereArgs = null;
		if (!TextUtils.isEmpty(nameSearch)) {
			criteriaBuilder.append(" and (").append(getContactSearchWhereClause(nameSearch)).append(") ");
		}
		return Contact.findByCriteria(Contact.class, criteriaBuilder.toString(), whereArgs,
				"(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC");
	}

	/**
	 * Returns null for an empty search. Otherwise it returns one bounded LIKE term per search
	 * field, joined with OR, and as a side effect fills whereArgs with the same bounded value for
	 * each term. Example: with eight fields, it yields eight terms and an eight-element argument
	 * array.
	 */
	protected String getContactSearchWhereClause(final String search) {
		String whereClause = null;
		if (!TextUtils.isEmpty(search)) {
			final StringBuilder criteriaBuilder = new StringBuilder();
			whereArgs = new String[SEARCH_FIELDS.size()];

			for (int i = 0; i < SEARCH_FIELDS.size(); i++) {
				if (criteriaBuilder.length() > 0) {
					criteriaBuilder.append(" OR ");
				}
				criteriaBuilder.append(SEARCH_FIELDS.get(i)).append(DatabaseQueryHelper.getBoundedLikeStatement());
				whereArgs[i] = DatabaseQueryHelper.getBoundedLikeValue(search);
			}
			whereClause = criteriaBuilder.toString();
		}
		return whereClause;
	}

	/**
	 * Counts pending rows with a raw query and returns 0 when the query gives back no rows.
	 */
	public int getPendingContactsCount() {
		int rowCount = 0;

		final String query = String.format("select count(*) as %s from %s where %s = '%s' ",
				"row_count", "contacts", "status", Contact.Status.pending);

		final List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper()
				.resultsForQuery(query);

		if (results.size() > 0) {
			rowCount = results.get(0).getAsInteger("row_count");
		}

		return rowCount;
	}

	public boolean hasPendingContacts() {
		return getPendingContactsCount() > 0;
	}

	protected void loadData() {
		data.clear();

		if (DEBUG) {
			CCLogger.log(
					TAG,
					"loadData",
					String.format("loadConfirmedContacts = %s, loadPendingContacts = %s, search = %s",
							Boolean.valueOf(loadConfirmedContacts), Boolean.valueOf(loadPendingContacts), search));
		}

		// The pending header only goes at the top of the default list, and only when pending
		// contacts exist. Example: with 3 pending contacts, the header shows BadgeCounter's string
		// for 3, followed by the contact items.
		if (!loadConfirmedContacts && hasPendingContacts() && !loadPendingContacts) {
			final int count = getPendingContactsCount();
			data.add(new PendingContactsHeader(BadgeCounter.getCountString(count)));
		}

		addContacts(getContacts(search));

		// The load is marked finished only after the list is fully rebuilt, so observers see the
		// complete data.
		didFinishLoad();

		if (DEBUG) {
			CCLogger.log(TAG, "loadData",
					String.format("rows found = %s", Integer.valueOf(data.size())));
		}
	}

	protected void loadScannedContacts() {
		data.clear();
		addContacts(getQRScannedContacts(search));
		didFinishLoad();

		if (DEBUG) {
			CCLogger.log(TAG, "loadScannedContacts",
					String.format("rows found = %s", Integer.valueOf(data.size())));
		}

	};

}

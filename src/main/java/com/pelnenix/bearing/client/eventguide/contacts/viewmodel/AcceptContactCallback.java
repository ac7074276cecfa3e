/*
 * Handles the result of an accept-contact request. On success it shows a short confirmation toast
 * and announces a change on the selected event's contacts URI, so anything observing that URI can
 * reload. On failure it only shows an error toast, and the local data is not touched.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.net.Uri;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

class AcceptContactCallback implements HttpClientResultCallback {

	@Override
	public void didStartRequest() {
		// not used for this class
	}

	@Override
	public void didFinishRequest(final int statusCode, final HttpHeaders responseHeaders, final Object responseBody) {
		Toast.makeText(ApplicationDelegate.getContext(), R.string.notification_pending_contact_accepted,
				Toast.LENGTH_SHORT).show();

		// The URI comes from the event selected at the time the response arrives, so the change is
		// announced for that event's contacts.
		final Uri contactsUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();

		// Passing null as the observer means no observer counts as the source of the change, so
		// every registered observer is notified.
		ApplicationDelegate.getContext().getContentResolver().notifyChange(contactsUri, null);
	}

	@Override
	public void didFinishWithError(final HubError error) {
		Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message,
				Toast.LENGTH_SHORT).show();

	}
}

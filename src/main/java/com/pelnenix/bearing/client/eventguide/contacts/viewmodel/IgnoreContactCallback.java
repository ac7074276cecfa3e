/*
 * Handles the result of an ignore-contact request. On success it shows a short toast saying the
 * contact was ignored and announces a change on the selected event's contacts URI, so observers
 * such as the pending list can reload. On failure it shows the shared pending-contacts error toast
 * and leaves the data unchanged.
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

class IgnoreContactCallback implements HttpClientResultCallback {

	@Override
	public void didStartRequest() {
		// not used in this class
	}

	@Override
	public void didFinishRequest(final int statusCode, final HttpHeaders responseHeaders, final Object responseBody) {
		Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_ignored,
				Toast.LENGTH_SHORT).show();

		// Uses whichever event is selected when the response arrives.
		final Uri contactsUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();

		ApplicationDelegate.getContext().getContentResolver().notifyChange(contactsUri, null);
	}

	@Override
	public void didFinishWithError(final HubError error) {
		Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message,
				Toast.LENGTH_SHORT).show();

	}

}

/*
 * Wraps the contact sharing requests of the ContactShareSyncHelper singleton for the screens.
 * Sharing first checks for a sign-in. It then saves the attendee's contact locally as requested
 * and shared, and notifies the selected event's contacts URI before the request is sent. Accepting
 * wraps the caller's callback so that the hub's answer is applied to the contact before the caller
 * hears of success. Ignoring and refreshing pass the caller's callback straight through.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * The contact sharing actions of the screens: refresh the contacts from the hub, share the user's
 * contact with an attendee, and accept or ignore a contact shared with the user. The requests go
 * through ContactShareSyncHelper.
 */
public class ContactSharingHandler {

    /**
     * Fetches the received and shared contacts into the contacts table; the callback is told when
     * done.
     */
    public void refreshContacts(HttpClientResultCallback callback) {
        ContactShareSyncHelper.getInstance().getAllContacts(callback);
    }

    /**
     * Shares the user's contact with the attendee: the attendee's contact is kept as requested
     * until the hub lists it again.
     *
     * @return false when nobody is signed in, so nothing was shared
     */
    public boolean shareContact(Attendee attendee) {
        if (!AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        // DTOMapper turns the attendee into a contact. Its status and direction are then set
        // before the save, so the stored row is marked requested and shared from the start.
        Contact contact = DTOMapper.getContact(attendee);
        contact.setStatus(Contact.Status.requested);
        contact.setSharedOrReceived(Contact.SharedOrReceived.shared);
        contact.save();
        // Notified before the request goes out, so lists show the requested contact without
        // waiting for the hub.
        notifyContactsChanged();
        // The request is sent only after the local save and notify, and no callback is passed, so
        // this method returns true whatever the hub answers.
        ContactShareSyncHelper.getInstance().sendShareRequest(attendee, contact);
        return true;
    }

    /**
     * Accepts the pending contact; once the hub agrees the contact is stored as it answers
     * (accepted) and the callback is told.
     */
    public void acceptContact(final Contact contact, final HttpClientResultCallback callback) {
        ContactShareSyncHelper.getInstance().acceptShareRequest(contact, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                // Start and error are forwarded unchanged; only success does extra work.
                callback.didStartRequest();
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders responseHeaders, Object responseBody) {
                // The answer is applied to the contact before the caller is told, so the caller's
                // callback sees the stored state.
                contact.onSyncSuccess(responseBody);
                callback.didFinishRequest(statusCode, responseHeaders, responseBody);
            }

            @Override
            public void didFinishWithError(HubError error) {
                callback.didFinishWithError(error);
            }
        });
    }

    /**
     * Ignores the pending contact, which is deleted at once.
     */
    public void ignoreContact(Contact contact, HttpClientResultCallback callback) {
        ContactShareSyncHelper.getInstance().ignoreShareRequest(contact, callback);
    }

    /**
     * @return the nx URL of the contact's detail screen
     */
    public String getNxUrlForContact(String oid) {
        return NavigatorUrl.detailUrlWithTableNameAndOid("contacts", oid);
    }

    /**
     * Tells the lists of the selected event's contacts that the table changed.
     */
    public static void notifyContactsChanged() {
        // The URI is built from the oid of the event selected at call time, so observers of
        // another event's contacts are not notified.
        ApplicationDelegate.getContext().getContentResolver().notifyChange(
                EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build(), null);
    }
}

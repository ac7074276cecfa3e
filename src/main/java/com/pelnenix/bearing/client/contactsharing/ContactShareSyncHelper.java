/*
 * Sends the signed-in user's contact-sharing actions to the hub and starts the fetch of shared
 * contacts, through one lazily created shared instance whose single CompassHubHandler carries
 * every share, accept and ignore request. The share, accept and ignore calls each check
 * AuthenticationHelper.isAuthenticated() first and do nothing otherwise, so calls made while
 * signed out are dropped without any callback. Share builds its URL from the attendee's contact
 * id, while accept and ignore use the local contact's oid. Accept and ignore report to the
 * caller's callback; share handles its own result.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class ContactShareSyncHelper
{
    private static ContactShareSyncHelper _instance;
    private static final String TAG = ContactShareSyncHelper.class.getSimpleName();
    public static final boolean DEBUG =  DebugConstants.DEBUG_CONTACT_LIST;

    private CompassHubHandler handler = new CompassHubHandler();

    /**
     * Synchronized so two threads making the first call at once cannot each create an instance
     * with its own handler.
     */
    public static synchronized ContactShareSyncHelper getInstance() {
        if (_instance == null) {
            _instance = new ContactShareSyncHelper();
        }
        return _instance;
    }

    /**
     * Fetches all the shared contacts
     */
    public void getAllContacts(HttpClientResultCallback delegate)
    {
        // With no selected event nothing runs and the delegate is never called.
        if ( Event.getSelectedEvent() != null)
        {
            AsyncTask<Void, Void, Void> contactFetchTask = new ContactSync.ContactsFetchAsync(delegate);
            // The fetch runs on an AsyncTask started through the instrumentation wrapper, and the
            // delegate is handed to that task.
            AsyncTaskInstrumentation.execute(contactFetchTask, new Void[0]);
        }
    }

    /**
     * Will create a new contact in the hub.
     * @param contact Hub (Attendee) representation of the contact to be shared.
     * @param newContact Local representation of the contact to be shared.
     */
    protected void sendShareRequest(IContact contact, final Contact newContact)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "sendShareRequest", String.format("contact = %s", newContact));
        }

        //perform a check to see if the current user is still authenticated
        if (AuthenticationHelper.isAuthenticated())
        {
            //Building the url
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            // The contact must be an Attendee or this cast throws ClassCastException; the path
            // uses its contact id, not the attendee oid.
            builder.appendEncodedPath(((Attendee) contact).getContactId());

            handler.doCreate(builder.toString(), newContact, new HttpClientResultCallback()
            {
                @Override
                public void didStartRequest()
                {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders responseHeaders, Object obj)
                {

                }

                // On any hub error except DEVICE_OFFLINE the local copy made for this share is
                // deleted, so a refused share leaves no local contact; offline failures keep it.
                @Override
                public void didFinishWithError(HubError hubError)
                {
                    //don't remove if we failed due to a network error.
                    if (hubError.getStatusCode() != HubError.HubErrorCode.DEVICE_OFFLINE)
                    {
                        CCLogger.error(TAG, "sendShareRequest", String.format("HttpClientResultCallback.didFinishWithError: failed to add contact.  Contact will be removed. hubError = %s", hubError));

                        // A failure while deleting is swallowed so it cannot escape from the
                        // callback.
                        try
                        {
                            newContact.delete();
                        }
                        catch (Exception e)
                        {
                            // swallow any exception thrown while deleting the contact
                        }
                    }
                }
            });

        }

    }

    /**
     * Will update a contact as a 'shared' contact.
     */
    protected void acceptShareRequest(Contact contact, HttpClientResultCallback callback)
    {
        if (AuthenticationHelper.isAuthenticated())
        {

            //add url 1. endpoint 2 contact oid 3. access token

            //Building the url
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
            builder.appendEncodedPath(contact.getOid());
            // Of the three hub requests here, only this one appends the access token to the URL.
            builder.appendAccessToken();

            if (DEBUG)
            {
                CCLogger.log(TAG, "acceptShareRequest", String.format("url : %s, contact= %s",builder.toString(), contact.toString()));
            }

            handler.doUpdate(builder.toString(), contact, callback);
        }

    }

    /**
     * Used to Ignore a share request.
     */
    protected void ignoreShareRequest(Contact contact, HttpClientResultCallback callback)
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            //Building the correct url
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
            builder.appendEncodedPath(contact.getOid());

            if (DEBUG)
            {
                CCLogger.log(TAG, "ignoreShareRequest", String.format("url : %s, contact= %s",builder.toString(), contact.toString()));
            }

            handler.doUpdate(builder.toString(), contact, callback);
            // The local contact is deleted right after doUpdate returns, not from the callback, so
            // it is removed whatever the callback later reports.
            contact.delete();
        }
    }

}

package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;

/**
 * What a tap in the My Contacts list leads to.
 */
public interface IMyContactsAction {

    /**
     * Shows the list of contact requests waiting for an answer.
     */
    void openPendingContactsList(Context context);

    /**
     * Shows the contact with the oid.
     */
    void openContactDetail(Context context, String oid);
}

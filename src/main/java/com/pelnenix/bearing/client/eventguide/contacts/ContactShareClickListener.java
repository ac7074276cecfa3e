/*
 * Passes taps on a pending contact's buttons to one callback, with the tapped button's id and the
 * contact carried in its tag.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.view.View;

import com.pelnenix.bearing.client.model.Contact;

/**
 * Click listener of the accept and ignore buttons of a pending contact row. Each button carries
 * its row's contact as its tag; a tap hands that contact and the button's id to the callback.
 */
public class ContactShareClickListener implements View.OnClickListener {

    private final ContactShareListenerCallback callback;

    public ContactShareClickListener(ContactShareListenerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A missing tag, or one that is not a Contact, passes null; the view id lets a single
        // callback tell accept from ignore.
        callback.onPendingContactClick(tag instanceof Contact ? (Contact) tag : null, view.getId());
    }

    /**
     * Told of taps on a pending contact's buttons.
     */
    public interface ContactShareListenerCallback {

        /**
         * @param contact the row's contact, or null
         * @param viewId the id of the tapped button
         */
        void onPendingContactClick(Contact contact, int viewId);
    }
}

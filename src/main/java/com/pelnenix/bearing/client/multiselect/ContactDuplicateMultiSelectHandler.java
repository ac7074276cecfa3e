package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

/**
 * Handler used to handle the selection of duplicate Contacts
 *
 */
public class ContactDuplicateMultiSelectHandler extends AListItemMultiSelectHandler<Contact> {

	/** Default Constructor **/
    public ContactDuplicateMultiSelectHandler(){}

    /**
     * Construct with data we've parceled out previously
     * @param in - Parcel containing all important states
     */
    public ContactDuplicateMultiSelectHandler(Parcel in) {
        super(in);
    }

    /**
     * Notifies after the set has changed, so the callback sees the new selection.
     */
    @Override
    public boolean toggleSelection(Contact item) {

        boolean result = super.toggleSelection(item);

        // The callback is fetched twice; the weak reference may be cleared between the check and
        // the call.
        if(getCallback() != null){
            getCallback().onToggleSelection(this);
        }

        return result;
    }

    ////////////////
    ////PARCELING
    ////////////////

    public static final Parcelable.Creator<ContactDuplicateMultiSelectHandler> CREATOR
            = new Parcelable.Creator<ContactDuplicateMultiSelectHandler>() {
        // Rebuilds the selection from the parcel; the callback is left unset.
        public ContactDuplicateMultiSelectHandler createFromParcel(Parcel in) {
            return new ContactDuplicateMultiSelectHandler(in);
        }

        public ContactDuplicateMultiSelectHandler[] newArray(int size) {
            return new ContactDuplicateMultiSelectHandler[size];
        }
    };
}

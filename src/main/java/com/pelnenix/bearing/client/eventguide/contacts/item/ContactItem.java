/*
 * Wraps a Contact as a parcelable list row whose equality and hash are those of the contact.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

/**
 * A contact row of a contact list. Rows of equal contacts are equal, so a selection of rows
 * survives a reload of the list.
 */
public class ContactItem implements IContactItem {

    private final Contact contact;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    protected ContactItem(Parcel in) {
        // Reads back what writeToParcel wrote, using Contact's class loader so the nested
        // parcelable can be created.
        contact = in.readParcelable(Contact.class.getClassLoader());
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public boolean equals(Object object) {
        // Rows compare by contact, so a contains check with a row rebuilt from a new load finds
        // the old row; hashCode matches this for hash-based sets. Both methods need a non-null
        // contact.
        return object instanceof ContactItem && contact.equals(((ContactItem) object).contact);
    }

    @Override
    public int hashCode() {
        return contact.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contact, flags);
    }

    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}

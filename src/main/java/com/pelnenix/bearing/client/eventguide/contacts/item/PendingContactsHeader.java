/*
 * Holds the pending-count text of the header row and parcels it as a single string.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The row above a contact list that shows how many contact requests wait for an answer.
 */
public class PendingContactsHeader implements IContactItem {

    /**
     * Kept as display text, not as a number; without an equals override, two headers are equal
     * only when they are the same object.
     */
    private final String countText;

    /**
     * @param countText the number of pending contacts, as shown
     */
    public PendingContactsHeader(String countText) {
        this.countText = countText;
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    protected PendingContactsHeader(Parcel in) {
        countText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countText);
    }

    public static final Parcelable.Creator<PendingContactsHeader> CREATOR = new Parcelable.Creator<PendingContactsHeader>() {
        public PendingContactsHeader createFromParcel(Parcel in) {
            return new PendingContactsHeader(in);
        }

        public PendingContactsHeader[] newArray(int size) {
            return new PendingContactsHeader[size];
        }
    };
}

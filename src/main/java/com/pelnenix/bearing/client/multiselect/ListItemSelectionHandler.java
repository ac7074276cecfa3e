/*
 * A multi-select handler for Parcelable list items that tells its callback about each toggle after
 * the selection has changed. CREATOR rebuilds it from a Parcel, so the selection state can be
 * saved and restored with the screen.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Selection of list items of any kind (e.g. notes to delete); the callback is told of each
 * toggle.
 */
public class ListItemSelectionHandler<E extends Parcelable> extends AListItemMultiSelectHandler<E> {

    /** Default Constructor **/
    public ListItemSelectionHandler() {
    }

    /**
     * Construct with data we've parceled out previously
     * @param in - Parcel containing all important states
     */
    public ListItemSelectionHandler(Parcel in) {
        super(in);
    }

    /**
     * Notifies after the set has changed, so the callback sees the new selection.
     */
    @Override
    public boolean toggleSelection(E item) {
        // The base class changes the set first; its result is passed through unchanged, and with
        // no callback the toggle happens silently.
        boolean result = super.toggleSelection(item);

        if (getCallback() != null) {
            getCallback().onToggleSelection(this);
        }

        return result;
    }

    ////////////////
    ////PARCELING
    ////////////////

    public static final Parcelable.Creator<ListItemSelectionHandler<?>> CREATOR
            = new Parcelable.Creator<ListItemSelectionHandler<?>>() {
        public ListItemSelectionHandler<?> createFromParcel(Parcel in) {
            // The element type is not kept in the parcel, so a restored handler is typed over
            // Parcelable.
            return new ListItemSelectionHandler<Parcelable>(in);
        }

        public ListItemSelectionHandler<?>[] newArray(int size) {
            return new ListItemSelectionHandler<?>[size];
        }
    };
}

/*
 * Tracks which contact items the user has picked for export. Each toggle notifies the weakly held
 * callback, and confirming hands the handler to the callback so the UI can act on the picked
 * items. The CREATOR rebuilds it from a Parcel so the selection survives a configuration change.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

/**
 * Holds information about the contact items selected by the user for export
 *
 */
public class ContactExportListItemSelectionHandler extends AListItemMultiSelectHandler<IContactItem>{

	/** Default Constructor **/
    public ContactExportListItemSelectionHandler(){}

    /**
     * Construct with data we've parceled out previously
     * @param in - Parcel containing all important states
     */
    public ContactExportListItemSelectionHandler(Parcel in) {
        super(in);
    }

    @Override
    public boolean toggleSelection(IContactItem item) {

        boolean result = super.toggleSelection(item);

        if(getCallback() != null){
            // The callback sits behind a WeakReference, so getCallback can return null once the
            // listener is gone; the check skips notification in that case.
            getCallback().onToggleSelection(this);
        }

        return result;
    }
    
    public void confirmListSelection(){
    	// Confirming with nothing selected, or with no live callback, does nothing.
    	if(!super.isEmpty() && getCallback() != null){
    		getCallback().onConfirmAction(this);
    	}
    }

    ////////////////
    ////PARCELING
    ////////////////

    public static final Parcelable.Creator<ContactExportListItemSelectionHandler> CREATOR
            = new Parcelable.Creator<ContactExportListItemSelectionHandler>() {
        public ContactExportListItemSelectionHandler createFromParcel(Parcel in) {
            return new ContactExportListItemSelectionHandler(in);
        }

        public ContactExportListItemSelectionHandler[] newArray(int size) {
            return new ContactExportListItemSelectionHandler[size];
        }
    };

}

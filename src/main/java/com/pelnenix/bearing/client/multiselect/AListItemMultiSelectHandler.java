package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Encapsulates methods common to list item selection handling across multiple UI requests / sessions.
 * Being Parcelable allows us to store the information through a rotation, or other configuration change.
 *
 */
public abstract class AListItemMultiSelectHandler<E extends Parcelable> implements Parcelable{

    private static final String TAG = AListItemMultiSelectHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST_ITEM_DELETION;

    /**
     * Held weakly so the handler, which survives configuration changes through parceling, does not
     * keep a UI callback alive; the callback is not parceled and must be set again after
     * restoring.
     */
    private WeakReference<ListSelectionCallback> callback;
    /**
     * A set, so adding an item twice keeps one entry; selection relies on E's equals and hashCode.
     */
    private final HashSet<E> selectedItems = new HashSet<E>();

    /** Default Constructor **/
    public AListItemMultiSelectHandler(){}

    /**
     * Construct with data we've parceled out previously
     * @param in - Parcel containing all important states
     */
    public AListItemMultiSelectHandler(Parcel in){
        // Adds the parceled items to the already empty set, so a restored handler starts with
        // exactly the saved selection.
        this.readFromParcel(in);
    }

    public Collection<E> getSelectedItems(){
        // Returns the live set, not a copy; changes by the caller alter the selection.
        return selectedItems;
    }

    public void setCallback(ListSelectionCallback callback){
        this.callback = new WeakReference<ListSelectionCallback>(callback);
    }

    public ListSelectionCallback getCallback(){
        // Null both when no callback was ever set and when the weakly held one has been collected.
        return (callback != null) ? (callback.get()) : null;
    }

	/**
	 * A null item is never reported as selected.
	 */
	public boolean containsItem(E item){
		boolean result = false;
        if(item !=null){
        	 if(DEBUG)
        	 {
        		  CCLogger.log(TAG, "containsItem", String.format("is in delete queue = %s, item = %s", selectedItems.contains(item), item));
        	 }
        	 result = selectedItems.contains(item);
        }
        return result;
    }

    /**
     * Null items are ignored, so the set never holds null.
     */
    public void add(E item){
    	if(item !=null)
    	{
    		selectedItems.add(item);
    	}
    }

    public void remove(E item){
    	if(item !=null)
    	{
    		selectedItems.remove(item);
    	}
    }

    public void clear(){
        selectedItems.clear();
    }

    public int size(){
        return selectedItems.size();
    }

    public boolean isEmpty()
    {
    	return selectedItems.size() == 0;
    }

    /** Updates the delete queue with this item.
      * Call this when handling the checkbox click event, etc.
      * @return - true, if the item has been selected (checked), false, if it has been
      * deselected (unchecked).
      **/
    public boolean toggleSelection(E item){
        boolean result;

        if(containsItem(item)){
            remove(item);
            result = false;
        }else{
            add(item);
            result = true;
        }

        return result;
    }

    ////////////////
    ////PARCELING
    ////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        /*
         * - Clearly this isn't a proper implementation of Parcel
         *   (we should define an Item parcel-able which could store ids)
         */
        List<E> list = new ArrayList<E>(selectedItems);
        // Items are written in set iteration order; the order is not meaningful and is lost again
        // on read.
        dest.writeList(list);
    }

    @SuppressWarnings("unchecked")
	void readFromParcel(Parcel in) {
        /*
         * - Clearly this isn't a proper implementation of Parcel
         *   (we should define an Item parcel-able which could store ids)
         * - See note in writeToParcel.
         */
        List<E> list = new ArrayList<E>();
        // Elements are loaded with this class's class loader, so E must be a type that loader can
        // reach.
        in.readList(list, AListItemMultiSelectHandler.class.getClassLoader());
        selectedItems.addAll(list);
    }
    
    /**
     * Callback for when the UI performs an action on the handler
     *
     */
    public interface ListSelectionCallback {
    	
    	/**
    	 * To notify the UI that the list has changes and the UI should respond accordingly
    	 * @param handler - reference to the handler that contains the list of selected items
    	 */
    	public void onToggleSelection(AListItemMultiSelectHandler<?> handler);
    	
    	
    	/**
    	 * To tell the UI that it should perform whatever action it needs to with the items in the list
    	 * @param handler - reference to the handler that contains the list of selected items
    	 */
    	public void onConfirmAction(AListItemMultiSelectHandler<?> handler);

    }
}

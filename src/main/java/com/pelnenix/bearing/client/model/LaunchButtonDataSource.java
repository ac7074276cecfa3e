/*
 * Supplies the launch items the user may see and inflates one button view per item. The list loads
 * lazily through LaunchItem.getAllViewableItems, which applies group restrictions, and stays
 * cached until clear() drops it. The bitmap handler is held weakly, so this object does not keep
 * it alive, and buttons get no handler once it has been collected.
 */
package com.pelnenix.bearing.client.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.StyledLaunchButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LaunchButtonDataSource {

	private static final String TAG = LaunchButtonDataSource.class.getSimpleName();
	/**
	 * Null when the no-argument constructor is used.
	 */
	WeakReference<ILoadableHandler> bitmapHandler;
	List<?> launchItems;
	
	public LaunchButtonDataSource() {
		
	}
	
	public LaunchButtonDataSource(ILoadableHandler handler) {
		setBitmapHandler(handler);
	}
	
	private void setBitmapHandler(ILoadableHandler handler) {
		this.bitmapHandler = new WeakReference<ILoadableHandler>(handler);
	}
	
	private ILoadableHandler getBitmapHandler() {
		// Null when no handler was given or the handler has been garbage collected.
		return (bitmapHandler == null) ? null : bitmapHandler.get();
	}
	
	public void clear() {
		if(DebugConstants.DEBUG) CCLogger.log(TAG ,"clear: ");
		// The next getLaunchItems call reloads from the database.
		this.launchItems = null;
	}
	
	/**
	 * Synchronized so that concurrent callers trigger at most one load while the cache is empty.
	 */
	public synchronized List<?> getLaunchItems(){
		try {
			if(launchItems==null){
				launchItems = LaunchItem.getAllViewableItems();
			}
		} catch (NullPointerException npe) {
			CCLogger.warn(TAG, "Launch items have been cleared and are likely being updated during sync. To prevent an error further up the calling stack, returning an empty list.");
			return new ArrayList<LaunchItem>();
		}
		return launchItems;
	}
	

	public View inflateItem(LaunchItem theLaunchItem, ViewGroup parent){
		
		View buttonLayout = null;
		if (theLaunchItem != null && parent != null) {
			// Passing attachToRoot false leaves the caller to add the view to the parent.
			buttonLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_launch_button, parent, false);
			StyledLaunchButton launchButton = (StyledLaunchButton) buttonLayout.findViewById(R.id.cc_event_guide_launch_button);
			
			// Make sure the calling context is an onClickListener.
			if (parent.getContext() instanceof View.OnClickListener) {
				launchButton.setOnClickListener((View.OnClickListener) parent.getContext());
			} else {
				// The log names the context's class, or null when there is no context.
				CCLogger.warn(TAG, "inflateItem", "parent context not onClickListener.  LaunchButton will not be clickable. parent=" + ((parent.getContext() != null) ? parent.getContext().getClass().toString() : null));
			}
			// The button gets a handler only while the weakly held one is still alive.
			if(getBitmapHandler() != null){
				launchButton.setBitmapHandler(getBitmapHandler());
			}

			launchButton.setLaunchItem(theLaunchItem);
		}
		
		// Null when the item or the parent is null.
		return buttonLayout;
	}
}

/*
 * Holds the latest sync state and the list of synced tables for observers, and marks itself
 * changed on every set so the next notifyObservers call reaches them. A nonzero state clears the
 * table list.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SyncObservable extends Observable {

	private static final String TAG = SyncObservable.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

	protected int _state			    = 0;
	protected ArrayList<String> _syncedTables = new ArrayList<>();

	public void setSyncedTables(ArrayList<String> syncedTables) {
		// The list is stored by reference, and the object is marked changed even when the same
		// list is passed in again.
		if( _syncedTables != syncedTables )
			_syncedTables = syncedTables;
		setChanged();
	}
	
	public ArrayList<String> getTables(){
		return _syncedTables;
	}
	
	public void setSyncState(int state) {
		_state = state;
		// After a nonzero state, getTables returns null until a new list is set.
		if( _state != 0 )
			_syncedTables = null;
		setChanged();
	}
	
	public int getSyncState(){
		return _state;
	}
	
	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
		if( DEBUG ) CCLogger.log(TAG, "addObserver", String.format("(observer count = %s) observer = %s", countObservers(), observer));
	}
	
	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		if( DEBUG ) CCLogger.log(TAG, "deleteObserver", String.format("(observer count = %s) observer = %s", countObservers(), observer));
	}
	
	@Override
	public void notifyObservers() {
		// Observers are called only if a setter ran since the last notification.
		super.notifyObservers();
		
		//Once the observers have been told that the sync is done, go back to the not-syncing state
		if( 5 == _state ) 
			_state = 0;
	}
}

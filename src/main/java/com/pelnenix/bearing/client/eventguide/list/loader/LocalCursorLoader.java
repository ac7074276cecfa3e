package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

/**
 * {@link android.support.v4.content.AsyncTaskLoader} that loads a
 * {@link Cursor} from the event database through
 * {@link StorageManager#getDatabaseQueryHelper()}.
 * 
 * <p>
 * This loader does not use any models; it simply loads the data
 * as a plain cursor, closing the old cursor upon new loads.
 * 
 * @see BaseModelLoader
 */
public class LocalCursorLoader extends AsyncTaskLoader<Cursor> {
	
	/**
	 * Created per instance and registered on each loaded cursor so that changes force a reload.
	 */
	final Loader.ForceLoadContentObserver observer;
	private Cursor cursor;
	
	private String table;
	private String groupBy;
	private String orderBy;
	private String limit;
	private String[] columns;
	private String[] selectionArgs;
	private String[] searchQuery;
	private String where;
	private String sqlQuery;
	
	private boolean isRawQuery;
	
	private static final String TAG = LocalCursorLoader.class.getSimpleName();
	
    /* Runs on a worker thread */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor;
        if(this.isRawQuery) {
        	cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(this.sqlQuery, this.searchQuery);
        }
        else {
        	cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForQuery(this.table, this.columns, this.where, this.selectionArgs, this.groupBy, this.orderBy, this.limit, DBContext.DBContextType.EVENT);
        }
        
        if (cursor != null) {
        	// Ensure the cursor window is filled
        	cursor.getCount();
            registerContentObserver(cursor, observer);
        }
        return cursor;
    }

    public LocalCursorLoader(Context context, String sqlQuery, String[] searchQuery) {
    	super(context);
    	this.observer = new ForceLoadContentObserver();
    	this.isRawQuery = true;
    	this.sqlQuery = sqlQuery;
    	this.searchQuery = searchQuery;
    }

    /**
     * Delivers the cached cursor if there is one and starts a load
     * when the content changed or nothing has been loaded yet.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // Hands the cached cursor out right away, then reloads if the content changed.
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    public void deliverResult(Cursor cursor) {
        // A result arriving after reset is closed at once and never cached.
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so clients never hold a
        // closed cursor; if the same cursor is redelivered, it is kept.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

 
    /**
     * Unregisters the observer before closing; failures are logged and the cursor is still closed.
     */
    private void closeCursor(Cursor oldCursor) {

    	if ((oldCursor != null) && !oldCursor.isClosed()) {

    		try {
    			oldCursor.unregisterContentObserver(observer);
    		} catch (IllegalStateException e) {
    			CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is not yet registered.");
    		} catch (IllegalArgumentException e) {
    			CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is null.");
    		}
    		oldCursor.close();
    	}
    	
    }
    
    @Override
    public void onCanceled(Cursor cursor) {
    	closeCursor(cursor);
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onReset() {
        // The cached cursor is closed and released after stopping, so a later start runs a fresh
        // query.
        super.onReset();
        
        // Ensure the loader is stopped
        onStopLoading();

    	closeCursor(cursor);
    	cursor = null;  	
    }
    
    void registerContentObserver(Cursor cursor, ContentObserver observer) {

    	// Failures are logged only; the cursor is still returned without an observer.
    	try {
    		cursor.registerContentObserver(observer);
    	} catch (IllegalStateException e) {
    		CCLogger.warn(TAG, "registerContentObserver",
    		      "Unable to register content observer - the content observer is not yet registered.");
    	} catch (IllegalArgumentException e) {
    		CCLogger.warn(TAG, "registerContentObserver",
    		      "Unable to register content observer - the content observer is null.");
    	}
	}

}

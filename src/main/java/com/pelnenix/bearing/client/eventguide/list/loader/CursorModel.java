package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model that contains cursor-backed data for our list, with a
 * {@link PositionTracker} mapping list positions to data and headers.
 */
public abstract class CursorModel<T> extends Model<T> {

	private static final String TAG = CursorModel.class.getSimpleName();
	protected PositionTracker tracker;
	protected List<String> sectionHeaders;

	public PositionTracker getPositionTracker() {
		// Created lazily; the count getters below do not create it and report 0 while it is null.
		if (tracker == null) { tracker = new PositionTracker(); }
		return tracker;
	}

    public int getRecordCount() {
    	return tracker == null ? 0 : tracker.getDataCount();
    }

    public int getSectionHeaderCount() {
    	return tracker == null ? 0 : tracker.getHeaderCount();
    }

    protected List<String> getSectionHeaders() {
        if (sectionHeaders == null) {
            sectionHeaders = new ArrayList<String>();
        }
        return sectionHeaders;
    }

    /**
     * Counts every tracked row, headers and placeholders included, not just records.
     */
    @Override
    public boolean isEmpty() { return getCount() == 0; }

    @Override
    public int getCount() { return tracker == null ? 0 : tracker.size(); }

    @Override
    public boolean hasMore() { return false; }

    /**
     * Default always throws; BaseModelLoader depends on subclasses overriding this for reloads
     * after content changes.
     */
    public Object cleanDuplicate() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("not implemented");
    }

	/**
	 * Fills the position tracker from the given cursor.
	 * 
	 * @param c - object containing data
	 */
	protected abstract void initPositionTracker(Cursor c);
	
	/**
	 * Public method for the framework to obtain the {@link Cursor} represented
	 * by this model.
	 * @return the cursor
	 */
	public abstract Cursor getMergeCursor();

	public abstract boolean isClosed();

	public abstract boolean hasCursor();

	public abstract void closeCursor();
	
	public abstract Uri getContentUri();

}

/*
 * Presents the rows of a list-template query, run through a JavaScript query cursor with bind
 * variables, as a paged and sectioned list. Each page's cursor is appended to one merge cursor. A
 * position tracker maps every list position to either a section header or a row index in that
 * merge cursor. getItem builds JSON objects for rows on demand and keeps them in a position-keyed
 * cache. For paging, broadcastPageLoad announces the detail URI so the loader asks getNextPage for
 * a clone 25 records further on. hasMore compares loaded records with a total that is counted on
 * first load.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaScriptListQueryCursorModel extends CursorModel<JSONArray> implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {

	private static final boolean DEBUG = DebugConstants.DEBUG_LIST;
	private static final boolean DEBUG_PERFORMANCE = DebugConstants.DEBUG_PERFORMANCE;
	private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();
	
	private ListTemplate listTemplate;
	private Map<String, Object> bindVariables;
	private String listTitle;
    /**
     * Accumulates every page's cursor; the tracker's data entries are row indexes into it.
     */
    private MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
	
	private JavaScriptListQueryCursor jsQueryCursor;
	
	/**
	 * Holds the query offset and the total record count; loadWithMore treats a negative total as
	 * not yet counted.
	 */
	private MLLDefinition definition = new MLLDefinition();
	
	/**
	 * Cache of JSON objects built by getItem, keyed by list position and created with 20 as its
	 * argument.
	 */
	private IndexedQueue activeCache = new IndexedQueue(20);

	public JavaScriptListQueryCursorModel(ListTemplate listTemplate, Map<String, Object> bindVariables) {
		
		this.listTemplate = listTemplate;
		this.bindVariables = bindVariables;
        
        JavaScriptListQueryCursor referenceCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
        
        if (referenceCursor != null) {
            // The title comes from the list parameters under "title". It stays null when the
            // cursor or its parameters are missing, and then equals is false for this model.
            listTitle = referenceCursor.getListParams() != null ? (String)referenceCursor.getListParams().get("title") : null;
        }
        
        setJsQueryCursor(referenceCursor);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		listTitle = in.readString();
		listTemplate = in.readParcelable(ListTemplate.class.getClassLoader());
    	Bundle bindVariablesBundle = in.readBundle();
    	
    	// Bind variables come back as a fresh map read with getString, so a value stored as
    	// anything but a String comes back null.
    	bindVariables = new HashMap<String, Object>();
    	
    	if (bindVariablesBundle != null) {
    		for (String key : bindVariablesBundle.keySet()) {
    			bindVariables.put(key, bindVariablesBundle.getString(key));
    		}
    		
    		// The query cursor is recreated only when a bundle was present.
    		jsQueryCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
    	}
	}

	private Map<String, Object> getBindVariables() {
        // Created on demand so bindVariablesMatch can compare maps even when none were given.
        if (bindVariables == null) {
            bindVariables = new HashMap<String, Object>();
        }
		return bindVariables;
	}
	
	public JavaScriptListQueryCursor getJavaScriptQueryCursor() {
		return jsQueryCursor;
	}
	
	public void setJsQueryCursor(JavaScriptListQueryCursor jsQueryCursor) {
		this.jsQueryCursor = jsQueryCursor;
	}

	public String getListTitle() {
		return listTitle;
	}

    public String getTableName() {
        return this.getJavaScriptQueryCursor() == null ? null : this.getJavaScriptQueryCursor().getTableName();
    }
	
	public ListTemplate getListTemplate() {
		return listTemplate;
	}
	
	@Override
	public void broadcastPageLoad() {
        // Setting loading before sending makes repeat calls do nothing until the state changes.
        if (!getState().equals(Model.ModelState.loading)) {
            setState(Model.ModelState.loading);
            // This action, with the detail URI as data, is what PagedListLoader's receiver filters
            // and matches on.
            final Intent intent = new Intent("com.pelnenix.listPageFired");
            intent.setData(getDetailListUri());
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            mgr.sendBroadcast(intent);
        }
	}

	@Override
    public void broadcastPageEnd() {
        // No end-of-list broadcast goes out while a page is loading.
        if (!getState().equals(Model.ModelState.loading)) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            mgr.sendBroadcast(new Intent("com.pelnenix.listFullyLoaded"));
        }
	}
	
	@Override
	public Uri getDetailListUri() {
		final Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists");
		final Uri uri;
        // The template oid is appended only to a non-empty URI. The result must equal the URI the
        // loader compares in matchesIntent.
        if (TextUtils.isEmpty(builder.toString())) {
            uri = builder.build();
        } else {
            builder.appendPath(listTemplate.getOid());
		    uri = builder.build();
        }
		return uri;	
	}
	
	@Override
	public PagedListLoader.PagedModel getNextPage() {
		// There is no next page once hasMore is false.
		if (!hasMore()) {
			return null;
		}

        PagedListLoader.PagedModel model = null;
    	try {
            // If cloning throws, the error is logged and null is returned, just as when there is
            // no next page.
            model = (PagedListLoader.PagedModel)clone();
    	} catch (CloneNotSupportedException cnse) {
    		CCLogger.error(TAG, "getNextPage: ", "this should never be reached for this class", cnse);
    	}
        return model;	
    }

	@Override
	public Uri getContentUri() {
		return EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists")
		.build();
	}

	@Override
	public boolean hasCursor() {
		// Counts rows across all pages, so a query that returned nothing reports no cursor.
		return mergeCursor.getCount() > 0;
	}

    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }

	@Override
	public void closeCursor() {
		if (DEBUG) {
			CCLogger.log(TAG, String.format("closeCursor: ListLevel=%s state=%s", getListTemplate().getListLevel(), getState()));
		}
		mergeCursor.close();
        // Headers and tracker are cleared with the cursor so no position points into a closed
        // cursor. needsReload then makes hasMore report true.
        sectionHeaders.clear();
		tracker.clear();
		setState(Model.ModelState.needsReload);
	}

    @Override
    public boolean isClosed() {
        return mergeCursor != null && mergeCursor.isClosed();
    }

    @Override
    public boolean equals(Object o) {
        boolean somethingIsEqual = false;
        if (o instanceof JavaScriptListQueryCursorModel) {
            JavaScriptListQueryCursorModel that = (JavaScriptListQueryCursorModel)o;
            // All three must match. A null template or title on this side makes the models
            // unequal, even to themselves.
            somethingIsEqual = (this.listTemplate != null && this.listTemplate.equals(that.getListTemplate())) &&
                               (this.listTitle != null && this.listTitle.equals(that.getListTitle())) &&
                               (bindVariablesMatch(that));
        }
        return somethingIsEqual;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
    	final JavaScriptListQueryCursorModel model = (JavaScriptListQueryCursorModel)super.clone();
        // Example: a model at offset 0 yields a clone at offset 25, and that clone's next page is
        // at 50.
        model.definition.setOffset(this.definition.getOffset() + 25);
        return model;
    }

    private boolean bindVariablesMatch(JavaScriptListQueryCursorModel that) {
        return that.getBindVariables().equals(this.getBindVariables());
    }

	@Override
	public int getCount() {
		// Counts tracker entries, headers included, not only rows.
		return tracker == null ? 0 : tracker.size();
	}

	@Override
	public Object getItem(int pos) {
        Object item = null;
		// A position past the tracker, a closed merge cursor, or a header index beyond the header
		// list yields null.
		if (tracker != null && tracker.size() > pos) {
            // For a data entry this is the merge-cursor row; for a header entry it is the index
            // into the section headers.
            int index = tracker.get(pos);
            if (tracker.isData(pos) && !getMergeCursor().isClosed()) {
                // process cache
                item = activeCache.get(pos);
                // On a cache miss the JSON object is built from the merge-cursor row and stored
                // under this position.
                if (item == null) {
                	JSONObject object = jsQueryCursor.listItemResult(getMergeCursor(), index);
                    item = object;
                    activeCache.add(pos, object);
                }
            } else if (tracker.isHeader(pos) && !getMergeCursor().isClosed() && getSectionHeaderCount() > index) {
                item = getSectionHeaders().get(index);
            }
		}
		return item;
	}

	@Override
	public void loadWithMore(boolean more) {
		// lazy load this
		if (definition.getTotalRecordsCount() < 0) {
			// Asset detection and the total count run once, before the first page is queried.
			jsQueryCursor.generateHasAssets();
			definition.setTotalRecordCount(jsQueryCursor.totalResultsCount());
		}

		// get our next page of data
		final Cursor cursor = loadResults();
        // add returns false when the cursor is already present, and that case is only logged.
        if (!mergeCursor.add(cursor)) {
            if (DEBUG) {
                CCLogger.log(TAG, "loadWithMore: cursor already exists.");
            }
        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "loadWithMore: added cursor");
            }
        }

		// add to position tracker
		initPositionTracker(cursor);

		// The state becomes loaded even when the query failed and returned a null cursor.
		setState(Model.ModelState.loaded);
	}
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean hasMore() {
        boolean hasMore = false;

        final Model.ModelState state = getState();
        // error means no more. needsReload and loading set true and fall through to the count
        // check, which can only set true again. Any other state has more only while loaded records
        // are fewer than the total: 50 of 60 gives true, 60 of 60 false.
        switch (state) {
        case error:
            break;
        case needsReload:
        case loading:
            hasMore = true;
        default:
            final int recordCount = getRecordCount();
            if (recordCount < definition.totalRecordsCount) {
                hasMore = true;
            }
        }

        return hasMore;
	}
	
	@Override
	public String getHeaderStringForPosition(int position) {
		Object header = getItem(position);
		// Only header positions hold Strings; data positions hold JSONObjects and give null.
		return (header != null && header instanceof String) ? (String)header : null;
	}

    @Override
    protected String stateToString() {
        final String listLevel = listTemplate != null ? listTemplate.getListLevel() : "null";
        return super.stateToString() + String.format(", ListLevel=%s", listLevel);
    }

    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        // Unlike the paging clone, the duplicate gets a new merge cursor, definition, header list
        // and cache, no tracker, and needsReload. It starts with no rows and must be loaded again.
        final JavaScriptListQueryCursorModel clone = (JavaScriptListQueryCursorModel)super.clone();
        clone.mergeCursor = new MutableMergeCursor(null);
        clone.setState(Model.ModelState.needsReload);
        clone.definition = new MLLDefinition();
        clone.tracker = null;
        clone.sectionHeaders = new ArrayList<String>();
        clone.activeCache = new IndexedQueue(20);
        return clone;
    }

    /**
	 * Load the next page of results from storage
	 */
	private Cursor loadResults() {
		// Returns null when there is no query cursor or the query throws. Database errors are only
		// logged; JavaScript and other errors are also reported through ErrorTracker.
		Cursor cursor = null;
		try {
			// Perform the query to get the proper cursor slice
            if (getJavaScriptQueryCursor() != null) {
                cursor = getJavaScriptQueryCursor().queryResults(definition);
            }
		} catch (DatabaseException e) {
			CCLogger.error(TAG, "loadResults", String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s", listTemplate, bindVariables, e.getLocalizedMessage()), e);
		} catch (JavascriptUndefinedException e) {
			String errorMessage = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s", listTemplate, bindVariables, e.getLocalizedMessage());
			CCLogger.error(TAG, "loadResults", errorMessage, e);
			ErrorTracker.logSilentException(JavaScriptListQueryCursorModel.class, new Exception(errorMessage, e));
		} catch (Exception e) {
			String errorMessage = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s", listTemplate, bindVariables, e.getLocalizedMessage());
			CCLogger.error(TAG, "loadResults", errorMessage, e);
			ErrorTracker.logSilentException(JavaScriptListQueryCursorModel.class, new Exception(errorMessage, e));
		}

		return cursor;
	}

    private String sanitizeHeader(final String header) {
        final String newHeader;
        // Only single-character headers are upper-cased, in the default locale: "a" becomes "A",
        // while "ab" is unchanged.
        if (header.length() == 1) {
            newHeader = header.toUpperCase(Locale.getDefault());
        } else {
            newHeader = header;
        }
        return newHeader;
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {
        // A null cursor, as from a failed query, adds nothing.
        if (cursor != null) {
            if (tracker == null) {
                tracker = new PositionTracker();
            }
            final List<String> sectionHeaders = getSectionHeaders();
            final int resultCt = cursor.getCount();
            // Data indexes continue from the rows already tracked, so they address this page's
            // rows within the merge cursor. After a first page of 25 rows, this page's row 0 is
            // tracked as 25.
            final int dataStart = tracker.getDataCount();
            if (DEBUG) {
                CCLogger.log(TAG, "initPositionTracker: " + "k=" + dataStart + " listLevel=" + getListTemplate().getListLevel());
            }
            if (DEBUG) {
                CCLogger.log(TAG, "initPositionTracker: columns=" + Arrays.toString(cursor.getColumnNames()));
            }
            for (int i = 0; i < resultCt; ++i) {
                final JSONObject item = jsQueryCursor.listItemResult(cursor, i);
                final String sectionHeader = getSectionHeader(item);
                // A header is added only when the title differs, ignoring case, from the last
                // header. The header list persists across pages, so a section continuing onto the
                // next page gets no second header. Example: titles a, a, b give header 0, rows 0
                // and 1, header 1, row 2.
                if (sectionHeaders.isEmpty() || !sectionHeaders.get(sectionHeaders.size() - 1).equalsIgnoreCase(sectionHeader)) {
                    // The header entry records the index the new title is about to take in
                    // sectionHeaders.
                    tracker.addHeader(sectionHeaders.size());
                    sectionHeaders.add(sectionHeader);
                    if (DEBUG) {
                        CCLogger.log(TAG, "initPositionTracker: added header at position " + sectionHeaders.size());
                    }
                }
                tracker.addData(dataStart + i);
            }
        }
    }

    private String getSectionHeader(JSONObject item) {
        // A missing item or sectionTitle gives an empty header, which is compared and added like
        // any other title.
        return sanitizeHeader(item != null ? item.optString("sectionTitle", "") : "");
    }

    public boolean hasAssets() {
        // Without a query cursor there are no assets.
        JavaScriptListQueryCursor jsCursor = this.getJavaScriptQueryCursor();
        
        if (jsCursor == null)
        {
            return false;
        }
        
        return jsCursor.hasAssets();
    }
}

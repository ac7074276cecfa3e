/*
 * Exposes the rows of one named custom list, read from the local database through a cursor, as
 * JSON objects for a list adapter. The name comes from the bundle's "listName" key or setListName;
 * loadWithMore runs the query and marks the model loaded, closeCursor releases the cursor and
 * marks it for reload, and getItem re-runs the query itself when the cursor is closed.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomListModel extends CursorModel<JSONArray> implements Cloneable
{
    private static final String TAG     = CustomListModel.class.getSimpleName();
    private static final boolean DEBUG  = DebugConstants.DEBUG_LIST;
    
    /**
     * Null until buildData runs with a non-empty list name, and set back to null by closeCursor.
     */
    private Cursor cursor;
    protected String listName;
    
    public CustomListModel(Bundle bundle)
    {
        initialize(bundle);
    }
    
    public void setListName(String name)
    {
        listName = name;
    }

    public boolean hasMore()
    {
        // True while a reload is pending or a load is running, until loadWithMore sets the loaded
        // state.
        return (getState() == Model.ModelState.needsReload || getState() == Model.ModelState.loading);
    }
    
    public boolean equals(Object comparable)
    {
        if(!(comparable instanceof CustomListModel))
            return false;

        String listName = ((CustomListModel)comparable).getListName();
        return (this.listName != null && this.listName.equals(listName)); 
            
    }

    public int getCount()
    {
        // Unlike getItem this never runs the query, so it reports zero until a cursor is open.
        return (cursor != null && !isClosed()) ? cursor.getCount() : 0;
    }

    public Object getItem(int position)
    {
        if(isClosed())
            buildData();
        
        JSONObject item = null;

        // A position outside the cursor's rows makes moveToPosition fail, and null is returned.
        if(hasCursor() && cursor.moveToPosition(position))
        {
	        ContentValues ccItem = new ContentValues();
	        DatabaseUtils.cursorRowToContentValues(cursor, ccItem);
            if (DEBUG) CCLogger.log(TAG, "getItem: ", ccItem.toString());
	        
            item = JSONHelper.contentValueToJSONObject(ccItem);
        }
        
        return item;
    }

	public void loadWithMore(boolean more) 
	{
		buildData();
		// The state becomes loaded even when an empty list name meant no query ran.
		setState(Model.ModelState.loaded);
	}

	public boolean isEmpty() 
	{
	   return getCount() == 0;
	}

	protected void initialize(Bundle bundle)
	{
		if(bundle!=null)
		{
		    setListName(bundle.getString("listName"));
		}
	}

    private void buildData()
    {
        if (DEBUG) CCLogger.log(TAG, "buildData: ");

        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // With a null or empty name no query runs and any current cursor is kept.
        if (!TextUtils.isEmpty(listName))
        {
        	// The key is aliased as _id because Android cursor adapters require that column; the
        	// name is bound as a parameter.
        	cursor = helper.cursorForRawQuery("SELECT pk AS _id, * FROM custom_list_items WHERE list_name = ? ORDER BY sort_index", new String[] { listName });
        }
    }
    
    protected void initPositionTracker(Cursor cursor)
    {
    }

    public boolean hasCursor()
    {
        return cursor != null;
    }

    @Override
    public void closeCursor()
    {
        if(hasCursor())
        {
            cursor.close();
            cursor = null;
        }
        // The state is reset even when no cursor was open, so hasMore turns true afterwards.
        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed()
    {
        return (cursor == null || cursor.isClosed());
    }
    
    public Cursor getMergeCursor()
    {
        return cursor;
    }


    @Override
	public Uri getContentUri() 
	{
   	   Event event = Event.getSelectedEvent();
   	   Uri.Builder builder = EventContentProvider.buildListUri(event, "custom-lists");
	   return builder.build();
	}

	public String getListName() 
	{
		return listName;
	}
	
	@Override
	public Object cleanDuplicate() throws CloneNotSupportedException
	{
	    // The clone is shallow, so the cursor is dropped to keep the two models from sharing one,
	    // and needsReload makes the copy query again.
	    CustomListModel model = (CustomListModel) super.clone();
	    
	    model.cursor = null;
	    model.setState(Model.ModelState.needsReload);
	    
	    return model;
	}

}

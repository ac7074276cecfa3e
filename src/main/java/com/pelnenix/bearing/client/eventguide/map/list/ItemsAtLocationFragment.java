/*
 * Shows what sits at one or more map locations. Arguments are read in onCreate, and the adapter is
 * created in setupDataSource. onViewCreated then starts or restarts a loader, whose model is built
 * by generateModel from the stored oids. Loader results are pushed into the adapter. A row click
 * turns that cursor row into an nx URL and starts the matching activity.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Fragment used to show a list of items related to a given location. For example, the list of activities/sessions
 * taking place at a given location
 * <p/>
 * Arguments: "location_oid" or "location_oids" - which specify the locations the items should be scoped to,
 * and "map_oid".
 */
public class ItemsAtLocationFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    /**
     * A fixed id lets onViewCreated find the existing loader again when the view is recreated.
     */
    private static final int ITEMS_AT_LOCATION_LOADER_ID = 102;

    private String[] locationOids;
    private ItemsAtLocationModel model;
    private ItemsAtLocationAdapter adapter;
    private String locationOid;
    private String mapOid;

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.items_at_location);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupParameters();
    }

    /**
     * location_oids may arrive as a string array or as one comma-separated string; "a,b" becomes
     * {"a", "b"}. With no arguments at all, the three fields stay null.
     */
    private void setupParameters() {
        if (getArguments() != null) {
            locationOid = getArguments().getString("location_oid");
            if (getArguments().containsKey("location_oids")) {
                locationOids = getArguments().getStringArray("location_oids");
                if (locationOids == null) {
                    locationOids= getArguments().getString("location_oids").split(",");
                }
            }
            mapOid = getArguments().getString("map_oid");
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedState) {
        super.onViewCreated(view, savedState);
        // Restarting an existing loader makes it build a fresh model from the current fields. The
        // first time, initLoader creates it.
        if (getLoaderManager().getLoader(ITEMS_AT_LOCATION_LOADER_ID) != null) {
            getLoaderManager().restartLoader(ITEMS_AT_LOCATION_LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(ITEMS_AT_LOCATION_LOADER_ID, null, this);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        // Only cursor items lead anywhere; a null or non-cursor item makes the click do nothing
        // beyond the superclass handling.
        final Object cursorObject = adapter.getItem(position);
        if (cursorObject instanceof Cursor) {
            final String urlForCursorPosition = urlForCursorPosition((Cursor) cursorObject);
            IntentBuilder intentBuilder = new IntentBuilder();
            startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), urlForCursorPosition));
        }
    }

    @Override
    protected void setupDataSource(final Bundle savedInstanceState) {
        adapter = new ItemsAtLocationAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void onLoadFinished(final Loader<CursorModel<?>> loader, final CursorModel<?> data) {
        // Swapping in the loaded model refreshes the rows. On reset, null is set so the adapter no
        // longer reads a cursor that is being released.
        adapter.setModel(data);
    }

    @Override
    public void onLoaderReset(final Loader<CursorModel<?>> loader) {
        adapter.setModel(null);
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(final int id, final Bundle args) {
        return new ModelLoader(getActivity(), generateModel());
    }

    @Override
    public void setupFastScroll() {

    }

    /**
     * A single location_oid takes precedence over location_oids. If both are null, the model
     * receives a null varargs array, which the queries turn into an empty IN list. The result is
     * also kept in the model field.
     */
    public ItemsAtLocationModel generateModel() {
        if(locationOid != null) {
            model = new ItemsAtLocationModel(mapOid, locationOid);
        } else {
            model = new ItemsAtLocationModel(mapOid, locationOids);
        }
        return model;
    }

    /**
     * Copies the row at the cursor's current position so that generateUrl can check which name
     * column is present.
     */
    private String urlForCursorPosition(final Cursor cursorObject) {
        final ContentValues itemMetadata = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursorObject, itemMetadata);
        return ItemsAtLocationAdapter.generateUrl(itemMetadata);
    }
}

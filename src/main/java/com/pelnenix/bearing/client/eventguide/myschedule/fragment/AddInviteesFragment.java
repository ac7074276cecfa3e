/*
 * Lets the user pick invitees from a searchable invitation list, with the chosen people shown as
 * tokens in an AddInviteesSearchView. Typing in the search view goes through
 * FilteredInvitationListAdapter and InvitationListFilter to search, which stores the query and
 * restarts the loader. onCreateLoader then builds an InvitationListModel from that query,
 * excluding people already invited or already tokenized, and onLoadFinished hands the result to
 * the list adapter. Tapping a row adds its JSON object as a token. The host activity must be a
 * MyScheduleAddController: it receives the tokens keyed by "oid" on save, or an empty map on
 * cancel. Selection stops once tokens plus existing invitations reach nine.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.InvitationListModel;
import com.pelnenix.bearing.client.eventguide.controller.AttendeeListAdapter;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to show the invitation list, to search through and select invitees.
 */
public class AddInviteesFragment extends ABaseListViewFragment
        implements LoaderManager.LoaderCallbacks<CursorModel<?>> {
    private static final String TAG = AddInviteesFragment.class.getSimpleName();
    /**
     * The id is registered with the activity's loader manager, not the fragment's, so the loader
     * can outlive this fragment's view.
     */
    private static final int LOADER_ID = 104;

    //===========================================================================
    // Data
    //===========================================================================
    private AddInviteesSearchView searchView;
    /**
     * InvitationListFilter sends this same string whenever the search text is empty.
     */
    private String query = "9999999999999999999"; //by default, return NO results.
    private BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Holds the toString of the loader this fragment last used; it is saved with the instance
     * state so a recreated view can tell whether the activity's current loader is still that one.
     */
    private String loaderString;

    //===========================================================================
    // Instance life cycle
    //===========================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }

    //===========================================================================
    // Activity life cycle
    //===========================================================================
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list adapter must exist before the loader can deliver results and before
        // getListAdapter is cast further down.
        setupDataSourceWithParameters();

        if (savedInstanceState != null) {
            // The query is restored before the loader starts, so onCreateLoader rebuilds the model
            // with the search the user had typed.
            query = savedInstanceState.getString("searchQuery");
            loaderString = savedInstanceState.getString("loaderString");
        }

        LoaderManager mgr = getActivity().getSupportLoaderManager();
        // The check reads as "no recorded loader, or a loader exists whose toString differs from
        // the recorded one", because && binds tighter than ||. Either case restarts the loader.
        // Otherwise initLoader reconnects to the existing loader and its data, or creates one if
        // none exists.
        if (TextUtils.isEmpty(loaderString) || mgr.getLoader(LOADER_ID) != null && !loaderString.equals(mgr.getLoader(LOADER_ID).toString())) {
            mgr.restartLoader(LOADER_ID, null, this);
        } else {
            mgr.initLoader(LOADER_ID, null, this);
        }

        // After initLoader or restartLoader a loader exists under LOADER_ID, so getLoader does not
        // return null here.
        loaderString = mgr.getLoader(LOADER_ID).toString();
        getListView().setSelector(android.R.color.transparent);

        searchView = (AddInviteesSearchView) view.findViewById(R.id.search_view);
        searchView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        searchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // allowMoreInvitees recounts the tokens on each key press, so deleting a token
                // reopens typing straight away.
                return !allowMoreInvitees() && keyEvent.getKeyCode() != KeyEvent.KEYCODE_DEL; // once the limit is reached, eat every key except delete
            }
        });

        // The casts assume the list adapter is the PagedListAdapter wrapping an
        // AttendeeListAdapter, as set up in setupDataSource; the search view thus reads the same
        // rows as the list.
        searchView.setAdapter(new FilteredInvitationListAdapter(this, (AttendeeListAdapter)
                ((PagedListAdapter) this.getListAdapter()).getWrappedAdapter())
        );
        searchView.setFocusableInTouchMode(true);
        searchView.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("searchQuery", query);
        outState.putString("loaderString", loaderString);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(com.pelnenix.bearing.R.string.schedule_add_invitees_title));
        ActivityCompat.invalidateOptionsMenu(this.getActivity());
    }

    //===========================================================================
    // Loader Manager Callbacks
    //===========================================================================
    @Override
    public Loader<CursorModel<?>> onCreateLoader(int loaderId, Bundle args) {
        InvitationListModel model = new InvitationListModel();

        // Setup for non-english sections
        model.replaceHeader("", getResources().getString(com.pelnenix.bearing.R.string.other));
        // Section headers that match this regex are shown as "#"; the line above turns the empty
        // header into the localized "other" label.
        model.replaceHeader("[^A-z].*", "#");
        model.setQuery(query);

        // Exclusions are read when the loader is created, so each restart from search picks up
        // tokens added since the last one.
        model.setExclusions(getExcludedOids());

        PagedListLoader loader = new PagedListLoader(getActivity(), model);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> cursorModelLoader, CursorModel<?> cursorModel) {
        // Results that arrive after the fragment has left its activity are dropped instead of
        // touching a detached list.
        if (this.isAdded()) {
            setModel(cursorModel);
        }
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> objectLoader) {
        // Clears the adapter's model so it stops using the cursor model of the loader being reset.
        setModel(null);
    }

    //===========================================================================
    // super method overwrites
    //===========================================================================
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (!isDetached()){
            // Once the limit is reached, taps on rows do nothing.
            if(allowMoreInvitees()){
                Object item = l.getItemAtPosition(position);
                if (item instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) item;
                    // Goes through the search view's own performCompletion(JSONObject), because
                    // its no-argument override is intentionally empty.
                    searchView.performCompletion(jsonObject);
                }
            }
        }
    }

    /**
     * Adapter for the search view whose filter forwards the typed text to the fragment's search.
     */
    static class FilteredInvitationListAdapter extends BaseAdapter implements Filterable {
        private AddInviteesFragment fragment;
        private AttendeeListAdapter adapter;

        public FilteredInvitationListAdapter(AddInviteesFragment fragment, AttendeeListAdapter adapter) {
            this.fragment = fragment;
            this.adapter = adapter;
        }

        /**
         * A new filter is built on each call; it only holds the fragment, so it is cheap.
         */
        @Override
        public Filter getFilter() {
            return new InvitationListFilter(fragment);
        }

        @Override
        public int getCount() {
            // The count and items are read from the list's adapter, so the search view sees the
            // same rows the list shows.
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return null;
        }
    }

    // ========================== OPTIONS MENU ==================================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_invitations, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        KeyboardHelper.dismissKeyboard(getActivity());

        boolean success;

        switch (item.getItemId()) {
            case R.id.action_save:
                // Keying by "oid" means two tokens for the same person collapse to a single entry.
                Map<String, JSONObject> invitations = new HashMap<String, JSONObject>();

                for (Object object : searchView.getObjects()) {
                    if (object instanceof JSONObject) {
                        try {
                            JSONObject json = (JSONObject) object;
                            invitations.put(json.getString("oid"), json);
                        } catch (JSONException e) {
                            // A token without an "oid" is logged and left out, and the remaining
                            // tokens are still saved.
                            CCLogger.error(TAG, "onOptionsItemSelected", "Unable to save invitee " + object, e);
                        }
                    }
                }

                ((MyScheduleAddController) getActivity()).onInvitationsAdded(invitations);
                success = true;
                break;
            case R.id.action_cancel:
                ((MyScheduleAddController) getActivity()).onInvitationsAdded(new HashMap<String, JSONObject>());
                success = true;
                break;
            default:
                // Menu items other than save and cancel are handled by the superclass.
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Merges the oids of existing invitations with those of the current tokens; a token lacking
     * "oid" is skipped silently.
     */
    private List<String> getExcludedOids() {
        List<String> oids = new ArrayList<String>();
        Map<String, JSONObject> invitations = ((MyScheduleAddController) getActivity()).getInvitations();
        for (String oid : invitations.keySet()) {
            oids.add(oid);
        }

        // The loader is first created in onViewCreated before searchView is assigned, so it can
        // still be null here.
        if (searchView != null) {
            for (Object object : searchView.getObjects()) {
                if (object instanceof JSONObject) {
                    try {
                        JSONObject json = (JSONObject) object;
                        oids.add(json.getString("oid"));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        return oids;
    }

    private boolean allowMoreInvitees() {
        int closeInvitationsSize = searchView.getObjects().size();
        // Counts the tokens plus the invitations already held by the activity, which must stay
        // under nine; for example 5 tokens and 3 invitations give 8 and allow more, while 6 and 3
        // give 9 and block.
        return closeInvitationsSize + ((MyScheduleAddController) getActivity()).getInvitations().size() < 9;

    }

    /**
     * This will update the adapters model, regardless of whether or not it's paged or sectioned
     * @param cursorModel - The model used by the fragment and adapter
     */
    private void setModel(CursorModel cursorModel) {
        ListAdapter adapter = getListAdapter();
        // Each adapter type takes the model through its own setter; any other adapter type is left
        // unchanged.
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(cursorModel);
        } else if (adapter instanceof SectionedListDataSourceAdapter) {
            ((SectionedListDataSourceAdapter) adapter).setSectionedModel((ISectionedModel) cursorModel);
        }
    }

    static class InvitationListFilter extends Filter {
        private AddInviteesFragment fragment;

        InvitationListFilter(AddInviteesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filtering runs on a background thread and returns empty results on purpose; the real
            // search happens in publishResults on the UI thread, through the loader.
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence test, FilterResults results) {
            // Text typed while the fragment is not visible starts no search.
            if (fragment != null && fragment.isVisible()) {
                if (!TextUtils.isEmpty(test)) {
                    fragment.search(test.toString());
                } else {
                    // Empty text falls back to the default query, the same value the query field
                    // starts with.
                    fragment.search("9999999999999999999");
                }
            }
        }
    }


    //===========================================================================
    // Abstract super method definition overwrites and/or overrides
    //===========================================================================
    @Override
    protected void setupDataSource(final Bundle intentExtras) {
        AttendeeListAdapter adapter = new AttendeeListAdapter(getActivity(), getBitmapHandler());
        // The attendee adapter is wrapped with the invitations header layout; the cast in
        // onViewCreated depends on this pairing.
        SectionedListDataSourceAdapter sectionedAdapter = new PagedListAdapter(getActivity(),
                adapter, null, R.layout.list_event_guide_invitations_header, R.id.list_header_title);

        setListAdapter(sectionedAdapter);
        sectionedAdapter.setNotifyDataSetChanged(true);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_invitees_layout;
    }

    //===========================================================================
    // Helping methods
    //===========================================================================
    protected void search(String text) {
        // Without an activity the call is ignored and the stored query keeps its old value.
        if (getActivity() != null) {
            query = text;
            LoaderManager mgr = getActivity().getSupportLoaderManager();

            if (mgr != null) {
                // Restarting rather than initializing makes onCreateLoader run again with the new
                // query and fresh exclusions.
                mgr.restartLoader(LOADER_ID, null, this);
            }
        }
    }

    private ListBitmapHandler getBitmapHandler() {
        // The factory is created once, on first use, with the round default avatar as the
        // placeholder image.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar_round);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    //===========================================================================
    // Inherited Overrides
    //===========================================================================
    @Override
    public void setupFastScroll() {

    }

}

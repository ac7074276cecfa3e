/*
 * Shows an event's map as an offline image tile overlay on a Google Map, downloading the tiles
 * first when they are not on the device. setupGoogleMap is the core: it checks that both the
 * Google map and the event Map exist, then decides between a no-connection alert, joining a
 * download already in progress, or starting a download. It then wires a filesystem tile source, a
 * CustomTileProvider and a camera listener that keeps the view inside the image. A local broadcast
 * receiver follows the download through progress, failure and ready intents. On the ready intent
 * it runs setupGoogleMap again and reloads the markers. Every dialog is shown under one fragment
 * tag, so getDialogFragment, showDialog and the receiver all see the same current dialog.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public class CustomMapFragment extends BaseExtendedMapFragment implements CCMapConstants, ISuccessFailure,ManagedPermissionActivity {
	
	private static final String TAG = CustomMapFragment.class.getSimpleName();

	public static final boolean DEBUG = DebugConstants.DEBUG_MAPS;
	
	private FilesystemTileSource tileSource;
	private CustomTileProvider tileProvider;
	private ImageMapHelper mapHelper;
	private BroadcastReceiver mapReadyReceiver;

    @Override
    protected void setupGoogleMap(){
        super.setupGoogleMap();
        //Nothing to set up without a google map.
        final GoogleMap gMap = getExtendedMap();
        if(gMap == null){
            if(DEBUG) CCLogger.warn(TAG, "setupGoogleMap", "Unable to setup google map - google map is not created." );
            return;
        }

        //Make sure we have a map before we try and render it.
        final Map theMap = getTheMap();
        if(theMap == null){
            if(DEBUG) CCLogger.warn(TAG, "setupGoogleMap", "Unable to setup google map - map is not created." );
            return;
        }


        // The helper is created once and kept, so its overscroll listener and tile checks persist
        // across later setupGoogleMap calls, such as the one triggered by the ready broadcast.
        if(mapHelper==null) {
            this.mapHelper = new ImageMapHelper(theMap);
        }

        //First determine if we actually need to show a warning about the map not being unpacked yet.
        //If the user is unzipping or is waiting to activate we warn them.
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        // Tiles are only checked when an active event exists; with no event, the download branch
        // is skipped entirely and setup continues with whatever tiles are present.
        if (event != null && !mapHelper.tilesExistLocally(event.getOid())) {
            boolean connectedToNetwork = NetworkAvailabilityCheck.isNetworkAvailable();

            // With no network there is nothing to wait for, so setup stops here and only the alert
            // from onCreateDialog case 2 is shown; its buttons send the activity back.
            if (!connectedToNetwork) {
                //download not possible
                showDialog(2);
                return;
            } else {
                // The receiver must be registered before the download is started or joined, so
                // that the progress, failure and ready broadcasts for this map are not missed.
                registerMapInflaterReceiver();
                boolean working = MapInflateManager.getInstance().isWorking();
                //No good, we don't have the tiles.  If we are currently inflating this map. Let's pop up a progress dialog.
                if (working && MapInflateManager.getInstance().isUpdating(getTheMap())) {
                    if (DEBUG) CCLogger.warn(TAG, "initMapView: map inflater is working.");
                    //progress dialog
                    showDialog(1);
                } else {
                    //We must not be active, so we should kick off the inflating process.
                    if (DEBUG) CCLogger.warn(TAG, "initMapView: will cancel running download.");

                    //The map must not be downloaded, and we haven't started downloading it yet.
                    final MapInflateManager mapInflateManager = MapInflateManager.getInstance();
                    // The manager needs a context before loadSingleMap is called, so these two
                    // calls must stay in this order.
                    mapInflateManager.setContext(getActivity());
                    //cancel any existing work.
                    mapInflateManager.loadSingleMap(getTheMap(), null);

                    //We only want one dialog fragment at a time.
                    DialogFragment oldFragment = getDialogFragment();
                    // Any alert or stale dialog is dismissed first, because showDialog and
                    // onCreateDialog only avoid creating a second progress dialog, not other
                    // kinds.
                    if (oldFragment != null)
                        oldFragment.dismiss();
                    //progress dialog
                    showDialog(1);
                }
            }
        }

        // Setup continues even while tiles are downloading; the overlay is attached now, and
        // missing tiles are drawn transparent or left out by the provider until MAP_READY re-runs
        // setup.
        if (tileSource==null) {
            // Tiles are 256 pixels square and stored as .png files; the base path can only be set
            // when an event gives the oid that the tile directory depends on.
            tileSource = new FilesystemTileSource("FileSystemTileSource", "filesystem_tile_source", 256, ".png");
            if(event != null) {
                tileSource.setBasePath(FilesystemUtil.getFullLocalPathFor(theMap.getFullTileBaseDir(event.getOid())));
            }
        }

        if(null == tileProvider){
            tileProvider = new CustomTileProvider(tileSource);
        }


        //Add a small delay to allow the map to render before we try to set the zoom level.
        Handler handler = new Handler();
        // A 100 ms delay lets the map lay itself out before the camera moves. A saved
        // cameraPosition is restored; if there is none, the whole image bounds are fitted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(cameraPosition==null)
                    resetToCenter(gMap);
                else
                    gMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        },100);

        // MAP_TYPE_NONE hides the Google base map, so only the custom tile overlay is drawn.
        gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        gMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

        //Disable rotation
        gMap.getUiSettings().setRotateGesturesEnabled(false);
        gMap.getUiSettings().setTiltGesturesEnabled(false);

        gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(final CameraPosition position) {
                // Zoom below the provider's minimum is snapped back to the image centre at that
                // minimum. For example, with a minimum of 20, a pinch out to 18 animates back to
                // 20.
                if(position.zoom < tileProvider.getMinZoom()) {
                    final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mapHelper.getCenter(), tileProvider.getMinZoom());
                    // The clamped position is stored before animating, so the delayed restore and
                    // later setups use the corrected view rather than the rejected one.
                    cameraPosition = CameraPosition.fromLatLngZoom(mapHelper.getCenter(), tileProvider.getMinZoom());
                    gMap.animateCamera(update);
                } else {
                    VisibleRegion visibleRegion = gMap.getProjection().getVisibleRegion();
                    ImageMapHelper.MapOverScrollListener listener = mapHelper.getOverscrollListener();
                    listener.initWithGoogleMap(visibleRegion, gMap);

                    // When the visible region leaves the image bounds, the camera is pulled back
                    // to the nearest in-bounds point. The early return keeps the out-of-bounds
                    // position from being saved.
                    if(!listener.locationInsideMapBounds()) {
                        LatLng nearestPoint = listener.getScrollToMapPosition(gMap);
                        if (nearestPoint != null) {
                            cameraPosition = CameraPosition.fromLatLngZoom(nearestPoint, tileProvider.getMinZoom());
                            gMap.animateCamera(CameraUpdateFactory.newLatLng(nearestPoint));
                            return;
                        }
                    }
                    cameraPosition = position;
                }

            }
        });

        getMapMarkerManager().getDataSource().setPrimaryLocations(getPrimaryLocationOids());

        final Map map = getTheMap();
        // The activity title follows the name of the shown map.
        getActivity().setTitle(map.getName());

    }

    private void resetToCenter(GoogleMap gMap) {
        // Fits the overscroll bounds using the map's width and height as the view size, with 10
        // pixels of padding.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mapHelper.getOverscrollListener().getBounds(), getTheMap().getWidth(), getTheMap().getHeight(), 10);
        gMap.moveCamera(update);
    }


    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Clears the provider's bitmap cache when the view goes away; the provider itself stays
        // referenced, so a later setup reuses it.
        if(tileProvider!=null)
            tileProvider.shutdown();
    }

    @Override
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation baseLocation){
        final MarkerOptions markerOptions = super.markerOptions(baseLocation);

        //Check to see if this is the primary location.
        if(getMapMarkerManager().getDataSource().isPrimaryLocation(baseLocation))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b));
        else
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));

        markerOptions.anchor(0.5f, 0.5f);

        return  markerOptions;
    }

    private void registerMapInflaterReceiver(){
        mapReadyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                DialogFragment frag = getDialogFragment();
                // Only intents whose oid extra equals this fragment's map oid are handled; an
                // intent without an oid counts as a mismatch.
                if(mapMatchesIntent(intent)){
                    if("com.pelnenix.MAP_FAILED".equals(intent.getAction())){
                        //hide the progress dialog, show the failure dialog, and unregister
                        if(getDialogFragment()!=null)
                            getDialogFragment().dismiss();
                        showDialog(3);
                        if(frag!=null)
                            frag.dismiss();
                        unregisterReceiver();
                    } else if("com.pelnenix.MAP_PROGRESS".equals(intent.getAction())){
                        // Progress defaults to 0 when the extra is missing. It is only applied
                        // when the current dialog is the spinning progress dialog; an alert in
                        // that slot ignores it.
                        float progress = intent.getFloatExtra("progress", 0);
                        String title = intent.getStringExtra("title");

                        if(frag instanceof SpinningProgressDialog){
                            if(DEBUG) CCLogger.verbose(TAG, "onReceive: ", String.format("map progress=%s oid=%s", progress, intent.getStringExtra("oid")));
                            ((SpinningProgressDialog) frag).setProgress(progress);
                            ((SpinningProgressDialog) frag).setTitle(title);
                        }

                    } else if("com.pelnenix.MAP_READY".equals(intent.getAction())){
                        if(frag!=null){
                            frag.dismiss();
                        }
                        // The receiver is removed before setupGoogleMap runs again. Since the
                        // tiles now exist, that second pass skips the download branch and does not
                        // register another receiver.
                        unregisterReceiver();
                        clearGoogleMapMarkers();

                        setupGoogleMap();
                        reloadMarkers(null);
                    }

                } else {
                        // A broadcast for some other map means the manager is still busy
                        // elsewhere, so the progress dialog says it is waiting for this download
                        // to start.
                        if(frag instanceof SpinningProgressDialog){
                            ((SpinningProgressDialog) frag).setTitle(getString(R.string.waiting_for_download_to_start));
                        }
                }

            }

            private boolean mapMatchesIntent(Intent intent) {
                return intent.hasExtra("oid") && getMapOid().equals(intent.getStringExtra("oid"));
            }

        };

        // The receiver listens for all three download actions through LocalBroadcastManager on the
        // application context, so it only gets broadcasts sent inside this app.
        IntentFilter filter = new IntentFilter("com.pelnenix.MAP_READY");
        filter.addAction("com.pelnenix.MAP_PROGRESS");
        filter.addAction("com.pelnenix.MAP_FAILED");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(mapReadyReceiver,filter);
    }

    private void unregisterReceiver(){
        // The null check keeps repeated calls harmless; onStop and the failure and ready paths can
        // all reach this method.
        if(mapReadyReceiver!=null){
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(mapReadyReceiver);
            mapReadyReceiver = null;
        }
    }

    /**
     * Returns the fragment tagged map_dialog, or null when there is no fragment manager or no such
     * fragment. Callers use it to find, dismiss or update the single current dialog.
     */
    protected DialogFragment getDialogFragment(){
        FragmentManager mgr = getFragmentManager();
        Fragment frag = null;
        if(mgr!=null)
            frag = mgr.findFragmentByTag("map_dialog");
        if(frag!=null){
            frag = (DialogFragment) frag;
        } else {
            frag = null;
        }
        return (DialogFragment) frag;
    }

    private void showDialog(int dialogId){
        // An existing dialog is only logged, not blocked. For id 1, onCreateDialog returns null
        // when a progress dialog already exists, so nothing new is shown.
        if (getFragmentManager().findFragmentByTag("map_dialog") != null) {
            CCLogger.warn(TAG,"showDialog dialog already visible");
        }

        DialogFragment dialog = onCreateDialog(dialogId);
        if (dialog != null) {
            dialog.show(getFragmentManager(), "map_dialog");
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // The receiver is dropped when the fragment stops, so download broadcasts after that no
        // longer touch its dialogs.
        unregisterReceiver();
    }
    protected DialogFragment onCreateDialog(int id) {

        // Both buttons of the alert dialogs leave the screen through the activity's back action,
        // because without tiles there is nothing to show.
        final AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        };

        DialogFragment fragment = null;

        if(1 == id) {
            //If we're already showing one don't create another
            if (getDialogFragment()==null || (getDialogFragment() != null && !(getDialogFragment() instanceof SpinningProgressDialog))) {
                SpinningProgressDialog progressDialog = new SpinningProgressDialog();
                progressDialog.setIndefinite(false);
                progressDialog.setTitle(getString(R.string.map_downloading_to_device));
                progressDialog.setProgress(0);
                fragment = progressDialog;
            }

        } else if(2 == id){
            //The map isn't on the device, but we're unconnected.

            fragment = AlertDialogFragment.buildDialog(R.string.map_not_ready, R.string.map_not_available_without_connection, R.string.universal_ok
                   , -1,
                    delegate);
        } else if(3==id){
            //The map download failed.
            fragment = AlertDialogFragment.buildDialog(R.string.map_not_ready, R.string.map_download_failed, R.string.universal_ok
                    , -1,
                    delegate);
        }
        // Null is returned for id 1 when a progress dialog is already shown, and for any unknown
        // id; showDialog then shows nothing.
        return fragment;
    }


}

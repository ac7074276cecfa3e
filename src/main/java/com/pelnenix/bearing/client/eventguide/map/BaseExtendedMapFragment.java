/*
 * Wraps the Google map view in a frame so a popup view can float over it, and keeps the markers in
 * step with the event's location rows. onCreateView builds the frame and asks for the map. When
 * the map arrives, onMapReady stores it, sets up the click listeners and the popup helper, and
 * loads the markers. Each marker is tagged with its BaseLocation so a tap can pass it to the popup
 * helper. A pre-draw listener moves the popup over its marker on every frame, so it follows
 * panning and zooming. onDestroyView drops the map, the markers and the popup.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Google map of one map of the event, with a marker for each place on it; tapping a marker shows
 * its popup (what is there), and tapping the popup opens the thing or the list of things there.
 * Arguments: "oid", the map's oid, and optionally "locationOids", comma-joined oids of the
 * locations to mark as primary.
 */
public abstract class BaseExtendedMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    private static final String TAG = BaseExtendedMapFragment.class.getSimpleName();

    /** Where the camera was; kept while the fragment lives, so setup can restore it. */
    protected CameraPosition cameraPosition;

    /**
     * Null until onMapReady and again after onDestroyView; the methods that use it check for null
     * first.
     */
    private GoogleMap googleMap;
    /**
     * Cached after the first successful lookup.
     */
    private Map theMap;
    /**
     * Outlives the view: onDestroyView clears its marker list but keeps its data source.
     */
    private final MapMarkerManager mapMarkerManager = new MapMarkerManager();
    private PopupHelper popupHelper;
    private FrameLayout mapFrame;
    /**
     * The popup view currently in mapFrame; it is replaced when the helper returns a different
     * view.
     */
    private View popupView;
    /**
     * The marker the popup points to; null once dismissed, which stops placePopup from moving the
     * view.
     */
    private Marker popupMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup is laid over the map, so the map's view goes into a frame that holds both.
        mapFrame = new FrameLayout(inflater.getContext());
        mapFrame.addView(super.onCreateView(inflater, mapFrame, savedInstanceState));
        mapFrame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                placePopup();
                // Returning true lets the draw go ahead, with the translation just set by
                // placePopup.
                return true;
            }
        });
        // The map arrives later through onMapReady.
        getMapAsync(this);
        return mapFrame;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map can arrive after the fragment was detached; nothing is set up then.
        if (!isAdded()) {
            return;
        }
        googleMap = map;
        // Setup runs before the markers load, so the popup helper exists before any marker can be
        // tapped.
        setupGoogleMap();
        reloadMarkers(null);
    }

    /**
     * Sets the map up once it can be used: a marker tap shows the marker's popup, a tap elsewhere
     * hides it.
     */
    protected void setupGoogleMap() {
        if (googleMap == null) {
            return;
        }
        // A new helper is made on each setup, for this map's oid.
        popupHelper = new PopupHelper(getMapOid());
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showPopup(marker);
                // Returning true consumes the tap, so the map's default behaviour (moving the
                // camera and opening the info window) does not run.
                return true;
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                dismissPopup();
            }
        });
    }

    /**
     * @return the Google map, or null until it can be used
     */
    protected GoogleMap getExtendedMap() {
        return googleMap;
    }

    /**
     * @return the map of the "oid" argument, or null when the event has no such map
     */
    protected Map getTheMap() {
        if (theMap == null) {
            // A null result is not cached, so it is looked up again on the next call.
            theMap = SyncObject.findFirstByOid(Map.class, getMapOid());
        }
        return theMap;
    }

    /**
     * @return the "oid" argument
     */
    protected String getMapOid() {
        return getArguments() == null ? null : getArguments().getString("oid");
    }

    /**
     * @return the oids of the "locationOids" argument, none without it
     */
    protected List<String> getPrimaryLocationOids() {
        String oids = getArguments() == null ? null : getArguments().getString("locationOids");
        // "a,b" gives [a, b], and an empty string gives one empty oid. The list from Arrays.asList
        // has a fixed size.
        return oids == null ? Collections.<String>emptyList() : Arrays.asList(oids.split(","));
    }

    protected MapMarkerManager getMapMarkerManager() {
        return mapMarkerManager;
    }

    /**
     * @return the options of the place's marker: at its point, named after it
     */
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation baseLocation) {
        // The place's point is converted to a LatLng by ImageMapHelper.
        return new MarkerOptions().position(ImageMapHelper.toLatLng(baseLocation.getPoint())).title(baseLocation.getName());
    }

    /**
     * Takes every marker (and the popup) off the map.
     */
    protected void clearGoogleMapMarkers() {
        // Dismissing first means popupMarker never refers to a marker that has been removed.
        dismissPopup();
        for (Marker marker : mapMarkerManager.markers) {
            marker.remove();
        }
        mapMarkerManager.markers.clear();
    }

    /**
     * Puts a marker on the map for each place of the map.
     *
     * @param query when not null, only the things whose name, location name, times or location oid
     *              hold it are placed
     */
    protected void reloadMarkers(String query) {
        // Clearing first means a reload never adds a second set of markers; without a map, the
        // call only clears.
        clearGoogleMapMarkers();
        if (googleMap == null) {
            return;
        }
        for (LocationWrapperFactory.BaseLocation location : mapMarkerManager.getDataSource().getLocations(getMapOid(), query)) {
            Marker marker = googleMap.addMarker(markerOptions(location));
            // The tag carries the location, which showPopup casts back for the popup helper.
            marker.setTag(location);
            mapMarkerManager.markers.add(marker);
        }
    }

    /**
     * @return the permission manager of the fragment's screen
     */
    public PermissionManager getPermissionManager() {
        // The cast assumes the host activity is a ManagedPermissionActivity.
        return ((ManagedPermissionActivity) getActivity()).getPermissionManager();
    }

    private void showPopup(Marker marker) {
        View view = popupHelper.show(getActivity(), (LocationWrapperFactory.BaseLocation) marker.getTag(), mapFrame);
        // A view can have only one parent, so the frame swaps views only when the helper returns a
        // different one; the same view is never added twice.
        if (view != popupView) {
            if (popupView != null) {
                mapFrame.removeView(popupView);
            }
            popupView = view;
            mapFrame.addView(popupView);
        }
        // Only a popup that has a tag gets the click listener that opens the detail.
        if (popupView.getTag() != null) {
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupHelper.navigateToDetail();
                }
            });
        }
        popupMarker = marker;
        // Invalidating triggers a redraw, whose pre-draw pass places the popup over the marker
        // right away.
        mapFrame.invalidate();
    }

    private void dismissPopup() {
        if (popupHelper != null) {
            popupHelper.dismiss();
        }
        // popupView is left in the frame here; clearing popupMarker only stops placePopup from
        // moving it.
        popupMarker = null;
    }

    /**
     * Puts the popup's pointer (the middle of its bottom edge) on its marker's point.
     */
    private void placePopup() {
        if (popupView != null && popupMarker != null && googleMap != null) {
            Point point = googleMap.getProjection().toScreenLocation(popupMarker.getPosition());
            // A marker at screen point (300, 500) with a 200 × 80 popup gives a translation of
            // (200, 420), so the middle of the popup's bottom edge sits on the marker.
            popupView.setTranslationX(point.x - popupView.getWidth() / 2f);
            popupView.setTranslationY(point.y - popupView.getHeight());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissPopup();
        // The markers belong to the map being torn down, so the list is only emptied, not removed
        // marker by marker.
        mapMarkerManager.markers.clear();
        // A null map makes placePopup and reloadMarkers do nothing until the next onMapReady.
        googleMap = null;
        popupView = null;
    }

    /**
     * The map's markers and the places they are made from.
     */
    public static class MapMarkerManager {

        private final List<Marker> markers = new ArrayList<Marker>();
        private final LocationDataSource dataSource = new LocationDataSource();

        public LocationDataSource getDataSource() {
            return dataSource;
        }
    }

    /**
     * The places of a map, read from the event's v_location_items, and which locations are
     * primary.
     */
    public static class LocationDataSource {

        private final Set<String> primaryLocationOids = new HashSet<String>();

        public void setPrimaryLocations(Collection<String> locationOids) {
            primaryLocationOids.clear();
            // Replaces the whole set rather than adding to it.
            primaryLocationOids.addAll(locationOids);
        }

        /**
         * @return whether a location at the place is primary
         */
        public boolean isPrimaryLocation(LocationWrapperFactory.BaseLocation location) {
            // True when any merged oid is primary: a primary set of {a} and merged oids [a, b]
            // gives true.
            return !Collections.disjoint(primaryLocationOids, location.getMergedLocationOids());
        }

        /**
         * @param query when not null, only the things holding it are read (VMapLocation.containsString)
         * @return the places of the map
         */
        public List<LocationWrapperFactory.BaseLocation> getLocations(String mapOid, String query) {
            List<VMapLocation> rows = new ArrayList<VMapLocation>();
            DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
            // SQL selects the rows of the map by its oid; the text query is applied afterwards,
            // row by row in Java.
            Cursor cursor = queryHelper.cursorForQuery("v_location_items", null, "map_oid = ?", new String[]{mapOid},
                    null, null, null, DBContext.DBContextType.EVENT);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                        VMapLocation row = new VMapLocation(values);
                        // A null query keeps every row of the map.
                        if (query == null || row.containsString(query)) {
                            rows.add(row);
                        }
                    }
                } finally {
                    // The cursor is closed even if building a row throws.
                    cursor.close();
                }
            }
            return LocationWrapperFactory.createLocations(rows);
        }
    }
}

/*
 * Tests the venue's image map. Offline it refuses to open and shows a dialog. Online it downloads
 * its tile archive from the HubServer once, broadcasting progress, and then draws from files. It
 * holds the zoom at its tile levels. Its markers show popups that open a detail screen or a list
 * of what is at a place. The @Before opens the event, starts the shared HubServer and records
 * every progress broadcast into progress. openMap waits on the ready entry there, so tests must
 * call it before reading the map. downloads counts the server's logged tile requests, so tests
 * compare counts before and after instead of absolute numbers.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.map.list.ItemsAtLocationActivity;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import hub.HubServer;

import static com.pelnenix.host.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The venue's image map (nx://detail?tableName=maps&amp;oid=map-venue, the home screen's Venue Map),
 * its tiles from the hub stand-in and its places.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    private static final String MAP_URL = "nx://detail?tableName=maps&oid=map-venue";

    private final AppHost host = new AppHost();
    /** The MAP_PROGRESS broadcasts' progress, then -1 for MAP_READY. */
    private final List<Float> progress = new ArrayList<>();

    @Before
    public void openEvent() throws Exception {
        AppFixture.openEvent();
        HubServer.startShared();
        IntentFilter filter = new IntentFilter("com.pelnenix.MAP_PROGRESS");
        filter.addAction("com.pelnenix.MAP_READY");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a progress extra records -1, which is the entry openMap
                // waits for.
                progress.add(intent.getFloatExtra("progress", -1));
            }
        }, filter);
    }

    @Test
    public void imageMapTilesAreDownloadedOnceThenDrawnFromFiles() throws Exception {
        // The shared server may already hold earlier requests, so the count is taken first and the
        // final check is relative to it.
        long downloads = downloads();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the map screen shows map_dialog instead of downloading. The saved
        // network is put back afterwards so openMap can download.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FragmentActivity offline = (FragmentActivity) host.open(MAP_URL);
        DialogFragment dialog = (DialogFragment) offline.getSupportFragmentManager().findFragmentByTag("map_dialog");
        assertEquals(offline.getString(com.pelnenix.bearing.R.string.map_not_available_without_connection),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        CustomMapFragment map = openMap();
        // The first entry below 100 shows progress was reported in steps. The one before the last,
        // -1 for ready, must be 100.
        assertTrue(progress.toString(), progress.get(0) < 100);
        assertEquals(100, progress.get(progress.size() - 2), 0);

        // Centred on the top edge of Hall B, a hall's tile below, none above the image.
        map.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLngZoom(ImageMapHelper.toLatLng(1100, 8), 21));
        View view = map.getView();
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // 40 pixels below the centre lies inside the hall's tile. 40 above lies outside the image,
        // where nothing is drawn and the pixel stays fully transparent.
        assertEquals(0xFFBBDEFB, drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2 + 40));
        assertEquals(0, drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2 - 40));
        // Zoomed out past the smallest tiles (tiles25), it goes back to their zoom.
        map.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLngZoom(ImageMapHelper.toLatLng(1024, 768), 15));
        // The zoom correction happens after the camera move, so the looper is idled before reading
        // the camera position.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19, map.getExtendedMap().getCameraPosition().zoom, 0);

        progress.clear();
        host.open(MAP_URL);
        // Opening the map again broadcasts no progress and adds exactly one download in total, so
        // the second open used the saved files.
        assertTrue(progress.isEmpty());
        assertEquals(downloads + 1, downloads());
    }

    @Test
    public void tappedPlaceShowsWhatIsThereAndOpensItsDetailOrList() throws Exception {
        CustomMapFragment map = openMap();
        View popup = tap(map, "Room 2");
        assertEquals("Workshop: Data on the Go", text(popup, R.id.list_item_title));
        assertEquals("Room 2", text(popup, R.id.list_item_extra_text));
        Activity detail = click(popup);
        assertEquals(DetailActivity.class, detail.getClass());
        assertEquals("activities", detail.getIntent().getStringExtra("tableName"));
        assertEquals("act-workshop-data", detail.getIntent().getStringExtra("oid"));

        popup = tap(map, "Hall A");
        assertEquals("Hall A", text(popup, R.id.list_item_title));
        assertEquals("5 things here", text(popup, R.id.list_item_subtitle));
        Activity list = click(popup);
        assertEquals(ItemsAtLocationActivity.class, list.getClass());
        assertEquals("loc-hall-a", list.getIntent().getStringExtra("location_oid"));
    }

    /** @return how often the hub stand-in sent the map's tiles */
    private static long downloads() throws Exception {
        return HubServer.startShared().requests().stream().filter(r -> r.startsWith("GET /maps/map-venue/tiles.zip")).count();
    }

    /** Opens the map from its link and waits until its tiles are on the device. */
    private CustomMapFragment openMap() {
        FragmentActivity activity = (FragmentActivity) host.open(MAP_URL);
        waitFor(() -> progress.contains(-1f));
        return (CustomMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Moves the map to the place and taps its marker. @return the popup shown */
    private static View tap(CustomMapFragment map, String place) {
        // Centres the camera on the named place so its marker lies under the middle of the view;
        // an unknown name leaves the camera where it was.
        for (LocationWrapperFactory.BaseLocation location : map.getMapMarkerManager().getDataSource().getLocations("map-venue", null)) {
            if (location.getName().equals(place)) {
                map.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLng(ImageMapHelper.toLatLng(location.getPoint())));
            }
        }
        ViewGroup frame = (ViewGroup) map.getView();
        View surface = frame.getChildAt(0);
        float x = surface.getWidth() / 2f;
        float y = surface.getHeight() / 2f;
        // A down and up at the surface's centre form a tap on the marker centred there. The popup
        // is then taken as the frame's last child.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    private Activity click(View popup) {
        // The popup's click may start a screen, so the host runs until idle before the current
        // activity is returned.
        popup.performClick();
        host.runUntilIdle();
        return host.currentActivity();
    }

    private static String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }
}

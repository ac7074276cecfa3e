/*
 * Gives every guide screen the same setup in onCreate: it fills the active-event extra when
 * missing, inflates the drawer layout, wires the drawer toggle and side navigation, and adds a
 * tagged AccessHandler fragment once. Navigation calls go through that fragment, so onCreate must
 * have run before handleNavigation, and before onPostCreate and menu handling, which use the
 * toggle. getResources wraps the base resources in a ResourceProxy built for the event context;
 * the same proxy lives until onDestroy closes it. Permission results go to a lazily created
 * PermissionManager, and onDestroy also releases the side navigation.
 */
package com.pelnenix.bearing.widget;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.eventextras.SideNavigationAdapter;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;

import java.io.IOException;

/**
 * The base of every event guide screen: a layout whose R.id.container holds the screen's content,
 * the screen's event in the intent's active event extra (passed on to the screens it opens), the
 * access handler of its links, the event's themed resources, runtime permission requests and the
 * side navigation drawer.
 */
public abstract class GuideActivity extends AppCompatActivity implements ManagedPermissionActivity {

    private static final String TAG = GuideActivity.class.getSimpleName();

    /**
     * Built on the first getResources call and closed in onDestroy.
     */
    private ResourceProxy resourceProxy;
    /**
     * Always reached through getPermissionManager, so the manager that made a request also
     * receives its result.
     */
    private PermissionManager permissionManager;
    /**
     * Set in onCreate; onPostCreate and onOptionsItemSelected assume it is there.
     */
    private ActionBarDrawerToggle drawerToggle;
    private SideNavigationAdapter sideNavigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first event screen takes the selected event; later ones get it from the screen
        // that opened them (IntentBuilder copies the extra).
        if (!getIntent().hasExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT) && Event.getSelectedEvent() != null) {
            getIntent().putExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT, Event.getSelectedEvent());
        }
        // The layout must hold R.id.drawer_layout and R.id.side_nav_list; the casts and the drawer
        // wiring below depend on them.
        setContentView(R.layout.activity_guide);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.side_nav_open, R.string.side_nav_close);
        // As a drawer listener, the toggle updates its indicator as the drawer slides open or
        // shut.
        drawer.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            // Shows the home button that the toggle's indicator occupies; screens without an
            // action bar skip this.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        sideNavigation = SideNavigationAdapter.attach(this, drawer, (ExpandableListView) findViewById(R.id.side_nav_list));

        FragmentManager manager = getSupportFragmentManager();
        // After a recreation the fragment manager brings back the earlier AccessHandler, so the
        // tag lookup keeps a second one from being added; commitNow makes it findable as soon as
        // onCreate returns.
        if (manager.findFragmentByTag(AccessHandler.FRAGMENT_TAG) == null) {
            manager.beginTransaction().add(new AccessHandler(), AccessHandler.FRAGMENT_TAG).commitNow();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the drawer's saved open state is restored, so the indicator matches it.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; every other
        // item goes to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the screen of a URL if the access rules let the user in, or shows the access dialog.
     *
     * @param launchItem the launch item of the URL, or null to look it up
     */
    public void handleNavigation(String url, LaunchItem launchItem) {
        ((AccessHandler) getSupportFragmentManager().findFragmentByTag(AccessHandler.FRAGMENT_TAG)).handleNavigation(url, launchItem);
    }

    /**
     * Opens the sign-in screen.
     */
    public void logIn() {
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://login"));
    }

    /**
     * Records a game action of the player in the screen's event.
     */
    public void registerPlayerAction(PlayerAction.TriggerName trigger) {
        // Without an active event nothing is recorded.
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            PlayerAction.register(getContentResolver(), event.getOid(), trigger);
        }
    }

    /**
     * @return the resources with the event's theme: its colours and images stand in for the
     * bundled ones
     */
    @Override
    public Resources getResources() {
        // The base resources supply the assets, metrics and configuration; later calls return the
        // cached proxy.
        if (resourceProxy == null) {
            Resources resources = super.getResources();
            resourceProxy = new ResourceProxy(resources.getAssets(), resources.getDisplayMetrics(),
                    resources.getConfiguration(), this, DBContext.DBContextType.EVENT);
        }
        return resourceProxy;
    }

    @Override
    public PermissionManager getPermissionManager() {
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The superclass sees the result first, then the manager that made the request.
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both objects come from onCreate; a failed close only logs, so destruction always goes
        // on.
        sideNavigation.release();
        if (resourceProxy != null) {
            try {
                resourceProxy.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onDestroy", "Unable to close the themed resources", e);
            }
        }
    }
}

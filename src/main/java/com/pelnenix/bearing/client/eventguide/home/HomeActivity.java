/*
 * Fills a dashboard with launch buttons and refills it on every resume. onCreate inflates the
 * layout into the container and links the pager to its page indicator. It also creates the bitmap
 * handler and the data source once. onResume clears both and inflates one view per launch item,
 * then refreshes the quick compass card and may show the Bluetooth dialog. A click reads the
 * LaunchItem from the view's tag and hands its URL to the AccessHandler fragment. Sync is stopped
 * only when the activity finishes.
 */
package com.pelnenix.bearing.client.eventguide.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.eventguide.eventcompass.quick.QuickCompassCardView;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.view.DashboardLayout;
import com.pelnenix.bearing.client.view.PageIndicator;
import com.pelnenix.bearing.client.view.PaginationLayout;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event guide's home (nx://home): a launch button for each launch item the user's groups may
 * see, paged when they don't fit on one screen, under the quick compass card. A tap opens the
 * item's screen through the access handler.
 */
public class HomeActivity extends GuideActivity implements View.OnClickListener {

    private static final String TAG = HomeActivity.class.getSimpleName();
    /** The event setting that tells the beacon prompt was shown for the event. */
    private static final String BEACON_PROMPT_SHOWN = "beacon_prompt_shown";

    /** Held here, because the data source and the buttons hold it only weakly. */
    private ILoadableHandler bitmapHandler;
    private LaunchButtonDataSource dataSource;
    private DashboardLayout dashboard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaching to the container view makes the dashboard, pager and indicator found just
        // below reachable by id.
        getLayoutInflater().inflate(R.layout.activity_home, (ViewGroup) findViewById(R.id.container), true);
        dashboard = (DashboardLayout) findViewById(R.id.home_dashboard);
        ((PaginationLayout) findViewById(R.id.home_pager)).setDelegate((PageIndicator) findViewById(R.id.home_page_indicator));

        // Created once per activity; every onResume reuses this handler and data source rather
        // than making new ones.
        bitmapHandler = new BitmapHandlerFactory(this).getBitmapHandler();
        dataSource = new LaunchButtonDataSource(bitmapHandler);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent instead of the one that first launched the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built anew on each return: a sync may have changed the launch items, and signing in the
        // user's groups.
        dataSource.clear();
        // Without removing the old buttons first, each resume would append another full set of
        // them.
        dashboard.removeAllViews();
        for (Object item : dataSource.getLaunchItems()) {
            // getLaunchItems yields plain objects, each cast to LaunchItem; onClick expects that
            // same LaunchItem back in each button's tag.
            dashboard.addView(dataSource.inflateItem((LaunchItem) item, dashboard));
        }
        ((QuickCompassCardView) findViewById(R.id.home_quick_compass)).refresh();
        // An event with beacon triggers asks once for Bluetooth and starts monitoring them.
        if (!EventSetting.settingEnabledForKey(BEACON_PROMPT_SHOWN) && SyncObject.getCount(BeaconTrigger.class) > 0) {
            // The setting is saved before the dialog shows, so a later resume (or the dialog's own
            // return to this screen) never prompts again for the event.
            EventSetting.saveSettingValueForName("1", BEACON_PROMPT_SHOWN);
            new EnableBluetoothDialog().show(getSupportFragmentManager(), "enable_bluetooth");
        }
    }

    @Override
    public void onClick(View button) {
        LaunchItem item = (LaunchItem) button.getTag();
        // The handler is looked up by tag on every tap; this assumes it was added under
        // FRAGMENT_TAG before any button can be clicked.
        AccessHandler accessHandler = (AccessHandler) getSupportFragmentManager().findFragmentByTag(AccessHandler.FRAGMENT_TAG);
        accessHandler.handleNavigation(item.getUrl(), item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the home leaves the event (it is the root of the event's screens, and
        // nx://home brings the running one back to the top), so its sync ends.
        if (isFinishing()) {
            // A rotation also destroys the activity, but isFinishing is then false, so sync keeps
            // running across it.
            SynchronizationClient.getInstance().stopSync();
        }
    }
}

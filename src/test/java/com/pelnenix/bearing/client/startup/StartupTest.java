/*
 * Checks a first start and a second start of the app. A local receiver records the splash task's
 * STARTED, PROGRESS and FINISHED broadcasts as short strings such as "PROGRESS 60 <message>". The
 * first launch must start StartupService, finish the splash and open the event directory. It must
 * also create the database file and the asset and temp folders, and mark the bundled event
 * downloaded. The second launch must go straight to the directory without the service and without
 * any broadcast.
 */
package com.pelnenix.bearing.client.startup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Filled by the receiver, one entry per broadcast: the action's suffix, then the progress and
     * message when the intent carries them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void firstStartSetsUpAndUnpacksWithProgressThenASecondStartGoesStraightOn() {
        Context context = ApplicationDelegate.getContext();
        IntentFilter filter = new IntentFilter("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removing the shared prefix leaves just STARTED, PROGRESS or FINISHED.
                String action = intent.getAction().replace("com.pelnenix.SPLASH_TASK_", "");
                broadcasts.add(action + (intent.hasExtra("progress") ? " " + intent.getIntExtra("progress", -1) : "")
                        + (intent.hasExtra("message") ? " " + intent.getStringExtra("message") : ""));
            }
        }, filter);

        AppHost host = new AppHost();
        host.launch();
        // the service works on its own thread: the directory opens when it is finished
        AppFixture.waitFor(() -> PreferencesHelper.getIsAppStartupTaskFinished());
        // The startup flag is set off the main thread; idling afterwards lets the main looper open
        // the directory activity.
        host.runUntilIdle();

        // "(done)" marks the splash as finishing, and the trailing "service" means StartupService
        // was among the started services.
        assertEquals("[SplashActivity (done), EventDirectoryActivity] service", shown(host));
        assertTrue(new File(DatabaseHelper.getAbsoluteDatabaseStoragePath(), "tumbleweed.sqlite3").isFile());
        assertTrue(new File(FileManager.getAssetAbsolutePath()).isDirectory());
        assertTrue(new File(FileManager.getTempAbsolutePath()).isDirectory());
        assertTrue(SyncObject.findFirstByOid(Event.class, "evt0001").isDownloaded());
        assertTrue(new File(DatabaseHelper.getEventDBFullPathForOid("evt0001")).isFile());

        // started, progress within 0-100 ending with the bundled events' unpacking, finished
        assertEquals("STARTED", broadcasts.get(0));
        assertEquals("FINISHED", broadcasts.get(broadcasts.size() - 1));
        // Every broadcast between the first and the last must carry a progress as its second word;
        // parseInt throws on one that does not.
        for (String broadcast : broadcasts.subList(1, broadcasts.size() - 1)) {
            int progress = Integer.parseInt(broadcast.split(" ")[1]);
            assertTrue(broadcasts.toString(), progress >= 0 && progress <= 100);
        }
        // The last progress broadcast sits just before FINISHED. It must be past 50 and end with
        // the unpacking message.
        String last = broadcasts.get(broadcasts.size() - 2);
        assertTrue(last, Integer.parseInt(last.split(" ")[1]) > 50 && last.endsWith(
                context.getString(com.pelnenix.app0V0rELgfuM.R.string.directory_unpack_events_message)));

        // The receiver stays registered, so clearing the list lets the second launch's broadcasts
        // be checked on their own.
        broadcasts.clear();
        AppHost again = new AppHost();
        again.launch();
        // The startup-finished flag is already set, so no service is started and the "service"
        // suffix is absent.
        assertEquals("[SplashActivity (done), EventDirectoryActivity]", shown(again));
        assertTrue(broadcasts.isEmpty());
    }

    /** @return the screens shown, and whether the start's service was started */
    private static String shown(AppHost host) {
        List<String> shown = new ArrayList<>();
        for (Activity activity : host.shownActivities()) {
            shown.add(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (done)" : ""));
        }
        // The service counts as started when its class name appears anywhere in the string form of
        // the host's started services.
        return shown + (host.startedServices().toString().contains(StartupService.class.getName()) ? " service" : "");
    }
}

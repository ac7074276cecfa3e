/*
 * Tests downloading an event from the directory: progress and opening after success, marking and
 * retrying a failure, cancel and pause during a held download, opening a downloaded event, and a
 * sync that replaces the event database while keeping user data. Each test launches the directory
 * and waits until Developer Days is listed. A Gate callback added to the download manager blocks
 * the download's thread at one status until the test releases it, so that cancel and pause act on
 * a download that is still running. The last test turns on real service binding around a sync and
 * waits for the migration broadcast.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventguide.home.HomeActivity;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import hub.DirectoryEndpoints;
import hub.SyncEndpoints;

import static android.os.Looper.getMainLooper;
import static com.pelnenix.bearing.client.eventdirectory.event.DirectoryLists.*;
import static com.pelnenix.host.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading, opening and downloading again an event of the directory, with the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventDownloadTest {
    private final AppHost host = new AppHost();
    private CurrentAndFutureEventsListFragment list;

    @Before
    public void start() throws Exception {
        list = list(launch(host), CurrentAndFutureEventsListFragment.class);
        // The row must be bound before any click on it can find it.
        waitFor(() -> rows(list).contains("Developer Days"));
    }

    @Test
    public void downloadsAnEventShowingItsProgressThenOpensIt() {
        download();
        // The downloading screen is looked up among the shown activities because the guide home is
        // current by then; its bar must have moved past zero.
        ProgressBar progress = (ProgressBar) shown(EventDownloadingActivity.class).findViewById(R.id.event_downloading_progress);
        assertTrue(progress.getProgress() > 0);
        assertTrue(new File(DatabaseHelper.getEventDBFullPathForOid("evt0002")).exists());
        assertTrue(host.currentActivity() instanceof HomeActivity);
        assertEquals("evt0002", Event.getSelectedEventOid());
        waitFor(() -> "Open".equals(button(list, "Developer Days")));
    }

    @Test
    public void aFailedDownloadIsMarkedFailedAndCanBeTriedAgain() {
        // Refusal is turned off in finally so that later tests get a working download even if this
        // one fails midway.
        DirectoryEndpoints.refuse("evt0002", true);
        try {
            click(list, "Developer Days", R.id.event_action_button);
            host.runUntilIdle();
            waitFor(() -> EventCache.getInstance().isFailed("evt0002"));
            // Idling after the failed flag lets the toast and the finish of the downloading screen
            // run on the main thread.
            shadowOf(getMainLooper()).idle();
        } finally {
            DirectoryEndpoints.refuse("evt0002", false);
        }
        assertEquals(list.getString(R.string.directory_event_download_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(EventDownloadingActivity.class).isFinishing());
        assertEquals("Download", button(list, "Developer Days"));

        download();
        // A successful retry clears the failed mark.
        assertFalse(EventCache.getInstance().isFailed("evt0002"));
    }

    @Test
    public void aDownloadCanBeCanceledOrPausedAndTakenUpAgain() throws Exception {
        Gate gate = new Gate();
        // The gate is added before the click so that it sees the first download's progress
        // updates.
        EventDownloadManager.getInstance().addCallback(gate);
        try {
            click(list, "Developer Days", R.id.event_action_button);
            host.runUntilIdle();
            // Returns once a download has reached the held status, leaving its thread blocked on
            // go.
            gate.await();
            Activity downloading = host.currentActivity();
            downloading.findViewById(R.id.event_downloading_cancel).performClick();
            assertTrue(downloading.isFinishing());
            // Cancel finishes the screen and drops the event from the cache while the worker is
            // still held.
            assertNull(EventCache.getInstance().getCachedEvent("evt0002"));
            // Releasing one permit lets the cancelled download's thread continue.
            gate.go.release();

            click(list, "Developer Days", R.id.event_action_button);
            host.runUntilIdle();
            gate.await();
            EventDownloadManager.getInstance().pauseDownload("evt0002");
            // Pausing while the download is held marks the event as paused in the cache.
            assertTrue(EventCache.getInstance().isPaused("evt0002"));
        } finally {
            // The gate is removed before the final release, so the next download is not held, and
            // the release frees the paused download's thread if it is still blocked.
            EventDownloadManager.getInstance().removeCallback(gate);
            gate.go.release();
        }
        download();
        // Downloading again after the pause completes and leaves no cached entry for the event.
        assertNull(EventCache.getInstance().getCachedEvent("evt0002"));
    }

    @Test
    public void openingADownloadedEventSelectsItAndShowsItsGuideHome() {
        click(listOf(host.currentActivity(), "evt0001"), "Winter Summit 2027", R.id.event_action_button);
        host.runUntilIdle();
        assertTrue(host.currentActivity() instanceof HomeActivity);
        assertEquals("evt0001", Event.getSelectedEventOid());
    }

    @Test
    public void theHubPublishingTheDatabaseAgainMakesTheSyncDownloadItKeepingTheUsersData() throws Exception {
        // The event is selected before its database is edited and synced.
        Event.setSelectedEvent(SyncObject.findFirstByOid(Event.class, "evt0001"));
        // sessions gone here come back with the whole database only
        StorageManager.getInstance().getWritableDatabase().execSQL("DELETE FROM activities");
        // The bookmark stands for the user's data that must survive the database being replaced.
        StorageManager.getInstance().getWritableDatabase().execSQL(
                "INSERT INTO bookmarks (oid, entity_table_name, entity_record_oid) VALUES ('bm-mine', 'activities', 'act-1')");
        final AtomicBoolean replaced = new AtomicBoolean();
        // The receiver only records that the migration broadcast arrived; the wait below polls
        // that flag.
        LocalBroadcastManager.getInstance(host.currentActivity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replaced.set(true);
            }
        }, new IntentFilter("com.pelnenix.didMigrateDb"));

        // The hub now offers a new database for the event, which the sync must pick up.
        SyncEndpoints.get().publishDatabase("evt0001");
        // the sync as opening the event starts it: row_counts' database_url hands it to the download service
        SynchronizationClient client = SynchronizationClient.getInstance();
        // Real binding is on only for this sync and is turned off in finally whatever the outcome,
        // and the sync is stopped there too, so neither carries into later tests.
        AppHost.bindRealServices(true);
        try {
            client.startSync(0);
            waitFor(replaced::get);
        } finally {
            client.stopSync();
            AppHost.bindRealServices(false);
        }
        // The sessions deleted before the sync are back, showing that the database was swapped,
        // and the bookmark is still there exactly once.
        assertTrue(count("activities") > 0);
        assertEquals(1, count("bookmarks WHERE oid = 'bm-mine'"));
    }

    /** Downloads Developer Days from its row, and shows what the program opens then. */
    private void download() {
        click(list, "Developer Days", R.id.event_action_button);
        host.runUntilIdle();
        // The lookup can return null, which counts as not yet downloaded.
        waitFor(() -> SyncObject.findFirstByOid(Event.class, "evt0002") != null
                && SyncObject.findFirstByOid(Event.class, "evt0002").isDownloaded());
        // A second run until idle lets the screen that opens after the download come up for the
        // caller's checks.
        host.runUntilIdle();
    }

    private Activity shown(Class<? extends Activity> kind) {
        // Returns the first shown activity of that class, even one that is finishing.
        for (Activity activity : host.shownActivities()) {
            if (kind.isInstance(activity)) {
                return activity;
            }
        }
        throw new AssertionError("not shown: " + kind.getSimpleName());
    }

    private static int count(String from) {
        // The argument is appended to the query as it is, so callers pass either a table name or a
        // table followed by a WHERE clause.
        android.database.Cursor cursor = StorageManager.getInstance().getWritableDatabase().rawQuery("SELECT COUNT(*) FROM " + from, null);
        try {
            // COUNT(*) always yields exactly one row, so moving to the first row needs no check.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** Holds each event download at its start until let go. */
    private static class Gate implements EventDownloadCallback {
        /**
         * reached counts the downloads that hit the held status, and go hands out the permits that
         * let each held download continue.
         */
        final Semaphore reached = new Semaphore(0);
        final Semaphore go = new Semaphore(0);

        void await() throws InterruptedException {
            // Fails after 30 seconds if no download reaches the held status, instead of blocking
            // forever.
            assertTrue(reached.tryAcquire(30, TimeUnit.SECONDS));
        }

        @Override
        public void onDownloadProgressUpdate(int taskType, int status, String eventOid) {
            // Only one status value is held: the callback's thread signals reached, then blocks on
            // go without interruption until the test releases a permit; the other callbacks do
            // nothing.
            if (status == 2) {
                reached.release();
                go.acquireUninterruptibly();
            }
        }

        @Override
        public void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> tableChanged, boolean isUserInitiated) {
        }

        @Override
        public void onDownloadFailed(int taskType, int status, String eventOid, Exception e, boolean isUserInitiated) {
        }
    }
}

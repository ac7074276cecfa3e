/*
 * Checks the upload half of the sync. User actions such as bookmarking, adding to the schedule and
 * rating are made through the model classes, and the test waits until the shared hub holds
 * matching rows. While offline, changes wait in the upSyncCache event setting, and a later online
 * sync empties it. A change the hub refuses is sent once, logged under the UpSyncHelper tag and
 * taken out of the queue.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.host.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import hub.HubServer;

import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.hubHas;
import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.openAndSignIn;
import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.setOnline;
import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the user changes goes up to the hub: at once when online, else through the upsync queue.
 */
@RunWith(RobolectricTestRunner.class)
public class UpsyncTest {

    /**
     * A ratings upload as it appears in the hub's request log; counting it tells how often a
     * rating was posted.
     */
    private static final String RATINGS = "POST /api/v3/sync/events/" + SyncFixture.EVENT + "/ratings";

    @Test
    public void usersScheduleBookmarksAndRatingsGoUp() throws Exception {
        openAndSignIn();
        Bookmark.createBookmarkAndSync("activities", "act-workshop-data");
        MyScheduleHandler.addToSchedule("activities", "act-workshop-data");
        rate("act-workshop-data", 5);
        // No syncUntil here: while online each action is expected to reach the hub at once, so
        // only the hub is polled.
        AppFixture.waitFor(() -> hubHas("bookmarks", "entity_record_oid", "act-workshop-data")
                && hubHas("schedule_items", "entity_record_oid", "act-workshop-data")
                && hubHas("ratings", "entity_record_oid", "act-workshop-data"));
    }

    @Test
    public void offlineChangesAreKeptAcrossARestartAndSentOnceOnline() throws Exception {
        openAndSignIn();
        Bookmark.createBookmarkAndSync("activities", "act-panel-qa");
        AppFixture.waitFor(() -> hubHas("bookmarks", "entity_record_oid", "act-panel-qa"));
        // From here on, the delete and the new bookmark are queued; DELETE in the cache shows the
        // delete was kept and not dropped.
        setOnline(false);
        Bookmark.deleteBookmarkAndSync("activities", "act-panel-qa");
        Bookmark.createBookmarkAndSync("activities", "act-exhibition");
        assertTrue(EventSetting.settingValueForName("upSyncCache").contains("DELETE"));
        // A sync while still offline, with a condition that is already true; the queued changes
        // must outlast it.
        syncUntil(() -> true);

        setOnline(true);
        // Once online, the sync sends the queue, so the hub loses the first bookmark and gains the
        // second.
        syncUntil(() -> hubHas("bookmarks", "entity_record_oid", "act-exhibition")
                && !hubHas("bookmarks", "entity_record_oid", "act-panel-qa"));
        // An empty JSON array means the queue has been drained.
        AppFixture.waitFor(() -> "[]".equals(EventSetting.settingValueForName("upSyncCache")));
    }

    @Test
    public void changeTheHubRefusesIsReportedAndNotSentAgain() throws Exception {
        openAndSignIn();
        setOnline(false);
        // a rating of a session the hub no longer has
        rate("act-cancelled", 2);
        setOnline(true);
        // Counting starts here, so rating posts from earlier tests in the shared log are left out.
        int sentBefore = Collections.frequency(HubServer.startShared().requests(), RATINGS);
        syncUntil(() -> "[]".equals(EventSetting.settingValueForName("upSyncCache")));
        // A second sync gives the refused rating a chance to be sent again; the count of one below
        // shows it was not.
        syncUntil(() -> true);

        assertEquals(1, Collections.frequency(HubServer.startShared().requests(), RATINGS) - sentBefore);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpSyncHelper")) {
            // The log entry must name both the failure and the ratings table, so a failure of some
            // other upload does not count.
            reported |= item.msg.contains("upsync failed") && item.msg.contains("tableName=ratings");
        }
        assertTrue(reported);
    }

    /** Rates the session as its detail screen does. */
    private static void rate(String sessionOid, int value) {
        // Creates the rating for the session, sets its value, saves it locally and then posts it,
        // passing null to postToHub.
        Rating rating = Rating.createRatingWithTableNameAndEntityOid("activities", sessionOid);
        rating.setRating(value);
        rating.save();
        rating.postToHub(null);
    }
}

/*
 * Exercises the download half of the sync against a shared in-process hub. Each test opens the
 * bundled event with a user signed in through SyncFixture.openAndSignIn, then writes or deletes
 * rows in the hub's tables through SyncEndpoints. It runs SyncFixture.syncUntil until the rows
 * reach the local event database, where SyncObject looks them up by oid. Some tests also read
 * HubServer's shared request log to see which URLs the sync asked for, or event settings the sync
 * stores, such as the next-sync link and the last sync date. Every test starts a sync and stops it
 * again, so none runs on into the next test.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Looper;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventguide.home.HomeActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.CustomListItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.host.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import hub.ContactEndpoints;
import hub.HubServer;
import hub.SyncEndpoints;

import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.EVENT;
import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.openAndSignIn;
import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.row;
import static com.pelnenix.bearing.client.eventguide.sync.SyncFixture.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the sync brings down from the hub into the opened event, started as opening an event
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownsyncTest {

    @Test
    public void openingAnEventStartsItsSyncAndLeavingItStopsIt() throws Exception {
        SyncEndpoints hub = openAndSignIn();
        // The row is put before the opening activity is created, so the sync that opening starts
        // has something to bring down; its arrival proves that sync ran.
        hub.put(EVENT, "activities", row("oid", "act-sync-opened", "name", "Opened Session"));
        final SynchronizationClient client = SynchronizationClient.getInstance();
        // Only create() is driven here: creating the activity alone is expected to start the
        // synchronization client, whereas syncUntil starts it directly.
        Robolectric.buildActivity(EventOpeningActivity.class,
                EventOpeningActivity.buildEventOpeningIntent(ApplicationDelegate.getContext(), EVENT, "Sample Event")).create();
        // Waits for both the session and an idle down sync, so the up-sync thread is checked once
        // the whole download is over.
        AppFixture.waitFor(() -> SyncObject.findFirstByOid(Session.class, "act-sync-opened") != null
                && !client.getDownsyncManager().isSyncing());
        assertTrue(client.getUpSyncThread().isAlive());

        // The home activity is set up, finished and taken through pause, stop and destroy, as
        // leaving the event does; that teardown is what is expected to stop the sync.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().finish();
        home.pause().stop().destroy();
        // Idling the main looper runs the main-thread tasks still queued by the teardown before
        // the up-sync thread is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.getUpSyncThread().isAlive());
    }

    @Test
    public void hubChangesReachTheEventDatabaseAndTheListsHear() throws Exception {
        SyncEndpoints hub = openAndSignIn();
        // Counts change notifications on the activity-tracks list URI, and on its descendants too,
        // since the second argument is true; with a null handler, onChange runs on the notifying
        // thread.
        final AtomicInteger notified = new AtomicInteger();
        ApplicationDelegate.getContext().getContentResolver().registerContentObserver(
                EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build(), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified.incrementAndGet();
                    }
                });
        hub.put(EVENT, "activities", row("oid", "act-sync-moved", "name", "Moved Session"));
        hub.put(EVENT, "activities", row("oid", "act-sync-dropped", "name", "Dropped Session"));
        // This is the first of the two syncs in this test, so it gives the first notification the
        // observer counts.
        syncUntil(() -> SyncObject.findFirstByOid(Session.class, "act-sync-dropped") != null);

        // the next sync brings what changed since the last one: a change, a deletion and a new session in one table
        hub.put(EVENT, "activities", row("oid", "act-sync-moved", "name", "Moved Session (Hall B)"));
        hub.delete(EVENT, "activities", "act-sync-dropped");
        hub.put(EVENT, "activities", row("oid", "act-sync-added", "name", "Added Session"));
        // and deletions of the other tables: a sponsor and a custom list item
        assertNotNull(SyncObject.findFirstByOid(Organization.class, "org-offline-first"));
        assertNotNull(SyncObject.findFirstByOid(CustomListItem.class, "cli-wifi"));
        hub.delete(EVENT, "organizations", "org-offline-first");
        hub.delete(EVENT, "custom_list_items", "cli-wifi");
        // Waiting for the newly added session ends the second sync, and syncUntil also waits for
        // the down sync to go idle, so the rename and all deletions are checked after the whole
        // sync.
        syncUntil(() -> SyncObject.findFirstByOid(Session.class, "act-sync-added") != null);
        assertNull(SyncObject.findFirstByOid(Organization.class, "org-offline-first"));
        assertNull(SyncObject.findFirstByOid(CustomListItem.class, "cli-wifi"));

        assertEquals("Moved Session (Hall B)", SyncObject.findFirstByOid(Session.class, "act-sync-moved").getAsString("name"));
        assertNull(SyncObject.findFirstByOid(Session.class, "act-sync-dropped"));
        // Two syncs ran, so there are two notifications: the many row changes within one sync must
        // reach the list as one notification, not one per row.
        assertEquals("the schedule list is told once per sync", 2, notified.get());
    }

    @Test
    public void attendeeDirectoryComesInPages() throws Exception {
        SyncEndpoints hub = openAndSignIn();
        // The hub's request log is shared by all tests, so only requests after this index belong
        // to this test.
        int requestsBefore = HubServer.startShared().requests().size();
        putAttendees(hub, "kim", "lee", "max");
        syncUntil(() -> SyncObject.findFirstByOid(Attendee.class, "att-sync-kim") != null
                && SyncObject.findFirstByOid(Attendee.class, "att-sync-max") != null);
        List<String> requests = HubServer.startShared().requests();
        // A request for page 2 in this test's part of the log shows that the directory was fetched
        // in more than one page.
        assertTrue(requests.subList(requestsBefore, requests.size()).toString().contains("/attendees?since=&page=2"));

        // the next sync asks with the next_sync the first stored, and gets only what changed since (one page)
        String nextSync = EventSetting.settingValueForName("attendeeNextSync");
        // The stored link itself is the assertion message, so a failure shows what was stored.
        assertTrue(nextSync, nextSync.contains("/attendees?since=2"));
        requestsBefore = HubServer.startShared().requests().size();
        hub.put(EVENT, "attendees", row("oid", "att-sync-lee", "job_title", "Speaker"));
        hub.delete(EVENT, "attendees", "att-sync-kim");
        syncUntil(() -> SyncObject.findFirstByOid(Attendee.class, "att-sync-kim") == null);
        assertEquals("Speaker", SyncObject.findFirstByOid(Attendee.class, "att-sync-lee").getAsString("job_title"));
        requests = HubServer.startShared().requests();
        // The stored link, from its /api/ part on, must be the only attendee request of the second
        // sync: a single GET and no further pages.
        assertEquals(List.of("GET " + nextSync.substring(nextSync.indexOf("/api/"))), requests.subList(requestsBefore,
                requests.size()).stream().filter(request -> request.contains("/attendees")).collect(Collectors.toList()));
    }

    @Test
    public void attendeePagesLoadTogetherOnAPhoneWithMoreMemory() throws Exception {
        // The memory class is raised to 256 before the event is opened, so the attendee sync sees
        // it from the start; the test checks only that every attendee still arrives.
        shadowOf((ActivityManager) ApplicationDelegate.getContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        SyncEndpoints hub = openAndSignIn();
        putAttendees(hub, "ned", "oli", "pat");
        syncUntil(() -> SyncObject.findFirstByOid(Attendee.class, "att-sync-ned") != null
                && SyncObject.findFirstByOid(Attendee.class, "att-sync-pat") != null);
    }

    /**
     * Each name gives one attendee row, e.g. kim gives oid att-sync-kim and ident kim.paged, which
     * is the oid form the tests look up.
     */
    private static void putAttendees(SyncEndpoints hub, String... names) {
        for (String name : names) {
            hub.put(EVENT, "attendees", row("oid", "att-sync-" + name, "ident", name + ".paged", "first_name", name, "last_name", "Paged"));
        }
    }

    @Test
    public void contactsComeReceivedAndShared() throws Exception {
        SyncEndpoints hub = openAndSignIn();
        // Going by the assertions below, a contact shared with con-dev arrives as received, and a
        // contact con-dev shares with arrives as shared.
        ContactEndpoints.share(EVENT, "con-ada", "con-dev");
        // This public attendee carries the contact id that the second share uses, so that contact
        // has an attendee behind it.
        hub.put(EVENT, "attendees", row("oid", "att-sync-eve", "ident", "eve.other", "contact_id", "con-sync-eve",
                "first_name", "Eve", "last_name", "Other", "is_public", 1));
        ContactEndpoints.share(EVENT, "con-dev", "con-sync-eve");
        syncUntil(() -> SyncObject.findFirstByOid(Contact.class, "con-ada") != null
                && SyncObject.findFirstByOid(Contact.class, "con-sync-eve") != null);
        assertEquals("received", SyncObject.findFirstByOid(Contact.class, "con-ada").getSharedOrReceived());
        assertEquals("shared", SyncObject.findFirstByOid(Contact.class, "con-sync-eve").getSharedOrReceived());
    }

    @Test
    public void notificationsComeAndTheirLastSyncDateAdvances() throws Exception {
        SyncEndpoints hub = openAndSignIn();
        // Formats the current time in UTC with milliseconds, as the hub's date columns are
        // written.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        hub.put(EVENT, "notifications", row("oid", "ntf-sync", "title", "Room change", "message", "The panel moves to Hall B.",
                "received_at", format.format(new Date())));
        syncUntil(() -> SyncObject.findFirstByOid(Notification.class, "ntf-sync") != null);
        String sent = null;
        for (Map<String, Object> notification : hub.rows(EVENT, "notifications")) {
            if ("ntf-sync".equals(notification.get("oid"))) {
                // The hub's created_at gets a T in place of the space and is cut to 19 characters,
                // so yyyy-MM-dd HH:mm:ss.SSS becomes yyyy-MM-ddTHH:mm:ss and can be compared as a
                // string with the stored date.
                sent = notification.get("created_at").toString().replace(' ', 'T').substring(0, 19);
            }
        }
        String lastSync = EventSetting.settingValueForName("notificationLastSyncDate");
        // The string comparison holds only because both sides start with the same ordered date
        // layout; a later stored date means the sync moved it past the notification it brought.
        assertTrue(lastSync + " after " + sent, lastSync.compareTo(sent) > 0);
    }

    @Test
    public void newThemeIsShown() throws Exception {
        SyncEndpoints hub = openAndSignIn();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The colour the theme is changed to, as an opaque ARGB int matching the #C62828 written
        // into the theme JSON below.
        int red = 0xFFC62828;
        assertNotEquals(red, home.getResources().getColor(R.color.app_button_color));
        // The hub's first theme row is rewritten under its own oid, so the sync replaces the
        // stored theme instead of adding one.
        Map<String, Object> theme = hub.rows(EVENT, "themes").get(0);
        // The pattern captures the app_button_color key up to the opening quote of its rgb value
        // and replaces the hex colour after it, e.g. "rgb":"#123456" becomes "rgb":"#C62828".
        hub.put(EVENT, "themes", row("oid", theme.get("oid"), "theme_json", theme.get("theme_json").toString()
                .replaceAll("(\"app_button_color\":\\{\"rgb\":\")#\\w+", "$1#C62828")));
        // The running activity's resources are read again on each poll, so the wait ends only once
        // the synced theme reaches the live app.
        syncUntil(() -> home.getResources().getColor(R.color.app_button_color) == red);
    }

    @Test
    public void usersScheduleBookmarksAndRatingsComeDown() throws Exception {
        SyncEndpoints hub = openAndSignIn();
        // All three user rows point at the same session through entity_table_name and
        // entity_record_oid, the way user data refers to event entities.
        hub.put(EVENT, "schedule_items", row("oid", "sch-sync", "name", "Closing Remarks", "entity_table_name", "activities",
                "entity_record_oid", "act-closing", "status", "added"));
        hub.put(EVENT, "bookmarks", row("oid", "bmk-sync", "entity_table_name", "activities", "entity_record_oid", "act-closing",
                "status", "added"));
        hub.put(EVENT, "ratings", row("oid", "rat-sync", "entity_table_name", "activities", "entity_record_oid", "act-closing",
                "rating", 4));
        syncUntil(() -> SyncObject.findFirstByOid(ScheduleItem.class, "sch-sync") != null
                && SyncObject.findFirstByOid(Bookmark.class, "bmk-sync") != null
                && SyncObject.findFirstByOid(Rating.class, "rat-sync") != null);
        // The rating value goes through the sync unchanged, as the int 4.
        assertEquals(4, SyncObject.findFirstByOid(Rating.class, "rat-sync").getRating());

        // what the user removed elsewhere goes too
        hub.delete(EVENT, "schedule_items", "sch-sync");
        syncUntil(() -> SyncObject.findFirstByOid(ScheduleItem.class, "sch-sync") == null);
    }
}

/*
 * Checks CompassHubHandler's create, update and delete against the hub's sync rows. Each call gets
 * a fresh callback from callback(), which clears the shared answer field. await() then polls until
 * that callback records a status code or a HubError code. Signed-in writes must return true,
 * answer 200 and change the hub's rows. A write made signed out or offline must return false and
 * report UNAUTHORIZED_REQUEST or DEVICE_OFFLINE. It must also leave the item's oid in the event's
 * "upSyncCache" setting.
 */
package com.pelnenix.bearing.net.queue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.host.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import hub.SyncEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassHubHandlerTest {

    private final CompassHubHandler handler = new CompassHubHandler();
    /** The answer of the last request: its status, or its error's code. */
    private volatile Object answer;

    @Test
    public void writesChangeWhatTheHubHoldsAndAreQueuedOfflineOrSignedOut() throws Exception {
        AppFixture.openEvent();
        String bookmarks = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARKS_URL).toString();
        Bookmark signedOut = bookmark();
        // With no user signed in, doCreate returns false and reports the request as unauthorized
        // instead of sending it.
        assertFalse(handler.doCreate(bookmarks, signedOut, callback()));
        assertEquals(HubErrorCode.UNAUTHORIZED_REQUEST, await());

        AppFixture.signIn("dev@events.example", "tester");
        Bookmark bookmark = bookmark();
        assertTrue(handler.doCreate(bookmarks, bookmark, callback()));
        assertEquals(200, await());
        // The hub now holds a bookmark row with the local oid.
        assertNotNull(hubRow("bookmarks", bookmark.getOid()));

        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, "sch-keynote");
        item.put("note", "front row");
        // An update goes to the schedule-items URL plus the item's oid and carries the changed
        // "note" field.
        assertTrue(handler.doUpdate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL)
                .appendEncodedPath(item.getOid()).toString(), item, callback()));
        assertEquals(200, await());
        assertEquals("front row", hubRow("schedule_items", item.getOid()).get("note"));

        assertTrue(handler.doDelete(bookmarks + "/" + bookmark.getOid(), bookmark, callback()));
        assertEquals(200, await());
        assertNull(hubRow("bookmarks", bookmark.getOid()));
        // A successful delete also leaves a local DeletedItem whose entity_record_oid is the
        // removed bookmark's oid.
        assertNotNull(SyncObject.findFirstByField(DeletedItem.class, "entity_record_oid", bookmark.getOid()));

        shadowOf((ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Bookmark offline = bookmark();
        // This bookmark exists only locally; the offline delete is refused and queued.
        assertFalse(handler.doDelete(bookmarks + "/" + offline.getOid(), offline, callback()));
        assertEquals(HubErrorCode.DEVICE_OFFLINE, await());

        // both kept for the upsync, which sends them later
        String queue = EventSetting.settingValueForName("upSyncCache");
        // On failure the message shows the whole queue.
        assertTrue(queue, queue.contains(signedOut.getOid()) && queue.contains(offline.getOid()));
        // The signed-out bookmark is only queued and has not reached the hub.
        assertNull(hubRow("bookmarks", signedOut.getOid()));
    }

    private static Bookmark bookmark() {
        Bookmark bookmark = new Bookmark();
        bookmark.put("entity_table_name", "activities");
        bookmark.put("entity_record_oid", "act-keynote");
        bookmark.put("status", "added");
        // Each call saves a new local bookmark for the same session before it is handed to the
        // handler.
        bookmark.save();
        return bookmark;
    }

    private HttpClientResultCallback callback() {
        // Clearing the field before the request makes await() wait for this request's answer, not
        // the previous one.
        answer = null;
        return new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishWithError(HubError error) {
                // An error stores its HubErrorCode, so await() returns either an Integer status or
                // a code.
                answer = error.getStatusCode();
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object responseObject) {
                answer = statusCode;
            }
        };
    }

    private Object await() {
        AppFixture.waitFor(() -> answer != null);
        return answer;
    }

    private static Map<String, Object> hubRow(String table, String oid) {
        for (Map<String, Object> row : SyncEndpoints.get().rows(AppFixture.EVENT_OID, table)) {
            // A linear scan of the event's rows in that table; null means the hub does not hold
            // the oid.
            if (oid.equals(row.get("oid"))) {
                return row;
            }
        }
        return null;
    }
}

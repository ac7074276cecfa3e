/*
 * Checks the attachments content provider for the open event. Empty batches, and batches for
 * another event, return null and store nothing. A single insert notifies observers of the event's
 * URI once, and a batch of an update and a delete applies both operations but notifies only once.
 * The notification count is kept in a one-element array so the anonymous observer can change it.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import com.pelnenix.host.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsContentProviderTest {

    /**
     * The authority the batches go to; applyBatch reaches the provider only when this matches the
     * provider's registered authority.
     */
    private static final String AUTHORITY = "com.pelnenix.app0V0rELgfuM.attachments.provider";

    @Test
    public void batchesAndChangesOfTheOpenEventAreStoredAndNotified() throws Exception {
        AppFixture.openEvent();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = AttachmentsContentProvider.getUri(AppFixture.EVENT_OID).build();
        // An array because a local captured by the anonymous class must be effectively final,
        // while its element can still change.
        int[] changes = {0};
        resolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        // an empty batch, and one for an event that is not open, change nothing
        assertNull(resolver.applyBatch(AUTHORITY, new ArrayList<ContentProviderOperation>()));
        Uri otherEvent = AttachmentsContentProvider.getUri("evt-other").build();
        assertNull(resolver.applyBatch(AUTHORITY, new ArrayList<ContentProviderOperation>(Arrays.asList(
                ContentProviderOperation.newInsert(otherEvent).withValue("oid", "trv-other").build()))));
        // Nothing is stored for the other event: the query gives null, not an empty cursor.
        assertNull(resolver.query(otherEvent, null, null, null, null));

        // later changes are notified
        ContentValues train = new ContentValues();
        train.put("oid", "trv-train");
        train.put("kind", "train");
        resolver.insert(uri, train);
        // One notification so far, from the insert, so neither null-returning batch notified
        // anything.
        assertEquals(1, changes[0]);
        // a batch is stored at once and notified once
        assertEquals(2, resolver.applyBatch(AUTHORITY, new ArrayList<ContentProviderOperation>(Arrays.asList(
                ContentProviderOperation.newUpdate(uri.buildUpon().appendPath("trv-train").build()).withValue("name", "Sleeper").build(),
                ContentProviderOperation.newDelete(uri.buildUpon().appendPath("trv-hotel").build()).build()))).length);
        // One more notification for the whole batch, not one per operation.
        assertEquals(2, changes[0]);
        // With the hotel entry deleted, a default query for lodging finds no rows.
        assertEquals(0, AttachmentsContentProvider.defaultQuery(resolver, AppFixture.EVENT_OID, "lodging", false).getCount());
    }
}

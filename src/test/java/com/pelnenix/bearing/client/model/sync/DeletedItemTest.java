/*
 * Checks how a deleted-item record from the hub removes local rows. Each JSON record is turned
 * into a DeletedItem by AggregateDeserializer and applied with deleteLocalItem. Deleting a session
 * also removes the schedule item and the reminder that point at it. A note's record is given by
 * its entity type, and a record for a row that does not exist changes nothing.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeletedItemTest {

    @Test
    public void serverDeletionsRemoveTheRowAndWhatHangsOnADeletedSession() throws Exception {
        AppFixture.openEvent();
        // A reminder tied to the keynote session, saved so that the session's deletion can be seen
        // to take it too.
        Reminder reminder = new Reminder();
        reminder.put("entity_table_name", "activities");
        reminder.put("entity_record_oid", "act-keynote");
        reminder.save();
        // Counted before the records are applied, so exactly one session may go and the record for
        // act-none must remove nothing.
        long sessions = SyncObject.getCount(Session.class);

        // as the hub lists them: a session by its class name, a note by its kind
        apply("{\"deleted_item\": {\"oid\": \"del-1\", \"entity_type\": \"Activity\", \"entity_oid\": \"act-keynote\"}}");
        apply("{\"deleted_item\": {\"oid\": \"del-2\", \"entity_type\": \"Note\", \"entity_oid\": \"note-keynote\"}}");
        apply("{\"deleted_item\": {\"oid\": \"del-3\", \"entity_type\": \"Activity\", \"entity_oid\": \"act-none\"}}");

        assertNull(SyncObject.findFirstByOid(Session.class, "act-keynote"));
        assertEquals(sessions - 1, SyncObject.getCount(Session.class));
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, "sch-keynote"));
        assertNull(SyncObject.findFirstByOid(Reminder.class, reminder.getOid()));
        assertNull(SyncObject.findFirstByOid(CompassItem.class, "note-keynote"));
    }

    private static void apply(String json) throws Exception {
        DeletedItem deletedItem = AggregateDeserializer.fromJSON(DeletedItem.class, new JSONObject(json));
        // Each record must deserialize; a null fails here before any deletion is tried.
        assertNotNull(deletedItem);
        deletedItem.deleteLocalItem(false);
    }
}

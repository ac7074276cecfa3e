/*
 * Checks the SyncObject base model. A new row gets an oid when saved and is found again by oid, by
 * field or by criteria. A later save replaces the stored row, matched by its key or by its oid. A
 * row round-trips through a Parcel and is turned into JSON without its local key, and dates put in
 * the event's time zone read back equal.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;

import com.pelnenix.host.AppFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncObjectTest {

    @Test
    public void rowsAreSavedAsInsertOrReplaceAndFoundAgain() throws Exception {
        AppFixture.openEvent();
        // A fixed instant, so the stored and read dates can be compared exactly.
        Date start = new Date(1799744400000L);
        ScheduleItem item = new ScheduleItem();
        item.put("name", "Lunch");
        item.putEventTimeZone("start_datetime", start);
        // save returns a positive value here, and the oid asserted below is given to the row by
        // the save.
        assertTrue(item.save() > 0);
        String oid = item.getOid();
        assertNotNull(oid);

        ScheduleItem found = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        assertEquals("Lunch", found.getAsString("name"));
        assertEquals(start, found.getAsEventDate("start_datetime"));
        // The creation time set on save is stored and read back unchanged.
        assertEquals(item.getCreatedAt(), found.getCreatedAt());

        // a save replaces the stored row, found by its key or by its oid
        found.put("name", "Long lunch");
        found.save();
        ScheduleItem sameOid = new ScheduleItem();
        sameOid.setOid(oid);
        sameOid.put("name", "Brunch");
        // A new object with the same oid replaces the stored row instead of adding one, so one row
        // remains and it holds the last name saved, Brunch.
        sameOid.save();
        assertEquals(1, SyncObject.getCount(ScheduleItem.class, "oid = '" + oid + "'"));
        List<ScheduleItem> named = SyncObject.findByCriteria(ScheduleItem.class, "name IN (?, ?)",
                new String[] {"Brunch", "Long lunch"}, "name");
        assertEquals(1, named.size());
        assertEquals("Brunch", named.get(0).getAsString("name"));

        // handed between screens and to the hub
        Parcel parcel = Parcel.obtain();
        found.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start; found still holds its in-memory
        // name, Long lunch, not the one saved later.
        parcel.setDataPosition(0);
        assertEquals("Long lunch", ScheduleItem.CREATOR.createFromParcel(parcel).getAsString("name"));
        JSONObject json = found.toJSON();
        // The local key pk is left out of the JSON, while the oid is kept.
        assertFalse(json.has("pk"));
        assertEquals(oid, json.getString("oid"));

        // the app database's rows the same way
        assertEquals("Europe/London", SyncObject.findFirstByField(Event.class, "oid", AppFixture.EVENT_OID)
                .getTimeZone().getID());

        // delete returns the number of rows removed.
        assertEquals(1, found.delete());
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, oid));
    }
}

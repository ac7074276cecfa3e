/*
 * Checks the travel data screen's list. A second flight is inserted through the attachments
 * content provider next to the bundled sample's flight and hotel, then the list's row texts are
 * compared. The rows show date headers as rows of their own, flights before hotels, and flights in
 * departure order rather than the order they were stored in.
 */
package com.pelnenix.bearing.client.eventguide.traveldata;

import android.content.ContentValues;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TravelDataActivityTest {

    @Test
    public void showsTheFlightsThenTheHotelsInDateOrderWithTheirDetails() {
        AppFixture.openEvent();
        // a flight stored after the sample's one but leaving a day earlier
        ContentValues flight = new ContentValues();
        flight.put("oid", "trv-early-flight");
        flight.put("kind", "flight");
        // Departs a day before the sample flight although it is stored after it, so its place at
        // the top shows the list sorts by date.
        flight.put("data", "{\"number\":\"SE 99\",\"departing_datetime\":\"2027-01-10 18:30:00.000\"}");
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                AttachmentsContentProvider.getUri(AppFixture.EVENT_OID).build(), flight);

        List<String> rows = AppHost.rowTexts((ListView) new AppHost().open("nx://travelData").findViewById(android.R.id.list));
        // Date headers are rows of their own among the detail rows, and dates and times are
        // formatted for the US locale.
        assertEquals("[Sunday, January 10, 2027, Flight Number | SE 99, Departure Date | Sun, Jan 10, 2027, "
                + "Departure Time | 6:30 PM, Monday, January 11, 2027, Passenger | Dev Tester]", rows.subList(0, 6).toString());
        assertEquals("Flight Number | SE 101", rows.get(7));
        // This header opens the hotel's day; the hotel's detail rows fill the rest of the list.
        assertEquals("Monday, January 11, 2027", rows.get(18));
        assertEquals("[Guest | Dev Tester, Confirmation Number | HTL-42, Hotel | Sample Hotel, Address | 1 Example Street, London, "
                + "Phone | +44 20 0000 0000, Check-In | Mon, Jan 11, 2027, Check-Out | Fri, Jan 15, 2027, Room Type | Single]",
                rows.subList(19, rows.size()).toString());
    }
}

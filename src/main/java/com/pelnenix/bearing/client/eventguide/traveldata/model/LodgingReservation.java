/*
 * Models a lodging reservation as travel data, turning its keyed values into detail rows for
 * display and ordering reservations by check-in. The header and compareTo both read check_in, so
 * the sort order matches the date the header shows. Each row comes from an inherited helper that
 * pairs a key with a label resource, in the order the calls are made.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LodgingReservation extends TravelData implements Comparable<LodgingReservation>{

    public int getIcon() {
        return R.drawable.hotel_icon;
    }

    @Override
    public List<Object> generateDetailedListItem() {
        List<Object> listItems = new ArrayList<Object>();

        TravelDataViewHeaderItem headerItem = new TravelDataViewHeaderItem.Builder()
                                                    .icon(getIcon())
                                                    .date(getCalendarFromKey("check_in"))
                                                    .build();
        listItems.add(headerItem);
        addTravelDataViewItemTypeString(listItems, "guest_name", R.string.travel_data_hotel_guest_name);
        addTravelDataViewItemTypeString(listItems, "confirmation", R.string.travel_data_hotel_booking_confirmation_number);
        addTravelDataViewItemTypeString(listItems, "lodging_name", R.string.travel_data_hotel_name);
        addTravelDataViewItemTypeString(listItems, "address", R.string.travel_data_hotel_address);
        addTravelDataViewItemTypeString(listItems, "phone_number", R.string.travel_data_hotel_phone);
        // Check-in and check-out both use flag 0 with date labels only; unlike flights, no
        // separate time rows are added.
        addTravelDataViewItemTypeCalendar(listItems, "check_in", R.string.travel_data_hotel_checkin_date, 0);
        addTravelDataViewItemTypeCalendar(listItems, "check_out", R.string.travel_data_hotel_checkout_date, 0);
        addTravelDataViewItemTypeString(listItems, "room_type", R.string.travel_data_hotel_room_type);
        addTravelDataViewItemTypeString(listItems, "roommate", R.string.travel_data_hotel_roommate);

        return listItems;
    }

    @Override
    public int compareTo(LodgingReservation another) {
        Calendar thisRelevantDate = getCalendarFromKey("check_in");
        Calendar anotherRelevantDate = another.getCalendarFromKey("check_in");

        // Reservations missing check_in sort last: 1 when only this one lacks it, -1 when only the
        // other does, 0 when both do. E.g. an ascending sort of [none, 14:00, 12:00] gives [12:00,
        // 14:00, none].
        if (null == thisRelevantDate && null != anotherRelevantDate) {
            return 1;
        } else if (null != thisRelevantDate && null == anotherRelevantDate) {
            return -1;
        } else if (null == thisRelevantDate && null == anotherRelevantDate) {
            return 0;
        } else {
            return thisRelevantDate.compareTo(anotherRelevantDate);
        }
    }

}

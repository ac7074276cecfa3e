/*
 * Models a flight itinerary as travel data, turning its keyed values into an ordered list of
 * detail rows and ordering itineraries by departure. generateDetailedListItem puts a header built
 * from the icon and the departing_datetime calendar first, then adds each row through inherited
 * helpers that read a key and pair it with a label resource. compareTo reads the same
 * departing_datetime key, so the date that sorts an itinerary is the one its header shows.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FlightItinerary extends TravelData implements Comparable<FlightItinerary>{

    public int getIcon() {
        return R.drawable.travel_icon;
    }

    @Override
    public List<Object> generateDetailedListItem() {
        // The list holds mixed item types, hence List<Object>: the header first, then one entry
        // per helper call below in call order.
        List<Object> listItems = new ArrayList<Object>();

        TravelDataViewHeaderItem headerItem = new TravelDataViewHeaderItem.Builder()
                                                    .icon(getIcon())
                                                    .date(getCalendarFromKey("departing_datetime"))
                                                    .build();
        listItems.add(headerItem);
        addTravelDataViewItemTypeString(listItems, "passenger_name", R.string.travel_data_flight_passenger_name);
        addTravelDataViewItemTypeString(listItems, "airline_name", R.string.travel_data_flight_airline);
        addTravelDataViewItemTypeString(listItems, "number", R.string.travel_data_flight_flight_number);
        addTravelDataViewItemTypeString(listItems, "confirmation", R.string.travel_data_flight_confirmation_number);
        addTravelDataViewItemTypeString(listItems, "departing_location", R.string.travel_data_flight_departing_from);
        // departing_datetime is added twice with flags 0 and 1, each paired with the date label
        // and then the time label, so one calendar yields separate date and time rows; the arrival
        // pair below follows the same pattern.
        addTravelDataViewItemTypeCalendar(listItems, "departing_datetime", R.string.travel_data_flight_departure_date, 0);
        addTravelDataViewItemTypeCalendar(listItems, "departing_datetime", R.string.travel_data_flight_departure_time, 1);
        addTravelDataViewItemTypeString(listItems, "arriving_location", R.string.travel_data_flight_arriving_to);
        addTravelDataViewItemTypeCalendar(listItems, "arriving_datetime", R.string.travel_data_flight_arrival_date, 0);
        addTravelDataViewItemTypeCalendar(listItems, "arriving_datetime", R.string.travel_data_flight_arrival_time, 1);
        addTravelDataViewItemTypeString(listItems, "class", R.string.travel_data_flight_class);
        addTravelDataViewItemTypeString(listItems, "seat", R.string.travel_data_flight_seat_number);
        addTravelDataViewItemTypeString(listItems, "note", R.string.travel_data_flight_passenger_note);

        return listItems;
    }

    @Override
    public int compareTo(FlightItinerary another) {
        Calendar thisRelevantDate = getCalendarFromKey("departing_datetime");
        Calendar anotherRelevantDate = another.getCalendarFromKey("departing_datetime");

        // Itineraries without a departure sort after dated ones: only this one missing returns 1,
        // only the other missing returns -1, both missing compare equal. E.g. an ascending sort of
        // [none, 10:00, 08:00] gives [08:00, 10:00, none].
        if (null == thisRelevantDate && null != anotherRelevantDate) {
            return 1;
        } else if (null != thisRelevantDate && null == anotherRelevantDate) {
            return -1;
        } else if (null == thisRelevantDate && null == anotherRelevantDate) {
            return 0;
        } else {
            // With both calendars present, Calendar.compareTo orders by instant, so earlier
            // departures come first.
            return thisRelevantDate.compareTo(anotherRelevantDate);
        }
    }

}

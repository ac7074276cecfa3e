/*
 * Builds a read-only list of the active event's travel bookings. onCreate asks loadRows for a flat
 * list that mixes header objects and field rows. loadRows reads the event's flight and lodging
 * attachments through the content provider, parses their JSON data, sorts each kind and expands
 * every booking into its rows. RowAdapter then draws that one shared list, picking a layout by the
 * row's class.
 */
package com.pelnenix.bearing.client.eventguide.traveldata;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.FlightItinerary;
import com.pelnenix.bearing.client.eventguide.traveldata.model.LodgingReservation;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelData;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's travel data (nx://travelData, while the feature "travel_data" is on): the flights,
 * then the hotel reservations, each in date order, from the event's attachments. Each booking
 * shows as a header with its icon and date, then a row for each of its fields.
 */
public class TravelDataActivity extends GuideActivity {

    private static final String TAG = TravelDataActivity.class.getSimpleName();

    /**
     * Shared with RowAdapter. It is filled once in onCreate before the adapter is set and is never
     * changed afterwards, so the adapter needs no change notification.
     */
    private final List<Object> rows = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.travel_data_title);
        // With attach set to true, inflate returns the container rather than the inflated layout,
        // so the lookups below search the whole container.
        View content = getLayoutInflater().inflate(R.layout.view_extras_list, (ViewGroup) findViewById(R.id.container), true);
        ListView list = (ListView) content.findViewById(android.R.id.list);
        TextView empty = (TextView) content.findViewById(android.R.id.empty);
        empty.setText(R.string.travel_data_empty);
        // The list shows the empty text whenever the adapter has no rows, for example when there
        // is no active event or the event has no bookings.
        list.setEmptyView(empty);

        // Without an active event nothing is loaded and the list shows its empty text.
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            rows.addAll(loadRows(getContentResolver(), event.getOid()));
        }
        // The adapter is set only after the rows are complete.
        list.setAdapter(new RowAdapter());
    }

    /**
     * @return the headers and rows of the event's flights, then its hotel reservations, each in
     * date order
     */
    static List<Object> loadRows(ContentResolver resolver, String eventOid) {
        // Only the "flight" and "lodging" kinds are read; attachments of any other kind are never
        // shown.
        List<FlightItinerary> flights = new ArrayList<FlightItinerary>();
        for (JSONObject data : loadData(resolver, eventOid, "flight")) {
            FlightItinerary flight = new FlightItinerary();
            flight.setData(data);
            flights.add(flight);
        }
        List<LodgingReservation> lodgings = new ArrayList<LodgingReservation>();
        for (JSONObject data : loadData(resolver, eventOid, "lodging")) {
            LodgingReservation lodging = new LodgingReservation();
            lodging.setData(data);
            lodgings.add(lodging);
        }
        // Each kind is sorted by its class's own compareTo.
        Collections.sort(flights);
        Collections.sort(lodgings);

        // All flights come before all lodgings, whatever their dates. Three flights and one hotel
        // give the flight rows first and then the hotel rows.
        List<Object> rows = new ArrayList<Object>();
        for (TravelData travelData : flights) {
            // Each booking adds its own header and rows in the order it chooses.
            rows.addAll(travelData.generateDetailedListItem());
        }
        for (TravelData travelData : lodgings) {
            rows.addAll(travelData.generateDetailedListItem());
        }
        return rows;
    }

    /** @return the data of the event's attachments of the kind */
    private static List<JSONObject> loadData(ContentResolver resolver, String eventOid, String kind) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        // Only the "data" column is requested, which is why the loop reads column 0.
        Cursor cursor = AttachmentsContentProvider.defaultQuery(resolver, eventOid, kind, new String[] {"data"}, false);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    // A null data column becomes an empty object, so that booking is still added,
                    // just with no fields.
                    items.add(new JSONObject(cursor.isNull(0) ? "{}" : cursor.getString(0)));
                } catch (JSONException e) {
                    // One unreadable attachment is logged and skipped; the other bookings still
                    // load.
                    CCLogger.warn(TAG, "loadData", "Unreadable " + kind + " attachment: " + e.getMessage());
                }
            }
            // The cursor is closed after the loop. A null cursor just yields an empty list.
            cursor.close();
        }
        return items;
    }

    /**
     * Shows a header as the booking's icon and date, a row as its label and value.
     */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, so a recycled view always comes from a row of the same kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are type 0 and everything else is type 1. This must agree with the
            // instanceof choice in getView, so convertView always has the matching layout.
            return rows.get(position) instanceof TravelDataViewHeaderItem ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is clickable or selectable; the list only displays data.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (row instanceof TravelDataViewHeaderItem) {
                TravelDataViewHeaderItem header = (TravelDataViewHeaderItem) row;
                // The subtitle is hidden only when the view is inflated. A recycled header view
                // already has it hidden, because type 0 views are only ever headers.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_guide_left_image, parent, false);
                    convertView.findViewById(R.id.list_item_subtitle).setVisibility(View.GONE);
                }
                ((ImageView) convertView.findViewById(R.id.list_item_async_image)).setImageResource(header.getIcon());
                ((TextView) convertView.findViewById(R.id.list_item_title)).setText(header.getDate() == null ? ""
                        : TravelData.format(header.getDate(), "EEEE, MMMM d, yyyy"));
            } else {
                // Every non-header row is expected to be a TravelData.ViewItem; any other class
                // would throw a ClassCastException here.
                TravelData.ViewItem item = (TravelData.ViewItem) row;
                if (convertView == null) {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getLabelRes());
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getValue());
            }
            return convertView;
        }
    }
}

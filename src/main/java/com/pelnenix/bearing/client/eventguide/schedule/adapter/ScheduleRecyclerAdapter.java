/*
 * Binds the rows of a schedule cursor to list items: name, start and end time in the selected
 * event's time zone, place, and track colour. It also shows a star that reports taps to a
 * listener. The cursor is set from outside and read by position, and each bind moves it to its row
 * first. The Model turns the current row into the nx link that a tap opens.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;

/**
 * Rows of a schedule cursor (the "activity-tracks" list): name, time, place and track colour, and
 * a star to add the session to my schedule or remove it. A tap opens the row's link.
 */
public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<ScheduleRecyclerAdapter.ViewHolder> {

    private static final String TAG = ScheduleRecyclerAdapter.class.getSimpleName();

    /**
     * What a row leads to.
     */
    public interface Model {
        /** @return the nx link the row at the cursor's position opens */
        String getNxUrl(Cursor cursor);
    }

    /**
     * Rows of sessions: each opens the session's detail.
     */
    public static class ScheduleAdapterModel implements Model {
        @Override
        public String getNxUrl(Cursor cursor) {
            return NavigatorUrl.detailUrlWithTableNameAndOid("activities", cursor.getString(cursor.getColumnIndex("oid")));
        }
    }

    /**
     * Told when a row's star is tapped.
     */
    public interface OnScheduleToggleListener {
        /** @param isScheduled whether the session was in my schedule before the tap */
        void onScheduleToggle(String oid, boolean isScheduled);
    }

    private final Model model;
    private final OnScheduleToggleListener toggleListener;
    /**
     * The cursor is not owned here: setCursor swaps it without closing the old one.
     */
    private Cursor cursor;

    /**
     * @param toggleListener told of star taps, or null for rows without a star
     */
    public ScheduleRecyclerAdapter(Model model, OnScheduleToggleListener toggleListener) {
        this.model = model;
        this.toggleListener = toggleListener;
    }

    /** Shows the cursor's rows (none for null); the cursor stays its owner's to close. */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so a cursor its owner closed shows no rows and is never
        // read.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every read below, including the one in getNxUrl, uses the cursor's current row, so the
        // move must come first.
        cursor.moveToPosition(position);
        // The oid and link are read now and captured by the listeners, because the shared cursor
        // will have moved to other rows by the time of a tap.
        final String oid = string("oid");
        final String url = model.getNxUrl(cursor);
        holder.name.setText(string("activity_name"));
        holder.time.setText(DateUtility.formatDisplayableStartAndEndTime(
                SyncDateHelper.getDate(string("start_datetime"), Event.getSelectedEventTimeZone()),
                SyncDateHelper.getDate(string("end_datetime"), Event.getSelectedEventTimeZone())));
        holder.location.setText(string("location_name"));
        String trackColor = string("track_color");
        // An empty or missing colour leaves the stripe transparent; otherwise the text is parsed
        // as a colour string such as "#3366CC".
        holder.track.setBackgroundColor(TextUtils.isEmpty(trackColor) ? Color.TRANSPARENT : Color.parseColor(trackColor));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext().startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), url));
            }
        });

        // Only the text "1" counts as scheduled; null, a missing column or "0" show the empty
        // star.
        final boolean isScheduled = "1".equals(string("is_scheduled"));
        // Without a listener the star is hidden, so its click listener below is never reached.
        holder.star.setVisibility(toggleListener == null ? View.GONE : View.VISIBLE);
        holder.star.setImageResource(isScheduled ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        holder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the state as it was when the row was bound, not as it is after
                // the tap.
                toggleListener.onScheduleToggle(oid, isScheduled);
            }
        });
    }

    /** @return the column's text in the cursor's current row, null when the column is missing */
    private String string(String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives -1 from getColumnIndex, so a cursor without a column shows an
        // empty field instead of failing.
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * Views of a row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View track;
        final TextView name;
        final TextView time;
        final TextView location;
        final ImageButton star;

        ViewHolder(View view) {
            super(view);
            track = view.findViewById(R.id.schedule_item_track);
            name = (TextView) view.findViewById(R.id.schedule_item_name);
            time = (TextView) view.findViewById(R.id.schedule_item_time);
            location = (TextView) view.findViewById(R.id.schedule_item_location);
            star = (ImageButton) view.findViewById(R.id.schedule_item_star);
        }
    }
}

/*
 * Binds rows of a merged cursor of locations, organizations and activities to list rows. getView
 * inflates or reuses a row view and caches its child views in a ViewHolder kept as the view's tag.
 * fillView then reads the model's cursor at that position, copies the row into ContentValues, and
 * sets the title and the subtitle. The kind of row is told by which name column is present.
 * getName uses that rule, and so does the static generateUrl, which the fragment calls to build a
 * navigation URL for a clicked row.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.controller.list.AListWithPendingViewAdapter;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.TimeZone;

public class ItemsAtLocationAdapter extends AListWithPendingViewAdapter {
    /**
     * Stored on the row view's tag, so findViewById runs once for each inflated view rather than
     * on every bind.
     */
    protected static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
    }
    TimeZone timeZone;

    public ItemsAtLocationAdapter() {
        super();
        timeZone = Event.getSelectedEventTimeZone();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // If the parent has no context, or inflation yields nothing, getView returns null
            // instead of a row.
            final Context justGotAttached = parent.getContext();
            if (justGotAttached == null) {
                return null;
            }
            convertView = LayoutInflater.from(justGotAttached).inflate(R.layout.list_item_guide_left_image, parent, false);
            if (convertView == null) {
                return null;
            }
        }
        // A reused view already carries a holder, so only freshly inflated views need their
        // children looked up.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.list_item_subtitle);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_item_async_image);
            convertView.setTag(holder);
        }

        fillView(position, (CursorModel<?>) getModel(), holder);

        return convertView;
    }

    /**
     * When the model is null or the position gives no cursor, the holder is left untouched, so a
     * reused row keeps its previous text.
     */
    private ViewHolder fillView(int position, final CursorModel<?> model, ViewHolder holder) {
        if(model == null) {
            return holder;
        }
        Object cursorObject = model.getItem(position);
        if (cursorObject instanceof Cursor) {
            Cursor cursor = (Cursor) model.getItem(position);

            ContentValues cv = new ContentValues();
            DatabaseQueryHelper.cursorRowToContentValues(cursor, cv);
            String name = getName(cv);
            holder.title.setText(name);

            String dates = getFormattedStartEndDate(cv);
            holder.subtitle.setText(dates);
            // Locations and organizations get a null date string, so their subtitle is removed
            // from the layout rather than left blank.
            holder.subtitle.setVisibility(TextUtils.isEmpty(dates) ? View.GONE : View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
        }
        return holder;
    }

    /**
     * A row with name is a location, a row with organization_name is an organization, and anything
     * else is read as an activity. For example, a row holding only activity_name, oid and dates
     * yields its activity_name.
     */
    protected String getName(ContentValues cv){
        return cv.containsKey("name") ? cv.getAsString("name")
                : cv.containsKey("organization_name") ? cv.getAsString("organization_name") : cv.getAsString("activity_name");
    }

    protected String getFormattedStartEndDate(ContentValues cv){
        if(!cv.containsKey("activity_name")){
            return null;
        }
        String start =  cv.getAsString("start_datetime");
        String end =  cv.getAsString("end_datetime");
        return DateUtility.formatDisplayableStartAndEndDate(start, end);
    }

    public static String generateUrl(final ContentValues values){
        final String tableName = values.containsKey("name") ? "locations"
                : values.containsKey("organization_name") ? "organizations" : "activities";
        final String baseTableName = EntityMetadata.baseTableNameFor(tableName);
        final String oid = values.getAsString("oid");
        final String toReturn;
        if (baseTableName.equals("maps")) {
            toReturn = String.format("%s/?tableName=%s&oid=%s", "nx://map", baseTableName, oid);
        } else {
            toReturn = String.format("%s/?tableName=%s&oid=%s", "nx://detail", baseTableName, oid);
        }
        return toReturn;
    }
}

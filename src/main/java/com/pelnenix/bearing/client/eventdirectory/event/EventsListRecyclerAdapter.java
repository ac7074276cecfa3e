/*
 * Shows the loader's merged list in a `RecyclerView`: `Calendar` entries become month header rows,
 * `LightWeightEvent` entries become event rows, and a spinner row is appended while more pages
 * remain. View types are the layout resource ids themselves, so `onCreateViewHolder` inflates the
 * type directly and picks the matching holder. Event rows change their button text and colours
 * depending on whether the event's oid is in the downloaded set. Clicks go to an `IEventAction`
 * listener for open or delete. `removeAnEvent` deletes a row and also drops its month header when
 * no other event remains under it.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EventsListRecyclerAdapter extends RecyclerView.Adapter<EventsListRecyclerAdapter.ViewHolder>
{
    /**
     * Mixed list of `Calendar` headers and `LightWeightEvent` items, in display order.
     */
    private List<Object> data;
    /**
     * Oids of events already downloaded; null is treated as none downloaded.
     */
    private Set<String> downloadedEventOids;
    /**
     * When true, one extra spinner row follows the data.
     */
    private boolean hasMore;
    private IEventAction eventActionListener;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        View view;

        public ViewHolder(View view)
        {
            super(view);
            this.view = view;
        }
    }

    public static class HeaderViewHolder extends ViewHolder
    {
        TextView title;

        public HeaderViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.list_header_title);
        }
    }

    /**
     * Non-static so it can be built per row with the adapter's listener.
     */
    public class ItemViewHolder extends ViewHolder implements View.OnClickListener, ISwipable, Extension
    {
        /**
         * Both values are saved by `bindView` so that clicks and swipes act on the row's current
         * event.
         */
        private boolean isDownloaded;
        private LightWeightEvent item;

        View contentView;
        ImageView eventIcon;
        TextView eventName;
        TextView eventLocality;
        TextView eventTime;
        StyledMaterialButton actionButton;
        View divider;
        IEventAction eventActionListener;
        View     actionDelete;

        public ItemViewHolder(View view, IEventAction eventActionListener)
        {
            super(view);
            contentView =  view.findViewById(R.id.content_view);
            contentView.setClickable(true);
            actionDelete = view.findViewById(R.id.action_delete);
            eventIcon = (ImageView) view.findViewById(R.id.event_icon);
            eventName = (TextView) view.findViewById(R.id.event_name);
            eventLocality = (TextView) view.findViewById(R.id.event_locality);
            eventTime = (TextView) view.findViewById(R.id.event_time);
            actionButton = (StyledMaterialButton) view.findViewById(R.id.event_action_button);
            divider = view.findViewById(R.id.divider);
            this.eventActionListener = eventActionListener;

            // One listener handles both the open/download button and the delete action, telling
            // them apart by view id.
            actionButton.setOnClickListener(this);
            actionDelete.setOnClickListener(this);
        }

        public void bindView(LightWeightEvent item, boolean isDownloaded, boolean showDivider)
        {
            Context context = itemView.getContext();
            this.eventName.setText(item.getName());
            this.eventLocality.setText(item.getLocality());

            // Asks the platform for the locale's ordering of month, day and year, so the range
            // reads naturally in each locale.
            String bestDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
            SimpleDateFormat formatter = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());

            String startDate = formatter.format(item.getStartDate().getTime());
            String endDate = formatter.format(item.getEndDate().getTime());
            this.eventTime.setText(startDate + " - " + endDate);

            Glide.with(eventIcon.getContext())
                    .load(BucketUtil.parseBucketFlag(item.getIconUrl()))
                    .fitCenter()
                    .placeholder(com.pelnenix.bearing.R.drawable.ic_default)
                    .error(com.pelnenix.bearing.R.drawable.ic_default)
                    .into(eventIcon);

            // Downloaded events get a grey "open" button; others get the app's button colours and
            // a "download" label. In both cases, preview events use the preview variant of the
            // text.
            if (isDownloaded)
            {
                actionButton.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
                actionButton.setStyledBackgroundColor(R.color.cc_light_grey);

                if (item.getIsPreview())
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_open));
                else
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_open));
            }
            else
            {
                actionButton.setTextColor(context.getResources().getColor(R.color.app_button_text_color));
                actionButton.setStyledBackgroundColor(R.color.app_button_color);

                if (item.getIsPreview())
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_download));
                else
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_download));
            }

            // The divider is hidden on the last event before a header, since the header already
            // separates the groups.
            if(showDivider)
                divider.setVisibility(View.VISIBLE);
            else
                divider.setVisibility(View.GONE);
            this.isDownloaded = isDownloaded;
            this.item = item;
        }

        @Override
        public void onClick(View v)
        {
            if (eventActionListener != null)
            {
                switch (v.getId())
                {
                case R.id.action_delete:
                    // Delete does nothing for an event that is not downloaded.
                    if(isDownloaded)
                        eventActionListener.deleteEvent(item);
                    break;
                case R.id.event_action_button:
                    eventActionListener.openEvent(item, isDownloaded);
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public boolean isSwipable()
        {
            // Only downloaded events can be swiped to reveal delete.
            return isDownloaded;
        }

        @Override
        public View getContentView()
        {
            return contentView;
        }

        @Override
        public float getActionWidth()
        {
            // Reports the delete view's current measured width, which is 0 until it has been laid
            // out.
            return actionDelete.getWidth();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // `viewType` is a layout id from `getItemViewType`, so it is inflated as-is.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        ViewHolder holder;
        switch (viewType) {
            case R.layout.events_list_header:
                holder = new HeaderViewHolder(view);
                break;
            case R.layout.events_list_item:
                holder = new ItemViewHolder(view, eventActionListener);
                break;
            default:
                // Covers the load-more spinner layout, which needs no binding.
                holder = new ViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            String bestDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy");
            SimpleDateFormat formatter = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());

            Calendar calendar = (Calendar)data.get(position);
            ((HeaderViewHolder)holder).title.setText(formatter.format(calendar.getTime()));
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder hHolder = (ItemViewHolder)holder;
            LightWeightEvent item = (LightWeightEvent) data.get(position);
            // For the final event, `position + 1` is past the data and maps to the spinner type,
            // so that row still shows its divider.
            boolean nextIsHeader = getItemViewType(position + 1) == R.layout.events_list_header;
            // Downloaded state is looked up by oid on every bind, so `swapDownloadedEvent` takes
            // effect after a full refresh.
            hHolder.bindView(item, downloadedEventOids != null && downloadedEventOids.contains(item.getOid()), !nextIsHeader);
        }
    }

    @Override
    public int getItemCount() {
        // With a null list and `hasMore` set, the count is 1: just the spinner.
        int count = data == null ? 0 : data.size();

        if (hasMore)
            count++;

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position outside the data, including -1 and the spinner slot, reports the spinner
        // type; `removeAnEvent` relies on this at list edges.
        if (data == null || position > data.size() - 1 || position < 0) {
            return R.layout.sw_load_more_spinner;
        }

        Object obj = data.get(position);

        if (obj instanceof Calendar) {
            return R.layout.events_list_header;
        }
        else
        {
            return R.layout.events_list_item;

        }
    }

    public void setHasMore(boolean hasMore) {
        boolean hadMore = this.hasMore;
        this.hasMore = hasMore;
        // The spinner row, after the data, comes or goes with the flag.
        int spinnerPosition = data == null ? 0 : data.size();
        if (hadMore && !hasMore) {
            notifyItemRemoved(spinnerPosition);
        } else if (!hadMore && hasMore) {
            notifyItemInserted(spinnerPosition);
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * The list is used directly, not copied, so `removeAnEvent` changes the caller's list too.
     */
    public void swapData(List<Object> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void swapDownloadedEvent(Set<String> downloadedEvent)
    {
        this.downloadedEventOids = downloadedEvent;
        notifyDataSetChanged();
    }

    public void setEventActionListener(IEventAction eventActionListener)
    {
        this.eventActionListener = eventActionListener;
    }

    /**
     * Example: data is [header, event] and the event at index 1 is removed. Index 0 is a header
     * and index 2 maps to the spinner type, so it was the month's only event. Both rows are
     * removed and the range (0, 2) is notified.
     */
    public void removeAnEvent(LightWeightEvent item)
    {
        int position = getItemPosition(item);
        if (position != -1)
        {
            int positionStart = position;
            int itemCount = 1;
            int prevIndex, nextIndex;
            prevIndex = positionStart - 1;
            nextIndex = positionStart + 1;
            // Neighbours are checked before removal, while the indices still refer to the original
            // rows.
            boolean isLastEvent = (getItemViewType(prevIndex) != R.layout.events_list_item) && (getItemViewType(nextIndex) != R.layout.events_list_item);
            data.remove(position);
            if (isLastEvent)
            {
                if ((prevIndex >= 0) && (getItemViewType(prevIndex) == R.layout.events_list_header))
                {
                    // Removing the earlier index after the later one leaves this index still
                    // valid.
                    data.remove(prevIndex);
                    positionStart = prevIndex;
                    itemCount++;
                }
            }
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    /**
     * Matches by oid rather than identity, so another instance of the same event is found; returns
     * -1 when the data is null or has no match.
     */
    public int getItemPosition(LightWeightEvent item)
    {
        int position = -1;
        if (null == data)
        {
            return position;
        }
        for (int i = 0; i < data.size(); i++)
        {
            Object o = data.get(i);
            if (o instanceof LightWeightEvent)
            {
                LightWeightEvent temp = (LightWeightEvent)o;
                if(temp.getOid().equals(item.getOid()))
                    return i;
            }
        }
        return position;
    }
}

package com.pelnenix.bearing.client.eventguide.model.list;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem.ListItemType;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItem.TimeInterval;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the hourly schedule list data, split into one-hour sections, for use by a sectioned list adapter.
 */
public class HourlyScheduleItemModel extends Model<List<ListItem<ScheduleItem>>> implements Parcelable, ISectionedModel
{
    final static String TAG                                                                 = HourlyScheduleItemModel.class.getSimpleName();
    final static boolean DEBUG                                                              = DebugConstants.DEBUG_SCHEDULE;

    /** this is used to hold the entire set of hourly sections derived from 24 hours */
    private static List<ListItem<ScheduleItem>> defaultScheduleListData;
    /** this is used as the base list from which data pulled from the db is either inserted into or replaced */
    volatile List<ListItem<ScheduleItem>> _data;
    String                              _search;
    MyScheduleHandler                   handler           = new MyScheduleHandler();
    /** used only for quick look up purposes */
    private Map<String, Map<TimeInterval, List<ScheduleItem>>> groupedScheduleItems = new HashMap<String, Map<TimeInterval, List<ScheduleItem>>>();
    boolean isDetailView                                                               = false;
    /**
     * This is static as well. It is cleared and refilled whenever any instance is read from a
     * parcel.
     */
    public static List<ScheduleItem> expandedScheduleItems = new ArrayList<ScheduleItem>();

    /**
     * Creates a model with the default schedule list data, which includes 24 one-hour sections marked with (AM/PM)
     */
    public HourlyScheduleItemModel()
    {
        super();
        defaultScheduleListData = getHourlySections();
        _data = getHourlySections();
    }

    public HourlyScheduleItemModel(Parcel parcel)
    {
        super();
        readFromParcel(parcel);
        // The hour sections are built only for the non-detail view. A detail-view model restored
        // from a parcel keeps _data null, and getCount then returns 0.
        if(!isDetailView)
        {
            defaultScheduleListData = getHourlySections();
            _data = getHourlySections();
        }
    }

    /**
     * Used to specify the amount of list item present in this model
     */
    @Override
    public int getCount()
    {
        return (_data != null ? _data.size() : 0);
    }

    @Override
    public ListItem<ScheduleItem> getItem(int position)
    {
        return (_data != null ? _data.get(position) : null);
    }

    @Override
    public void loadWithMore(boolean more)
    {
        refreshData(null);
    }

    @Override
    public boolean isEmpty()
    {
        // False while a reload is pending or when there is any data. The 48 default rows make it
        // false for a normal model.
        return (getState() != ModelState.needsReload && _data.size() == 0);
    }

    @Override
    public boolean hasMore()
    {
        return false;
    }

    @Override
    public String getHeaderStringForPosition(int position)
    {
        return _data.get(position).getSectionHeader();
    }

    /**
     * Kicks off an async task that loads the hourly data from the DB and merges it into the hour sections.
     */
    public synchronized void refreshData(ADataSourceAdapter adapter)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {

                // The rows are expected in hour order. The loop below keeps moving the same
                // position forward and never rewinds it.
                List<ScheduleItem> items = handler.getMySchedule(_search);
                // The rows go into a copy of the shared hour sections, so a later refresh starts
                // again from the default rows and the list being shown is never changed.
                List<ListItem<ScheduleItem>> rows = new ArrayList<ListItem<ScheduleItem>>(getHourlySections());
                int next = 0;

                if(!items.isEmpty())
                {
                    // the default schedule data with the initialized view holders
                    for(int i = 0; i < rows.size(); i++)
                    {
                        boolean isHeader = ((rows.get(i)).getListItemType() == ListItemType.SECTION_HEADER);
                        if(isHeader)
                        {
                            ListItem<ScheduleItem> defaultListItem = rows.get(i);
                            // scroll thru the cursor to match the hour header with the hour cursor item
                            String headerString = defaultListItem.getSectionHeader();
                            while(next < items.size() && headerString != null
                                    && headerString.equals(DateUtility.formattedTimestamp("h a", items.get(next).getStartDatetime())))
                            {
                                // if there is a match, add that item to the next index. Index moves onto the added item, so
                                // the hour's next item goes after it and the loop then passes the hour's placeholder
                                rows.add(i + 1, new ListItem<ScheduleItem>(ListItemType.LIST_ITEM,
                                                                                         headerString,
                                                                                         items.get(next++)));
                                i++;
                            }
                        }
                    }
                }

                // The finished rows are published whole through the volatile field.
                _data = rows;

                // initializes the grouped items map in a different thread
                initGroupedScheduleItems(expandedScheduleItems);

                return null;
            }
        };
        if(!(task instanceof AsyncTask))
            task.execute();
        else
            AsyncTaskInstrumentation.execute(task);
    }

    /**
     * Returns the hour list data for the corresponding day with a one hour increment.
     */
    final List<ListItem<ScheduleItem>> getHourlySections()
    {
        Resources resources = ApplicationDelegate.getContext().getResources();
        
        // The list is built only once per process. Later calls return the same shared list, so
        // both fields point at one object.
        if(defaultScheduleListData == null)
        {
            defaultScheduleListData = new ArrayList<ListItem<ScheduleItem>>();

            // It builds 48 rows, a header and a placeholder item for each hour, with labels such
            // as 12 AM for i=0, 1 PM for i=13 and 12 PM for i=12.
            for(int i = 0; i < 24; i++)
            {
                int hour = i;

                String meridian = resources.getString(R.string.my_schedule_meridian_am);
                if(i > 11)
                    meridian = resources.getString(R.string.my_schedule_meridian_pm);

                if(hour > 12)
                    hour = i - 12;
                if(i == 0)
                    hour = 12;

                String hourString = resources.getString(R.string.my_schedule_hour_format, hour, meridian);
                defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItemType.SECTION_HEADER, hourString, null));
                defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItemType.LIST_ITEM, hourString, null));
            }
        }

        return defaultScheduleListData;
    }

    /**
     * Used to specify a query to get data from the DB
     */
    public void setQuery(String query)
    {
        _search = query;
    }

    /**
     * Gets the query used to get data
     */
    public String getQuery()
    {
        return _search;
    }

    @Override
    protected void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);

        expandedScheduleItems.clear();
        // The field order must match writeToParcel: the superclass fields, then the detail flag as
        // 0 or 1, then the item array.
        isDetailView = parcel.readInt() == 1;
        Parcelable[] list = parcel.readParcelableArray(HourlyScheduleItemModel.class.getClassLoader());
        List<Parcelable> parcList = new ArrayList<Parcelable>();
        parcList = Arrays.asList(list);
        for(Parcelable parcelable : parcList)
        {
            expandedScheduleItems.add((ScheduleItem) parcelable);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);
        
        parcel.writeInt(isDetailView ? 1 : 0);
        ScheduleItem[] list = expandedScheduleItems.toArray(new ScheduleItem[] {});
        parcel.writeParcelableArray(list, i);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public final static Object lock;
    static
    {
        lock = new Object();
    };

    final void initGroupedScheduleItems(List<ScheduleItem> searchResults)
    {
        if(searchResults != null)
        {
            if(groupedScheduleItems == null)
            {
                groupedScheduleItems = new HashMap<String, Map<TimeInterval, List<ScheduleItem>>>();
            }

            // The shared static lock guards the map rebuild across all instances.
            synchronized(lock)
            {
                groupedScheduleItems.clear();
                for(ScheduleItem scheduleItem : searchResults)
                {
                    if(scheduleItem != null)
                    {
                        Date startDate = scheduleItem.getStartDatetime();
                        String dateComponent = DateUtility.formattedTimestamp("yyyy-MM-dd", startDate);
                        String hourComponent = DateUtility.formattedTimestamp("h a", startDate);
                        // The key is the date followed by the hour with no separator, for example
                        // 2020-01-01 plus 9 AM. getGroupedScheduleItems has to be given parts in
                        // exactly these formats.
                        String dateAndHour = dateComponent + hourComponent;

                        Map<TimeInterval, List<ScheduleItem>> itemsGroupedByTimeInterval = groupedScheduleItems.get(dateAndHour);

                        if(itemsGroupedByTimeInterval == null)
                        {
                            itemsGroupedByTimeInterval = new HashMap<TimeInterval, List<ScheduleItem>>();
                            groupedScheduleItems.put(dateAndHour, itemsGroupedByTimeInterval);
                        }

                        TimeInterval timeInterval = scheduleItem.getStartTimeInterval();

                        // An item with no start interval still creates its hour bucket, but it is
                        // not added to it.
                        if(timeInterval != null)
                        {
                            if(itemsGroupedByTimeInterval.get(timeInterval) == null)
                            {
                                List<ScheduleItem> itemsGroupedByTime = new ArrayList<ScheduleItem>();
                                itemsGroupedByTimeInterval.put(timeInterval, itemsGroupedByTime);
                            }

                            itemsGroupedByTimeInterval.get(timeInterval).add(scheduleItem);
                        }
                    }
                }
            }
        }
    }

    public Map<TimeInterval, List<ScheduleItem>> getGroupedScheduleItems(String day, String hour)
    {
        // This returns null for an hour with no items. It reads without taking the lock.
        return groupedScheduleItems.get(day + hour);
    }

    public static final Parcelable.Creator<HourlyScheduleItemModel> CREATOR = new Parcelable.Creator<HourlyScheduleItemModel>()
    {
        public HourlyScheduleItemModel createFromParcel(Parcel parcel)
        {
            return new HourlyScheduleItemModel(parcel);
        }

        @Override
        public HourlyScheduleItemModel[] newArray(int size)
        {
            return new HourlyScheduleItemModel[size];
        }
    };
}

/*
 * Adapts two models to an expandable list: group 0 is the home model and group 1 the event guide
 * model. attach builds the adapter for the active event, sets it as the list's click and expand
 * listener, and starts the first background load. Each finished load or badge change comes back
 * through onUriChanged, which redraws the list. Clicks close the drawer and hand the entry's url
 * and launch item to the activity. release must be called to stop the event guide model's
 * listeners.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONObject;

/**
 * The side navigation of an event screen: the Home entry, then the Event Guide section with the
 * launch items the user may see (the badgeable ones with the count of pending notifications). The
 * section stays open or closed per event as the user left it.
 */
public class SideNavigationAdapter extends BaseExpandableListAdapter implements UriChangeObserver,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

    /**
     * Group positions, which also serve as group ids and group view types.
     */
    private static final int HOME = 0;
    private static final int EVENT_GUIDE = 1;

    private final GuideActivity activity;
    private final DrawerLayout drawer;
    private final HomeItemsModel homeItems;
    private final EventGuideItemsModel eventGuideItems;
    private final ColorSetter colorSetter;

    /**
     * Private, so adapters are made through attach, which also wires up the list. The event may be
     * null; the badgeable model then watches only broadcasts.
     */
    private SideNavigationAdapter(GuideActivity activity, DrawerLayout drawer) {
        this.activity = activity;
        this.drawer = drawer;
        Event event = ActiveEventHelper.getActiveEvent(activity);
        homeItems = new HomeItemsModel(activity.getResources(), event);
        eventGuideItems = new EventGuideItemsModel(activity.getResources(), event, this,
                LocalBroadcastManager.getInstance(activity));
        colorSetter = new ColorSetter(activity.getResources().getColor(R.color.cc_dark_grey));
    }

    /**
     * Shows the side navigation in the list of the drawer and loads its entries.
     */
    public static SideNavigationAdapter attach(GuideActivity activity, DrawerLayout drawer, ExpandableListView list) {
        SideNavigationAdapter adapter = new SideNavigationAdapter(activity, drawer);
        list.setAdapter(adapter);
        // The group is expanded before the listeners are set, so this first expand does not call
        // onExpanded.
        if (adapter.eventGuideItems.getExpandedState()) {
            list.expandGroup(EVENT_GUIDE);
        }
        list.setOnGroupClickListener(adapter);
        list.setOnChildClickListener(adapter);
        list.setOnGroupExpandListener(adapter);
        list.setOnGroupCollapseListener(adapter);
        // The event guide group shows no children until this load finishes and onUriChanged
        // redraws the list.
        adapter.eventGuideItems.asyncLoadWithMore();
        return adapter;
    }

    /** Stops watching the entries' data. */
    public void release() {
        eventGuideItems.release();
    }

    @Override
    public void onUriChanged() {
        // Called on the main thread, from the model's onPostExecute and from its receiver when the
        // unread count changes.
        notifyDataSetChanged();
    }

    private NavigationItemsModel getModel(int groupPosition) {
        // Any position other than HOME maps to the event guide model.
        return groupPosition == HOME ? homeItems : eventGuideItems;
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts whatever the model loaded last.
        return getModel(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getModel(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getModel(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, and hasStableIds is false because the entries can change on every
        // reload.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        // Two types, so the list never recycles one model's header view for the other model's
        // header.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The model draws its own header and reuses convertView only among headers of the same
        // type.
        return getModel(groupPosition).bindHeaderView(LayoutInflater.from(parent.getContext()), convertView, parent,
                colorSetter, isExpanded);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_extras_nav_item,
                    parent, false);
        }
        // A missing image_name gives a null key, and a missing title gives an empty string.
        JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
        ((LaunchIconImageView) convertView.findViewById(R.id.side_nav_item_icon)).setKey(item.optString("image_name", null));
        ((TextView) convertView.findViewById(R.id.side_nav_item_title)).setText(item.optString("title"));
        // Launch items are looked up by oid in the event guide model for entries of either group.
        // An entry whose oid matches no launch item gets no badge.
        LaunchItem launchItem = eventGuideItems.getLaunchItem(item.optString("oid"));
        // Example: a badgeable item with 3 pending notifications shows BadgeCounter's text for 3,
        // while a count of 0 hides the badge.
        int count = launchItem != null && launchItem.isBadgeable() ? eventGuideItems.getBadgeCount() : 0;
        TextView badge = (TextView) convertView.findViewById(R.id.side_nav_item_badge);
        badge.setText(BadgeCounter.getCountString(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets the list expand or collapse the event guide group as usual.
        if (groupPosition != HOME) {
            return false;
        }
        // The home header works as a button and opens the home url. Returning true stops the list
        // from expanding it.
        open(homeItems.getHomeButtonItem().optString("url"), null);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
        // The launch item is null when the entry's oid matches none, and it is passed on as null.
        open(item.optString("url"), eventGuideItems.getLaunchItem(item.optString("oid")));
        return true;
    }

    private void open(String url, LaunchItem launchItem) {
        // The drawer is closed before navigating.
        drawer.closeDrawers();
        activity.handleNavigation(url, launchItem);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        getModel(groupPosition).onExpanded();
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        getModel(groupPosition).onCollapsed();
    }
}

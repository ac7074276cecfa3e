/*
 * Supplies the event guide section of the side navigation. Each load turns every viewable launch
 * item into a list item and indexes it by oid, so getLaunchItem returns only items from the latest
 * load. The collapsed or expanded state is saved per event in preferences and read back to restore
 * the section.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class EventGuideItemsModel extends BadgeableNavigationItemsModel {

    /**
     * Keyed by launch item oid, and cleared and refilled together with the list on every load.
     */
    private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<String, LaunchItem>();
    /**
     * Instance initializers run after the superclass constructor, so getResources() here relies on
     * resources the super constructor has already received.
     */
    private final String eventGuideSection = getResources().getString(R.string.side_nav_event_guide);

    EventGuideItemsModel(Resources resources, Event event, UriChangeObserver uriChangeObserver, LocalBroadcastManager broadcastManager) {
        super(resources, event, uriChangeObserver, broadcastManager);
    }

    @Override
    public void onCollapsed() {
        super.onCollapsed();

        if (getEvent() != null) {
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", false);
        }
    }

    @Override
    public void onExpanded() {
        super.onExpanded();

        if (getEvent() != null) {
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", true);
        }
    }

    @Override
    public boolean getExpandedState () {
        // With no event the section defaults to expanded. Otherwise the stored per-event
        // preference decides.
        boolean isExpanded = true;

        if (getEvent() != null) {
            isExpanded = PreferencesHelper.getBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded");
        }

        return isExpanded;
    }

    @Override
    public String getSectionTitle() {
        return eventGuideSection;
    }

    LaunchItem getLaunchItem(String oid) {
        return launchItemMap.get(oid);
    }

    @Override
    protected Builder loadWithMore() {
        Builder listBuilder = new Builder();

        List<LaunchItem> launchItems = LaunchItem.getAllViewableItems();
        // Clearing first drops items that are no longer viewable. A null list leaves both the map
        // and the builder empty.
        launchItemMap.clear();
        if(launchItems != null) {
            for (LaunchItem item : launchItems) {
                launchItemMap.put(item.getOid(), item);
                listBuilder.buildListItem(item);
            }
        }

        return  listBuilder;
    }

    private static class Builder extends NavigationItemsModel.Builder {
        /**
         * Adds the oid, both icon names and a launch_item flag to the base item. A JSON failure is
         * logged, and the partly filled item is still returned.
         */
        JSONObject buildListItem(LaunchItem item) {
            JSONObject jsonItem = createListItem(item.getDisplayName(), item.getUrl(), true);
            try {
                jsonItem.put("oid", item.getOid());
                jsonItem.put("image_name", item.getIconName());
                jsonItem.put("fallback_image", item.getThemedIconName());
                jsonItem.put("launch_item", true);
            } catch (JSONException e) {
                CCLogger.error(this.getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
            }
            return jsonItem;
        }
    }
}

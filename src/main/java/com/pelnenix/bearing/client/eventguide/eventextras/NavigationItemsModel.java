/*
 * Subclasses build their entries in loadWithMore with a Builder, and setItems swaps the builder's
 * list in as the entries the adapter reads. The base class also inflates or reuses a header view
 * showing getSectionTitle. It offers empty hooks for opening and closing the section, which
 * subclasses may override.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section of the side navigation: a header and the entries under it. Each entry is a JSON object
 * with its "title" and "url" (and, for launch items, "oid", "image_name" and "launch_item").
 */
public abstract class NavigationItemsModel {

    private static final String TAG = NavigationItemsModel.class.getSimpleName();

    private final Resources resources;
    private final Event event;
    /**
     * Starts as an empty list, so getItems never returns null before the first load.
     */
    private List<JSONObject> items = Collections.emptyList();

    NavigationItemsModel(Resources resources, Event event) {
        this.resources = resources;
        this.event = event;
    }

    Resources getResources() {
        return resources;
    }

    /** @return the event whose screens show the side navigation, or null */
    Event getEvent() {
        return event;
    }

    public abstract String getSectionTitle();

    /** Loads the entries off the main thread. */
    abstract void asyncLoadWithMore();

    /** @return a builder holding the section's entries, or null for none; runs off the main thread */
    protected abstract Builder loadWithMore();

    /** @return the entries last loaded */
    List<JSONObject> getItems() {
        return items;
    }

    void setItems(Builder builder) {
        // The builder's own list becomes the entries, as the same list object. Later additions
        // through that builder would show up in the section.
        items = builder == null ? Collections.<JSONObject>emptyList() : builder.items;
    }

    public int getHeaderViewLayoutRes() {
        return R.layout.list_item_expandable_event_extras_header;
    }

    /**
     * @return the section's header view, showing its title
     */
    public View bindHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent, ColorSetter colorSetter,
            boolean isExpanded) {
        // A recycled header is reused with only its title reset. A new one is inflated without
        // attaching it to the parent, since the list view adds it itself.
        if (convertView == null) {
            convertView = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }
        ((TextView) convertView.findViewById(R.id.list_header_title)).setText(getSectionTitle());
        return convertView;
    }

    /** Called when the user closes the section. */
    public void onCollapsed() {
    }

    /** Called when the user opens the section. */
    public void onExpanded() {
    }

    /** @return whether the section is shown open */
    public boolean getExpandedState() {
        // Defaults to open, and the adapter expands the section when this returns true.
        return true;
    }

    /**
     * Makes the entries of a section.
     */
    public static class Builder {
        /**
         * Entries in the order they were created with addToList set to true.
         */
        private final List<JSONObject> items = new ArrayList<JSONObject>();

        /**
         * @param addToList whether the entry is one of this builder's entries
         * @return the entry
         */
        JSONObject createListItem(String title, String url, boolean addToList) {
            JSONObject item = new JSONObject();
            // A JSON failure is only logged, and the entry is still returned, possibly without its
            // title or url.
            try {
                item.put("title", title);
                item.put("url", url);
            } catch (JSONException e) {
                CCLogger.error(TAG, "createListItem", e.getMessage());
            }
            // With addToList false the entry is made but left out of the list, for the caller to
            // keep itself.
            if (addToList) {
                items.add(item);
            }
            return item;
        }

        /**
         * @return an entry with the drawable resource of its icon ("res_id")
         */
        JSONObject buildListItem(String title, int drawableRes, String url, boolean addToList) {
            // res_id is added after the entry may already be in the list. Because the list holds
            // this same object, the listed entry gets the icon too.
            JSONObject item = createListItem(title, url, addToList);
            try {
                item.put("res_id", drawableRes);
            } catch (JSONException e) {
                CCLogger.error(TAG, "buildListItem", e.getMessage());
            }
            return item;
        }
    }
}

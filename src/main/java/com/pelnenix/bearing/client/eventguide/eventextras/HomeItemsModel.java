package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

class HomeItemsModel extends NavigationItemsModel {
    /**
     * Read in an initializer that runs after the superclass constructor, so getResources() is
     * already available.
     */
    private String homeButtonTitle = getResources().getString(R.string.side_nav_home);

    HomeItemsModel(Resources resources, Event event) {
        super(resources, event);
    }

    @Override
    public String getSectionTitle() {
        return homeButtonTitle;
    }

    @Override
    void asyncLoadWithMore() {
        // nop
    }

    @Override
    protected Builder loadWithMore() {
        return null;
    }

    JSONObject getHomeButtonItem(){
        // A new item is built on each call.
        return new Builder().buildListItem(homeButtonTitle, R.drawable.house_icon, "nx://home", false);
    }

    @Override
    public int getHeaderViewLayoutRes() {
        return com.pelnenix.app0V0rELgfuM.R.layout.list_item_expandable_event_extras_home_header;
    }

    @Override
    public View bindHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent, ColorSetter colorSetter, boolean isExpanded) {
        // A recycled view is reused as it is, and a new one is inflated only when none is passed
        // in.
        if (convertView == null) {
            convertView = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }
        StyledTextView headerTextView = (StyledTextView) convertView.findViewById(com.pelnenix.app0V0rELgfuM.R.id.list_header_title);
        headerTextView.setText(getSectionTitle());
        ImageView headerIcon = (ImageView) convertView.findViewById(com.pelnenix.app0V0rELgfuM.R.id.list_header_icon);
        // The icon is optional: a layout without the icon view still gets its title set.
        if(headerIcon != null){
            Drawable drawable;
            JSONObject item = getHomeButtonItem();
            try {
                // The drawable id is read back from the built item. If it has no integer res_id,
                // the house icon is loaded directly.
                drawable = getResources().getDrawable(item.getInt("res_id"));
            } catch (JSONException e) {
                drawable = getResources().getDrawable(R.drawable.house_icon);
            }
            colorSetter.tintWithIconLabelColor(drawable);
            headerIcon.setImageDrawable(drawable);
        }

        return convertView;
    }
}

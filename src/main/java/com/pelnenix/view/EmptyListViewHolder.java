/*
 * Binds four views found by standard ids under a root and mirrors every text and icon change into
 * an EmptyListItem. The item therefore always matches what is shown, and it can be written to a
 * Parcel and passed back to the second constructor to restore the same state. The setters are the
 * only path that writes both the views and the item.
 */
package com.pelnenix.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fills the empty-list views (layout view_empty_list: android:id/empty holding icon, title,
 * summary and button1) and keeps what they show in an EmptyListItem, which can be saved.
 */
public class EmptyListViewHolder {

    /** The action button under the texts. */
    public final View actionButton;

    private final ImageView icon;
    private final TextView title;
    private final TextView description;
    private final EmptyListItem emptyListItem;

    /**
     * @param root a view holding the empty-list views
     */
    public EmptyListViewHolder(View root) {
        // A fresh item has null texts and icon 0, so the description and icon start hidden.
        this(root, new EmptyListItem());
    }

    /**
     * @param root a view holding the empty-list views
     * @param item what they show, e.g. restored from a saved state
     */
    public EmptyListViewHolder(View root, EmptyListItem item) {
        // The casts need the root to hold these ids with these view types. The item's values are
        // then pushed through the setters so the views and the item agree from the start.
        icon = (ImageView) root.findViewById(android.R.id.icon);
        title = (TextView) root.findViewById(android.R.id.title);
        description = (TextView) root.findViewById(android.R.id.summary);
        actionButton = root.findViewById(android.R.id.button1);
        // The item is stored by reference, so later setter calls also change the caller's object.
        emptyListItem = item;
        setTitleText(item.title);
        setDescriptionText(item.description);
        setIconDrawableRes(item.iconRes);
    }

    /**
     * Returns the same object that the setters update, not a snapshot.
     */
    public EmptyListItem getEmptyListItem() {
        return emptyListItem;
    }

    public void setTitleText(String text) {
        emptyListItem.title = text;
        title.setText(text);
    }

    /**
     * Sets the text under the title; none hides it.
     */
    public void setDescriptionText(String text) {
        emptyListItem.description = text;
        description.setText(text);
        // TextUtils.isEmpty treats null and "" alike, so both hide the summary.
        description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the icon above the title; 0 hides it.
     */
    public void setIconDrawableRes(int drawableRes) {
        emptyListItem.iconRes = drawableRes;
        if (drawableRes == 0) {
            // Clearing the drawable as well as hiding the view drops the old image, so a later
            // visible state never shows a stale icon.
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(drawableRes);
            icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * What the empty-list views show.
     */
    public static class EmptyListItem implements Parcelable {

        /**
         * These fields are package-private so the holder can update them directly; null texts are
         * written to the Parcel and read back as null.
         */
        String title;
        String description;
        int iconRes;

        public EmptyListItem() {
        }

        /**
         * Fields are read in the order writeToParcel writes them (title, description, iconRes);
         * changing one order without the other mixes up the fields.
         */
        EmptyListItem(Parcel in) {
            title = in.readString();
            description = in.readString();
            iconRes = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(description);
            dest.writeInt(iconRes);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable needs this static CREATOR to rebuild items from a Parcel.
         */
        public static final Parcelable.Creator<EmptyListItem> CREATOR = new Parcelable.Creator<EmptyListItem>() {
            @Override
            public EmptyListItem createFromParcel(Parcel in) {
                return new EmptyListItem(in);
            }

            @Override
            public EmptyListItem[] newArray(int size) {
                return new EmptyListItem[size];
            }
        };
    }
}

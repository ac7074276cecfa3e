/*
 * Turns label/value pairs into inflated rows inside a given ViewGroup, optionally making the value
 * text linkable. populateKeyValueSection walks a map in insertion order and calls addContactInfo
 * for each entry. It puts a divider before every row except the first one in the whole layout.
 */
package com.pelnenix.bearing.client.eventguide.detail.util;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.LinkedHashMap;
import java.util.Set;

public class ContentFiller {

    private Context context;

    public ContentFiller(Context context) {
        this.context = context;
    }

    /**
     * wasFieldAdded carries across calls so several sections can share one layout; pass the
     * previous return value to get a divider before this section's first row. Example: false with
     * two entries gives row, divider, row and returns true. A null or empty map returns the flag
     * unchanged.
     */
    public boolean populateKeyValueSection(LinkedHashMap<String, String> sectionItems, ViewGroup layout, int linkifyMask, boolean wasFieldAdded) {

        if(sectionItems != null && !sectionItems.isEmpty()) {
            Set<String> keys = sectionItems.keySet();
            for(String key : keys) {
                if(wasFieldAdded) {
                    LayoutInflater.from(context).inflate(R.layout.element_detail_divider_bar, layout);
                }
                String value= sectionItems.get(key);
                addContactInfo(layout, key, value, linkifyMask);
                wasFieldAdded = true;
            }
        }

        return wasFieldAdded;
    }

    public void addContactInfo(ViewGroup layout, String label, String info, int linkifyMask) {
        // Inflated without attaching so its texts can be set before it is appended at the end of
        // layout.
        ViewGroup contactInfoGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_contact_element, layout, false);

        TextView contactLabel = ((TextView) contactInfoGroup.findViewById(R.id.list_item_title));
        TextView contactInfo = ((TextView) contactInfoGroup.findViewById(R.id.list_item_subtitle));


        contactLabel.setText(label);
        contactInfo.setText(info);

        // A negative mask skips linkifying, but the underline stripping and link navigator below
        // still run.
        if (linkifyMask >= 0) {
            contactInfo.setMovementMethod(new SafeLinkMovementMethod());
            Linkify.addLinks(contactInfo, linkifyMask);
        }

        //Strip underline and assign navigator
        TextViewUtility.stripUnderlines(contactInfo);
        TextViewUtility.setNavigatorForLinks(contactInfo, context, TrackedParameterContext.ACTION_CONTEXT_DETAIL);

        layout.addView(contactInfoGroup);
    }
}

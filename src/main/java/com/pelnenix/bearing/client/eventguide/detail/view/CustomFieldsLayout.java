/*
 * Shows a map of custom fields as label/value rows, and hides itself when the map is empty.
 */
package com.pelnenix.bearing.client.eventguide.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;

import java.util.LinkedHashMap;

/**
 * A layout to hold custom fields as key/value rows.
 */
public class CustomFieldsLayout extends LinearLayout {
    public CustomFieldsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFieldsLayout(Context context) {
        super(context);
    }

    /**
     * customFields must not be null. A non-empty map replaces any earlier rows with a freshly
     * inflated section, filled without links and without a leading divider. An empty map only
     * hides the view and leaves old rows in place.
     */
    public void setCustomFields(LinkedHashMap<String, String> customFields) {
        ContentFiller contentFiller = new ContentFiller(this.getContext());

        if (customFields.size() == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            removeAllViews();
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(R.layout.element_detail_contact_area_section, this, false);
            contentFiller.populateKeyValueSection(customFields, viewGroup, -1, false);
            this.addView(viewGroup);
        }
    }
}

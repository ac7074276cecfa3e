/*
 * Token input in which each chosen invitee is a JSONObject, shown as a chip labelled with its
 * "ordered_display_name". The no-argument completion inherited from TokenCompleteTextView is
 * switched off, so tokens arrive only through performCompletion(JSONObject). Filtering is narrowed
 * to the text of the token being typed. For saved state, tokens are stored as JSON strings and
 * parsed back when restored, and any string that fails to parse is dropped.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.util.CCLogger;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View used for selecting invitees to add to a schedule.
 */
public class AddInviteesSearchView extends TokenCompleteTextView<JSONObject> {
    private static final String TAG = AddInviteesSearchView.class.getSimpleName();
    public AddInviteesSearchView(Context context) {
        super(context);
    }

    public AddInviteesSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddInviteesSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //===========================================================================
    // Abstract Base Super Method overrides
    // ========================================================================================================
    @Override
    protected View getViewForObject(JSONObject object) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent gives the chip correct layout params without attaching it
        // to the parent.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        try {
            nameView.setText(object.getString("ordered_display_name"));
        } catch (JSONException e) {
            // If the name is missing the error is logged and the chip is still returned, without
            // text.
            CCLogger.error(TAG, "getViewForObject", "Unable to build view for object from json = " + object, e);
        }

        return view;
    }

    @Override
    protected JSONObject defaultObject(String completionText) {
        // The placeholder object has no "oid", so the fragment skips it when saving or building
        // exclusions.
        return new JSONObject();
    }

    @Override
    public void performCompletion() {
        // prevent completion from TokenCompleteTextView.onEditorAction by overriding the method
    }

    public void performCompletion(JSONObject obj) {
        // With no text the object is added as a token directly; otherwise the converted selection
        // goes to replaceText, the same path a chosen dropdown suggestion takes.
        if (getText() == null) {
            addObject(obj);
        } else {
            replaceText(convertSelectionToString(obj));
        }
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (enoughToFilter()) {
            // Only the text after the last completed token is used, so chips already in the field
            // do not affect the search.
            String filterText = currentCompletionText();
            // Filter on the text of the current token only
            performFiltering(filterText, 0, filterText.length(), keyCode);
        } else {
            super.performFiltering(text, keyCode);
        }
    }

    @Override
    protected ArrayList<JSONObject> convertSerializableArrayToObjectArray(ArrayList<Serializable> arr) {
        ArrayList<JSONObject> objs = new ArrayList<JSONObject>();
        for (Serializable s : arr) {
            // Only String entries are parsed, since getSerializableObjects writes each token as
            // its JSON string.
            if (s instanceof String) {
                try {
                    JSONObject obj = new JSONObject((String) s);
                    objs.add(obj);
                } catch (JSONException e) {}
            }
        }
        return objs;
    }

    @Override
    protected ArrayList<Serializable> getSerializableObjects() {
        ArrayList<Serializable> s = new ArrayList<Serializable>();
        for (Object obj : getObjects()) {
            if (obj instanceof JSONObject) {
                // Non-JSONObject entries are left out, so only JSON tokens survive a save and
                // restore.
                s.add(obj.toString());
            }
        }
        return s;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_DEL:
                Editable text = getText();
                // When the whole field is exactly ",, " a delete clears it completely before the
                // base class handles the key.
                if (text != null && text.toString().equals(",, ")) {
                    text.clear();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Builds a bold, all-caps, 12sp TextView to use as a centered action-bar action view, with a
 * pressed/default colour background, 10dp side padding, a click listener and a 10-character
 * display limit.
 */
package com.pelnenix.bearing.client.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ActionBarMenuItemStyler {

    public static TextView getStyledTextActionView(Activity activity, int activeTextColor, int disabledTextColor, int disabledBgColor, View.OnClickListener onClick) {
        TextView view = new TextView(activity);
        view.setTextColor(activeTextColor);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setAllCaps(true);
        // activeTextColor is used directly as a colour value, but disabledTextColor and
        // disabledBgColor are looked up with getColor, so they must be colour resource IDs. The
        // pressed state is added first because a StateListDrawable uses the first state that
        // matches, and the empty set matches every state.
        StateListDrawable actionSelector = new StateListDrawable();
        actionSelector.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(activity.getResources().getColor(disabledTextColor)));
        actionSelector.addState(new int[]{},
                new ColorDrawable(activity.getResources().getColor(disabledBgColor)));
        view.setBackground(actionSelector);

        // horizontal padding: 10dp converted to pixels
        int padding = (int) (10 * activity.getResources().getDisplayMetrics().density + 0.5f);
        // The +0.5f rounds to the nearest pixel: at density 1.5, 10dp gives 15.5, which becomes 15
        // px. Top and bottom padding are kept as they are.
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());

        view.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(onClick);

        // The filter runs on any text later passed to setText. Text longer than 10 characters
        // keeps its first 10 and gets an ellipsis, so "REGISTRATION" (12) shows as "REGISTRATI…".
        // Shorter text is returned unchanged.
        view.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (source.length() > 10) {
                            return source.subSequence(start, start + 10) + "\u2026";
                        }
                        return source;
                    }
                }
        });

        return view;
    }
}

/*
 * Tab layout whose background, tab text colors and selection indicator color come from theme
 * resource ids. The ids are collected in the constructor and applied straight away by
 * refreshThemeValues. Each of the three settings is applied only when its key has a value, so
 * unset ones keep the TabLayout defaults.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTabLayout extends TabLayout implements IThemeable {
    private static final String TAG = StyledTabLayout.class.getSimpleName();

    protected SparseArray<Integer> styleValues;

    public StyledTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In edit mode styleValues stays null, so any later refreshThemeValues call returns
        // without changes.
        if (this.isInEditMode()) {
            return;
        }

        SparseArray<Integer> themeKeys = new SparseArray<Integer>();

        themeKeys.put(0, StyleConstants.BACKGROUND);
        themeKeys.put(1, StyleConstants.TEXT_COLOR);
        themeKeys.put(2, StyleConstants.TAB_INDICATOR_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledTabLayout), this, themeKeys);
        // Applied here at construction; this class has no onFinishInflate override to apply it
        // later.
        refreshThemeValues();

    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode()) {
            return;
        }

        if (styleValues == null) {
            return;
        }

        if (styleValues.get(StyleConstants.BACKGROUND) != null) {
            this.setBackgroundColor(this.getResources().getColor(styleValues.get(StyleConstants.BACKGROUND)));
        }

        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            int tabTextColor = this.getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));

            // Unselected tabs use the theme color passed through adjustAlpha with 0.7f, and the
            // selected tab uses the theme color as is.
            this.setTabTextColors(RGBColor.adjustAlpha(tabTextColor, 0.7f),  // non-selected color alpha
                    tabTextColor // selected color
            );
        }

        if (styleValues.get(StyleConstants.TAB_INDICATOR_COLOR) != null) {
            this.setSelectedTabIndicatorColor(this.getResources().getColor(styleValues.get(StyleConstants.TAB_INDICATOR_COLOR)));
        }
    }

    @Override
    public void setThemedImage(Drawable img) {

    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}

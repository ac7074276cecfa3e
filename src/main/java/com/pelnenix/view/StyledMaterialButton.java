/*
 * Material button whose background, text and tint colors come from theme resource ids gathered at
 * construction. refreshThemeValues turns those ids into ColorStateLists. The background gets a
 * darkened pressed state and a grey disabled state, and the text gets a separate disabled color.
 * An optional single tint is applied last and replaces the background tint. The refresh runs from
 * the constructor and again from onFinishInflate; in edit mode styleValues stays null and both
 * runs return early.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledMaterialButton extends AppCompatButton implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        // Keys are StyledMaterialButton styleable indices; values are the StyleConstants keys that
        // refreshThemeValues reads back.
        SparseArray<Integer> themeKeys = new SparseArray<Integer>();

        themeKeys.put(0, StyleConstants.BACKGROUND);
        themeKeys.put(2, StyleConstants.TEXT_COLOR);
        themeKeys.put(1, StyleConstants.DISABLED_TEXT_COLOR);
        themeKeys.put(3, StyleConstants.TINT_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledMaterialButton), this, themeKeys);
        refreshThemeValues();
    }

    /**
     * Takes a color resource id, not a color value; the pressed shade is derived from it by
     * RGBColor.darken.
     */
    public void setStyledBackgroundColor(int styledBackgroundColor) {

        int activeColor = getResources().getColor(styledBackgroundColor);
        int pressedColor = RGBColor.darken(activeColor);
        int disabledColor = getResources().getColor(com.pelnenix.app0V0rELgfuM.R.color.cc_medium_grey);

        // A ColorStateList returns the color of the first state set that matches, so order
        // decides. A pressed button gets the darkened color even while focused, and the empty set
        // must stay last because it matches every state.
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed}, //pressed
                new int[]{android.R.attr.state_focused}, //focused
                new int[]{-android.R.attr.state_enabled}, //disabled
                new int[]{} //enabled
        },
                new int[]{
                        pressedColor,
                        activeColor,
                        disabledColor,
                        activeColor
                }
        );

        setSupportBackgroundTintList(colorStateList);
    }

    public void setStyledDrawableStart(int styledDrawableLeft) {

        // Relative order is start, top, end, bottom, so index 0 is the start drawable in either
        // layout direction.
        Drawable[] cd = getCompoundDrawablesRelative();

        if (cd[0] == null) {
            return;
        }

        // SRC_IN keeps the drawable's shape and alpha but replaces its colors with the given one.
        cd[0].setColorFilter(getResources().getColor(styledDrawableLeft), PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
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
            setStyledBackgroundColor(styleValues.get(StyleConstants.BACKGROUND));
        }

        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            // Medium light grey is the disabled text color unless the theme names one.
            int disableTextColor = getResources().getColor(com.pelnenix.app0V0rELgfuM.R.color.cc_medium_light_grey);
            if (styleValues.get(StyleConstants.DISABLED_TEXT_COLOR) != null) {
                disableTextColor = getResources().getColor(styleValues.get(StyleConstants.DISABLED_TEXT_COLOR));
            }

            // The disabled entry comes first so it wins over the catch-all empty set.
            ColorStateList colorStateList = new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{}
            },
                    new int[]{
                            disableTextColor,
                            getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR))
                    }
            );
            setTextColor(colorStateList);
        }

        // Runs after the background block, so when both keys are set, this single-state tint
        // replaces the pressed, focused and disabled list.
        if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
            int tintColor = getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR));
            ColorStateList colorStateList = new ColorStateList(new int[][]{
                    new int[]{}
            },
                    new int[]{
                            tintColor
                    }
            );
            setSupportBackgroundTintList(colorStateList);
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

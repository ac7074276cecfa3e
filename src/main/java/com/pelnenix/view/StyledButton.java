/*
 * At inflation, reads the background, the text colour and four compound drawable resource ids from
 * the StyledTextView attributes, keyed by StyleConstants. It applies them when inflation finishes
 * and again whenever refreshThemeValues is called. Everything goes through StyleManager and the
 * view's resources, so colours and drawables are themed when those resources are the themed ones.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Button whose background, text color and compound drawables come from theme style attributes
 * (those of StyledTextView).
 */
public class StyledButton extends Button implements IThemeable {

    /**
     * This stays null when the button is built from code or in the layout editor, and then
     * refreshThemeValues does nothing.
     */
    protected SparseArray<Integer> styleValues;

    public StyledButton(Context context) {
        super(context);
    }

    public StyledButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        // The keys are attribute indices in R.styleable.StyledTextView and the values are the
        // StyleConstants keys they are stored under; for example, index 6 becomes TEXT_COLOR.
        SparseArray<Integer> themeKeys = new SparseArray<Integer>();
        themeKeys.put(0, StyleConstants.BACKGROUND);
        themeKeys.put(6, StyleConstants.TEXT_COLOR);
        themeKeys.put(2, StyleConstants.DRAWABLE_LEFT);
        themeKeys.put(4, StyleConstants.DRAWABLE_TOP);
        themeKeys.put(3, StyleConstants.DRAWABLE_RIGHT);
        themeKeys.put(1, StyleConstants.DRAWABLE_BOTTOM);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledTextView), this, themeKeys);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applies the styles read in the constructor once the view has been inflated.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode() || styleValues == null) {
            return;
        }

        StyleManager.refreshBackgroundForView(this, styleValues);

        // The stored value is a colour resource id, so it is resolved through getResources, which
        // themes it when those are the themed resources.
        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            setTextColor(getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
        }
        // Compound drawables are replaced only when at least one side is themed. Otherwise the
        // ones from XML stay, and when a replacement does happen, sides that are not themed become
        // null.
        if (styleValues.get(StyleConstants.DRAWABLE_LEFT) != null || styleValues.get(StyleConstants.DRAWABLE_TOP) != null
                || styleValues.get(StyleConstants.DRAWABLE_RIGHT) != null || styleValues.get(StyleConstants.DRAWABLE_BOTTOM) != null) {
            setCompoundDrawablesWithIntrinsicBounds(StyleManager.getImage(StyleConstants.DRAWABLE_LEFT, this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_TOP, this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_RIGHT, this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_BOTTOM, this, styleValues));
        }
    }

    /**
     * The button has no single themed image, so this does nothing and getThemedImage returns null.
     */
    @Override
    public void setThemedImage(Drawable img) {
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}

/*
 * Colors the query text, the hint and the close button of a search view with one theme tint color.
 * The tint resource id is read at construction, when a text listener is also attached to the query
 * field. refreshThemeValues applies the colors after inflation and each time the view is expanded
 * as an action view. While the user types, the listener reapplies the text color on every change.
 * It also retints the close button on the first change after the field was empty.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledSearchView extends SearchView implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SparseArray<Integer> themeKeys = new SparseArray<Integer>();
        // Index 0 of the StyledSearchView styleable is the only attribute read, stored under
        // TINT_COLOR.
        themeKeys.put(0, StyleConstants.TINT_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledSearchView), this, themeKeys);
        // mTextWatcher is a field initializer, which Java runs before this constructor body, so it
        // is already set here.
        initializeOnTextChangeListener();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        // Expanding shows the search field, so the colors are applied again at that point.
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

        updateSearchTextColor();
        updateCloseButton();
    }

    private void updateCloseButton() {
        Resources res = getResources();
        if(res == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            return;
        }
        int tintColor = res.getColor(styleValues.get(StyleConstants.TINT_COLOR));
        // Found by id among this view's children; the cast expects the close button to be an
        // ImageView.
        ImageView mCloseButton = (ImageView) findViewById(R.id.search_close_btn);
        // SRC_ATOP paints the tint over the drawable's opaque pixels only, keeping its shape.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        // The filter is set on the current drawable itself, so a drawable the button receives
        // later stays untinted until this runs again.
        if (mCloseButton.getDrawable() != null) {
            mCloseButton.getDrawable().setColorFilter(colorFilter);
        }
    }

    private void updateSearchTextColor() {
        Resources res = getResources();
        if(res == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            return;
        }
        int tintColor = res.getColor(styleValues.get(StyleConstants.TINT_COLOR));
        SearchView.SearchAutoComplete mSearchSrcTextView = (SearchView.SearchAutoComplete) findViewById(R.id.search_src_text);
        // Hint and text get the same tint, and each is set only when it differs, so calls on every
        // keystroke do not reset it needlessly.
        if(mSearchSrcTextView.getCurrentHintTextColor() != tintColor) {
        mSearchSrcTextView.setHintTextColor(tintColor);
        }
        if(mSearchSrcTextView.getCurrentTextColor() != tintColor) {
        mSearchSrcTextView.setTextColor(tintColor);
        }
    }

    private void initializeOnTextChangeListener() {
        SearchView.SearchAutoComplete mSearchSrcTextView = (SearchView.SearchAutoComplete) findViewById(R.id.search_src_text);
        mSearchSrcTextView.addTextChangedListener(mTextWatcher);
    }
    private TextWatcher mTextWatcher = new TextWatcher() {

        // the close button is re-tinted only once per non-empty stretch of text
        boolean needsUpdate = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // unused!
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Clearing the text re-arms the flag, so the next non-empty text retints the close
            // button again.
            if (TextUtils.isEmpty(s)) {
                needsUpdate = true;
            } else if (needsUpdate) {
                updateCloseButton();
                needsUpdate = false;
            }
            updateSearchTextColor();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // unused!
        }
    };

    @Override
    public void setThemedImage(Drawable img) {

    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }


}

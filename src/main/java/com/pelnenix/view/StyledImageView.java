/*
 * Shows a themed image in one of two ways, chosen on each refresh. With no image key set,
 * StyleManager loads the image and background named by the style attributes, and an optional tint
 * is applied afterwards. Once an image key is set, a ResourceProxy is asked for the drawable under
 * that key instead. Constructors record the tiling flag, the tint resource ids and the
 * attribute-to-style-key map. refreshThemeValues runs after inflation and whenever a caller asks.
 * The setters only store values, so a refresh is needed before they show.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledImageView extends ImageView implements IThemeable {

    /**
     * Theme values returned by StyleManager.initializeStyle; the one-argument constructor leaves
     * this null and leaves tiled false.
     */
    protected SparseArray<Integer> styleValues;
    private boolean tiled;

    // When set, the image is loaded by this key instead of from the style attributes
    private String imageKey;

    // Allows for themed tinting
    private int tint;
    /**
     * Both hold color resource ids, with -1 meaning none: tint alone gives a plain color filter,
     * and tint plus tintTarget gives a color matrix.
     */
    private int tintTarget;

    public StyledImageView(Context context) {
        super(context);
        tint = -1;
        tintTarget = -1;
    }

    public StyledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.StyledImageView);

        //whether bitmap images are repeated as tiles
        tiled = attributeArray.getBoolean(1, false);

        // getResourceId falls back to -1, the same no-tint value the one-argument constructor
        // sets.
        tint = attributeArray.getResourceId(3, -1);
        tintTarget = attributeArray.getResourceId(4, -1);

        SparseArray<Integer> intThemeKeyValues = new SparseArray<Integer>();

        // Keys are StyledImageView styleable indices; values are the StyleConstants keys that
        // StyleManager stores the attribute values under.
        intThemeKeyValues.put(2, StyleConstants.IMAGE_KEY);
        intThemeKeyValues.put(0, StyleConstants.BACKGROUND);
        styleValues = StyleManager.initializeStyle(getContext(), attributeArray, this, intThemeKeyValues);
    }

    public void setImageKey(String key) {
        // Only stored: a non-null key switches the next refreshThemeValues to the key-based path,
        // which skips tinting entirely.
        imageKey = key;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setTint(int theTint) {
        tint = theTint;
    }

    public void setTintTarget(int theTintTarget) {
        tintTarget = theTintTarget;
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode()) {
            return;
        }

        if (useStyleAttributes()) {
            StyleManager.loadTheme(this, styleValues);
            if (tint != -1) {
                if (tintTarget != -1) {
                    // The matrix is built from the target and tint colors, each resolved from its
                    // resource id.
                    setColorFilter(new ColorMatrixColorFilter(DrawableTintingUtil.generateColorMatrix(getContext().getResources().getColor(tintTarget), getContext().getResources().getColor(tint))));
                } else {
                    // Without a target, the tint color is set directly as the filter color.
                    setColorFilter(getContext().getResources().getColor(tint));
                }
            }
        } else {
            loadThemeWithFields();
        }
    }

    @Override
    public void setThemedImage(Drawable img) {
        if (img instanceof BitmapDrawable) {
            BitmapDrawable btDraw = (BitmapDrawable) img;
            // Repeat on both axes so the bitmap is drawn as tiles across the view.
            if (tiled) {
                btDraw.setTileModeX(Shader.TileMode.REPEAT);
                btDraw.setTileModeY(Shader.TileMode.REPEAT);
            }
        }
        setImageDrawable(img);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    private boolean useStyleAttributes() {
        return imageKey == null;
    }

    private void loadThemeWithFields() {
        // With any other Resources the key cannot be resolved, and the current image is left
        // unchanged.
        if (getResources() instanceof ResourceProxy) {
            Drawable themedDrawable = ((ResourceProxy) getResources()).getDrawable(imageKey, this);
            setImageDrawable(themedDrawable);
        }
    }

    public void clearTintAndColorFilter() {
        // Unlike the setters this acts at once, and resetting both ids keeps a later refresh from
        // putting the filter back.
        tint = -1;
        tintTarget = -1;
        clearColorFilter();
    }

}

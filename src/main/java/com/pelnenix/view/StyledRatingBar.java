/*
 * Rating bar whose star images come from the theme and whose step size depends on whether the user
 * has rated. StyleManager.loadThemedRatingBar picks drawables for the rated or the averaged state.
 * tileifyHack rebuilds them so each star bitmap repeats horizontally and the progress layers are
 * clipped to the rating. The first star bitmap met is kept as a sample tile, and onMeasure sizes
 * the bar from it. setHasRated switches the step size and, unless told not to, reloads the images.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.RatingBar;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledRatingBar extends RatingBar implements IThemeable {

    protected SparseArray<Integer> styleValues;
    /**
     * Step sizes come from attributes 3 and 4, and hasRated picks the active one: by default 1
     * once rated, or .5 while an average is shown.
     */
    protected boolean hasRated = false;
    protected float stepSize = 1f;
    protected float stepSizeAveraged = .5f;



    public void setHasRated(boolean hasRated) {
        setHasRated(hasRated, true);
    }

    public void setHasRated(boolean hasRated, boolean refreshTheme) {
        // Nothing happens when the flag is unchanged, so repeated calls neither reset the step
        // size nor reload the images.
        if (hasRated != this.hasRated) {
            this.hasRated = hasRated;
            if (this.hasRated) {
                setStepSize(stepSize);
            } else {
                setStepSize(stepSizeAveraged);
            }
            if (refreshTheme) {
                refreshThemeValues();
            }
        }
    }

    public boolean hasRated() {
        return hasRated;
    }

    /**
     * First bitmap found by tileifyHack; it is never replaced afterwards, so later themes keep its
     * size for measuring.
     */
    private Bitmap _sampleTile = null;

    public StyledRatingBar(Context context) {
        this(context, null);
    }

    public StyledRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SparseArray<Integer> themeKeys = new SparseArray<Integer>();

        themeKeys.put(1, StyleConstants.DRAWABLE_BACKGROUND);
        themeKeys.put(2, StyleConstants.DRAWABLE_PROGRESS);
        themeKeys.put(0, StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar), this, themeKeys);
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar);

        stepSize = attributeArray.getFloat(3, 1f);
        stepSizeAveraged = attributeArray.getFloat(4, .5f);
        // hasRated is still false here, so the averaged step size is applied first.
        setStepSize(hasRated ? stepSize : stepSizeAveraged);

        attributeArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode())
            return;
        Drawable image;

        // hasRated lets StyleManager choose between the rated and averaged drawables; a null
        // result keeps the current progress drawable.
        image = StyleManager.loadThemedRatingBar(this, styleValues, hasRated);

        if (image != null) {
            setThemedImage(image);
        }
    }

    @Override
    public void setThemedImage(Drawable img) {
        Drawable newDrawable = tileifyHack(img, false);
        setProgressDrawable(newDrawable);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (_sampleTile != null) {
            // Width is one tile per star: a 24 px tile and 5 stars ask for 120 px, limited by the
            // width spec. Height is the tile height, whatever the height spec says.
            int w = _sampleTile.getWidth() * getNumStars();
            setMeasuredDimension(resolveSize(w, widthMeasureSpec), _sampleTile.getHeight());
        }
    }


    /**
     * Walks the drawable recursively: layers are rebuilt one by one, bitmaps become shader-filled
     * rectangles, and anything else is returned unchanged.
     */
    private Drawable tileifyHack(Drawable drawable, boolean tile) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable background = (LayerDrawable) drawable;
            final int N = background.getNumberOfLayers();
            Drawable[] outDrawables = new Drawable[N];
            for (int i = 0; i < N; i++) {
                int id = background.getId(i);
                // Only the progress and secondary progress layers are clipped, so the background
                // layer shows every star while the filled layers show only the rated share.
                outDrawables[i] = tileifyHack(background.getDrawable(i), (id == android.R.id.progress || id == android.R.id.secondaryProgress));
            }
            LayerDrawable newBg = new LayerDrawable(outDrawables);
            for (int i = 0; i < N; i++) {
                // Layer ids are copied so the progress bar can still find its progress layers by
                // id in the rebuilt drawable.
                newBg.setId(i, background.getId(i));
            }
            return newBg;

        } else if (drawable instanceof BitmapDrawable) {
            final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (_sampleTile == null) {
                _sampleTile = tileBitmap;
            }
            final ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            // The ClipDrawable clips from the left along the horizontal axis, showing a share of
            // the width set by its level.
            final Drawable targetDrawable = tile ? new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL) : shapeDrawable;
            // Repeat horizontally to draw one star per tile width, and clamp vertically since the
            // bar is one tile high.
            final BitmapShader bitmapShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);
            return targetDrawable;
        }
        return drawable;
    }

    @Override
    public Drawable getThemedImage() {
        Drawable image;
        image = getProgressDrawable();
        return image;
    }
}

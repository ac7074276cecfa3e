/*
 * Changes only how an image is shown: any bitmap drawable, whether the load returns it at once or
 * delivers it later, is wrapped in a circular RoundedBitmapDrawable before the parent sets it.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;

/**
 * Loadable image view that shows bitmaps cut to a circle, e.g. avatars.
 */
public class RoundedLoadableImageView extends LoadableImageView {

    public RoundedLoadableImageView(Context context) {
        super(context);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setThemedImage(Drawable img) {
        // Other drawable types, and null, go through unchanged and are not rounded.
        if (img instanceof BitmapDrawable) {
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) img).getBitmap());
            rounded.setCircular(true);
            img = rounded;
        }
        super.setThemedImage(img);
    }
}

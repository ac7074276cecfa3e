/*
 * Keeps the loadable it was given and the loadable its current image came from. setLoadable and
 * refreshThemeValues ask the bitmap handler for a drawable and pass it through setThemedImage,
 * which subclasses override to change how it is shown. Unless one was set, the handler is made
 * from BitmapHandlerFactory on first need, and the view passes itself to the handler's load call.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Image view that shows a loadable through a bitmap handler; an image still being fetched is set
 * when it arrives.
 */
public class LoadableImageView extends ImageView implements IThemeable {

    private ILoadable loadable;
    /** The loadable whose image is shown. */
    private ILoadable shownLoadable;
    private ILoadableHandler handler;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the handler images are loaded through; without one the view makes its own.
     */
    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    ILoadableHandler getBitmapHandler() {
        // The handler is created on first use and kept, so every later load of this view goes
        // through the same handler.
        if (handler == null) {
            handler = new BitmapHandlerFactory(getContext()).getBitmapHandler();
        }
        return handler;
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    /**
     * Shows the loadable's image.
     */
    public void setLoadable(ILoadable loadable) {
        this.loadable = loadable;
        // This always reloads, because the no-argument refresh passes changed = true, even when
        // the same loadable is set again.
        refreshThemeValues();
    }

    /**
     * Shows the loadable's image.
     */
    public void load(ILoadable loadable) {
        setLoadable(loadable);
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues(true);
    }

    /**
     * Loads the image again when the theme values changed, or when another loadable was set.
     */
    public void refreshThemeValues(boolean changed) {
        // With changed false, a load happens only when the loadable differs by reference from the
        // one shown, so refreshing with an unchanged loadable does nothing.
        if (changed || loadable != shownLoadable) {
            shownLoadable = loadable;
            // A null loadable clears the image. Otherwise whatever load returns at once is shown,
            // and the view is passed so that an image still being fetched can be set when it
            // arrives.
            setThemedImage(loadable == null ? null : getBitmapHandler().load(loadable, this, null));
        }
    }

    @Override
    public void setThemedImage(Drawable img) {
        setImageDrawable(img);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}

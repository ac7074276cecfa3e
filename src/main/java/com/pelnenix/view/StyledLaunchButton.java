/*
 * Shows a launch item's display name as the button text and its image as the top compound
 * drawable. The image is loaded through a bitmap handler that is held by soft reference.
 * setLaunchItem stores the item and refreshes. refreshThemeValues first lets StyledButton apply
 * its theme, then loads the image only when both a handler and an item are present. Pressing fades
 * the top image, and releasing restores it.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.SoftReference;

public class StyledLaunchButton extends StyledButton implements IThemeable {

    /**
     * Soft reference, so the handler can be reclaimed; getBitmapHandler then returns null and no
     * image is loaded.
     */
    SoftReference<ILoadableHandler> _handler;
    LaunchItem _item;
    private final int ALPHA_DEFAULT = 0xFF;
    /**
     * 0x64 is 100 of 255, about 39% opacity while pressed, against fully opaque 0xFF otherwise.
     */
    private final int ALPHA_PRESSED = 0x64;

    public StyledLaunchButton(Context context) {
        super(context);
    }

    public StyledLaunchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLaunchItem(LaunchItem theLaunchItem) {
        _item = theLaunchItem;
        // A null item leaves the tag and text as they were but still refreshes, and that refresh
        // then skips loading.
        if (_item != null) {
            setTag(theLaunchItem);
            setHint(theLaunchItem.getName());
            setText(theLaunchItem.getDisplayName());
        }
        refreshThemeValues();
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        _handler = new SoftReference<ILoadableHandler>(handler);
    }

    public ILoadableHandler getBitmapHandler() {
        return _handler != null ? _handler.get() : null;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Index 1 of the compound drawables is the top one, where setThemedImage places the image.
        Drawable d = getCompoundDrawables()[1];
        if (d != null) {
            if(pressed) {
                d.setAlpha(ALPHA_PRESSED);
            } else {
                d.setAlpha(ALPHA_DEFAULT);
            }
        }
    }

    @Override
    public void setThemedImage(Drawable img) {
        // Padding is captured before and restored after replacing the drawables, so the image swap
        // leaves all four values as they were.
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
        setPadding(left, top, right, bottom);
    }

    @Override
    public void refreshThemeValues() {
        super.refreshThemeValues();
        if(getBitmapHandler() != null && _item != null) {
            ILoadable loadable = _item.getLoadable(getResources());
            Drawable d = null;
            // A loadable that does not yet exist is loaded with this button passed along; a null
            // or existing loadable uses the two-argument load.
            if(loadable != null && !loadable.exists()) {
                d = getBitmapHandler().load(loadable, this, null);
            } else {
                d = getBitmapHandler().load(loadable, null);
            }
            setThemedImage(d);
        }
    }

    @Override
    public Drawable getThemedImage() {
        return getCompoundDrawables()[1];
    }
}

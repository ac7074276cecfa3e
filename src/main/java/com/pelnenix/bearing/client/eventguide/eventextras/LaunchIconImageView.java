/*
 * Image view that shows a launch item's icon and keeps its tint matched to the theme. setKey asks
 * LaunchItem for a loadable by key, passing an "ic_"-prefixed name, and replaces the current
 * loadable only when it differs or its tint has changed. refreshThemeValues updates the tint of
 * the current loadable in place and tells the base class whether anything changed.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

public class LaunchIconImageView extends LoadableImageView {

    private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
    private static String TAG = LaunchIconImageView.class.getSimpleName();

    private String key;

    public LaunchIconImageView(Context context) {
        this(context, null);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKey(String key) {
        if (DEBUG) {
            CCLogger.log(TAG, "setKey", "Setting key to " + key);
        }
        this.key = key;

        // A null key is stored, but the loadable already shown is left in place.
        if (this.key != null) {
            ILoadable currentLoadable = getLoadable();
            ILoadable loadable = LaunchItem.getLoadable(this.key, "ic_" + this.key, getResources());

            //Make sure we aren't resetting things.
            //Either because a new loadable is being set, or because the tint color was changed.
            if (currentLoadable != null && currentLoadable.equals(loadable)) {
                // An equal loadable is swapped in only when it is tintable and its tint differs.
                // Otherwise the call does nothing, so the image is not reloaded.
                if (currentLoadable.isTintable() && loadable.getThemedTintColor() != currentLoadable.getThemedTintColor()) {
                    setLoadable(loadable);
                }
            }
            else {
                if (DEBUG) {
                    CCLogger.log(TAG, "refreshThemeValues", "Setting loadable - key = " + this.key + ", loadable = " + loadable);
                }
                setLoadable(loadable);
            }
        }
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public String toString()
    {
        String keyInfo = "key=" + this.key;
        return super.toString() + "{" + keyInfo + "}";
    }

    @Override
    public void refreshThemeValues() {
        // Set to true only when the tint was actually changed, and passed to the base overload to
        // signal a refresh.
        boolean changed = false;
        if (getLoadable() != null && getLoadable().isTintable()) {
            int currentTintColor = getLoadable().getThemedTintColor();
            // The desired tint is read from resources on each call, so theme resource changes are
            // picked up.
            int desiredTintColor = getResources().getColor(com.pelnenix.app0V0rELgfuM.R.color.event_icons_tint);
            if (currentTintColor != desiredTintColor) {
                getLoadable().setThemedTintColor(desiredTintColor);
                changed = true;
            }
        }

        refreshThemeValues(changed);
    }
}

/*
 * Groups loadables that are shown together as one drawable, which the processor builds from their
 * drawables. The group has no path, URL or id of its own, and its load hooks do nothing, so only
 * its members carry load state.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Several loadables shown as one drawable, combined by a processor.
 */
public class ArrayLoadable extends BaseLoadable {

    private final IDrawableProcessor processor;
    private final ILoadable[] loadables;

    public ArrayLoadable(IDrawableProcessor processor, ILoadable[] loadables) {
        this.processor = processor;
        // The array is kept as passed, not copied, so later changes to it change what exists()
        // sees.
        this.loadables = loadables;
    }

    public ILoadable[] getLoadables() {
        return loadables;
    }

    /**
     * @return the processor that combines the drawables, or null
     */
    public IDrawableProcessor getProcessor() {
        return processor;
    }

    /**
     * Whether every member is at hand.
     */
    @Override
    public boolean exists() {
        // Null members are skipped, so an empty array or one of only nulls counts as present; {a,
        // null, b} exists once a and b do.
        for (ILoadable loadable : loadables) {
            if (loadable != null && !loadable.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean isBundled() {
        return false;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public void didStartLoad(boolean isOnItemScreen) {
    }

    @Override
    public void didFinishLoad(boolean isOnItemScreen) {
    }

    @Override
    public void didFailLoad(boolean isOnItemScreen) {
    }
}

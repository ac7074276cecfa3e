/*
 * Wraps an app drawable resource id; it has no path or URL and always reports itself bundled.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that is an Android drawable resource of the app.
 */
public class ResLoadable extends BaseLoadable {

    private final int id;

    public ResLoadable(int id) {
        this.id = id;
    }

    @Override
    public boolean exists() {
        // Android never assigns resource id 0, so an id of 0 makes the loadable count as missing.
        return id != 0;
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
        return id;
    }

    @Override
    public boolean isBundled() {
        return true;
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

/*
 * Wraps a wanted image and an optional fallback. Every query and load hook goes to the wanted
 * image, so a handler sees the pair as missing and fetches the wanted image's URL to its path. The
 * fallback is only exposed through getFallback.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A loadable shown through its fallback until the real image is at hand. Path, URL and load
 * hooks are those of the real image.
 */
public class PendingLoadable extends BaseLoadable {

    /**
     * Must not be null, since every override dereferences it.
     */
    protected final ILoadable _themed;
    private final ILoadable _fallback;

    /**
     * @param real     the image wanted
     * @param fallback shown while the real image is missing; may be null
     */
    public PendingLoadable(ILoadable real, ILoadable fallback) {
        _themed = real;
        _fallback = fallback;
    }

    /**
     * @return the image wanted
     */
    public ILoadable getThemed() {
        return _themed;
    }

    /**
     * @return the image shown while the real one is missing, or null
     */
    public ILoadable getFallback() {
        return _fallback;
    }

    /**
     * Whether the real image is at hand.
     */
    @Override
    public boolean exists() {
        // The fallback plays no part here, so the pair counts as missing even when the fallback
        // exists.
        return _themed.exists();
    }

    @Override
    public String getAssetPath() {
        return _themed.getAssetPath();
    }

    @Override
    public String getAssetUrl() {
        return _themed.getAssetUrl();
    }

    @Override
    public int getId() {
        return _themed.getId();
    }

    @Override
    public boolean isBundled() {
        return _themed.isBundled();
    }

    @Override
    public boolean isIcon() {
        return _themed.isIcon();
    }

    /**
     * isTintable is not overridden, so unlike these values it is not taken from the wanted image.
     */
    @Override
    public boolean isAnimated() {
        return _themed.isAnimated();
    }

    @Override
    public void invalidate() {
        _themed.invalidate();
    }

    @Override
    public void didStartLoad(boolean isOnItemScreen) {
        _themed.didStartLoad(isOnItemScreen);
    }

    @Override
    public void didFinishLoad(boolean isOnItemScreen) {
        _themed.didFinishLoad(isOnItemScreen);
    }

    @Override
    public void didFailLoad(boolean isOnItemScreen) {
        _themed.didFailLoad(isOnItemScreen);
    }
}

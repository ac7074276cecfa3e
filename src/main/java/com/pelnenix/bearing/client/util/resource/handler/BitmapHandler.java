/*
 * Turns loadables into drawables and manages fetching the ones not yet at hand. doLoad first tries
 * decode, which looks for a local file, then a bundled asset, then a resource id. When decode
 * fails, the loadable goes to the first provider that claims it, and a fallback or default image
 * stands in meanwhile. Each view's latest request is kept in a weak map. Providers report arrivals
 * through onLoadableProvided, which redraws the view only if that request is still current, so a
 * slow fetch cannot overwrite a newer image. Array loadables are loaded member by member and then
 * combined.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads loadables into drawables: from a local file, the app's bundled assets or an Android
 * resource; a missing one is fetched through the providers and set on the asking view when it
 * arrives, the loadable's fallback (or this handler's default) standing in meanwhile.
 */
public class BitmapHandler implements ILoadableHandler, IProviderCallback, Closeable {

    private static final String TAG = BitmapHandler.class.getSimpleName();

    /**
     * May be null; getDefaultBitmap then returns null whenever no fallback decodes either.
     */
    private final ILoadable defaultLoadable;
    /**
     * Consulted in insertion order; the first provider that claims a loadable gets it.
     */
    private final List<ILoadableProvider> providers = new ArrayList<ILoadableProvider>();

    /** The last loadable each view asked for, so a late image never replaces a newer one. */
    private final Map<View, ILoadable> requested = new WeakHashMap<View, ILoadable>();

    /**
     * @param defaultLoadable shown when nothing else can be; may be null
     */
    public BitmapHandler(ILoadable defaultLoadable) {
        this.defaultLoadable = defaultLoadable;
    }

    /**
     * Adds a source of missing loadables; this handler becomes its handler and callback.
     */
    public void addProvider(ILoadableProvider provider) {
        // The provider receives this handler both as its handler and as its callback, which lets
        // it report arrivals and failures back to onLoadableProvided and onLoadableFailed.
        providers.add(provider);
        provider.setHandler(this);
        provider.setCallback(this);
    }

    public ILoadable getDefault() {
        return defaultLoadable;
    }

    /**
     * @return the processor used when a load names none: null, the drawable is shown as loaded
     */
    public IDrawableProcessor getDefaultProcessor() {
        return null;
    }

    @Override
    public boolean needsFetching(ILoadable loadable) {
        // True only for a non-null loadable that exists() reports absent and that some provider
        // claims.
        return loadable != null && !loadable.exists() && getProvider(loadable) != null;
    }

    private ILoadableProvider getProvider(ILoadable loadable) {
        for (ILoadableProvider provider : providers) {
            // The null view asks without one, so the choice of provider does not depend on which
            // view is waiting.
            if (provider.canProvideBitmap(loadable, null)) {
                return provider;
            }
        }
        return null;
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        return doLoad(loadable, null, processor);
    }

    @Override
    public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
        return doLoad(loadable, view, processor);
    }

    private Drawable doLoad(ILoadable loadable, View view, IDrawableProcessor processor) {
        if (loadable == null) {
            return null;
        }
        // Recorded before loading, so an image that later arrives for an older request is ignored
        // in onLoadableProvided.
        if (view != null) {
            synchronized (requested) {
                requested.put(view, loadable);
            }
        }

        // An array is handled as a whole; loadArray records the array itself as the view's request
        // after loading its members.
        if (loadable instanceof ArrayLoadable) {
            return loadArray((ArrayLoadable) loadable, view);
        }

        Drawable drawable = decode(loadable);
        if (drawable != null) {
            // Tint applies only to drawables decoded locally, and only when both flags hold.
            // mutate gives this drawable its own state, so the filter does not spread to other
            // drawables that share its constant state.
            if (loadable.isTintable() && loadable.isTinted()) {
                drawable = drawable.mutate();
                // The color matrix is built from middle gray and the loadable's themed tint color.
                drawable.setColorFilter(new ColorMatrixColorFilter(DrawableTintingUtil.generateColorMatrix(
                        DrawableTintingUtil.MIDDLE_GRAY, loadable.getThemedTintColor())));
            }
        } else {
            // Nothing is at hand locally, so the first provider that claims the loadable takes
            // over.
            ILoadableProvider provider = getProvider(loadable);
            if (provider != null) {
                // The view is passed only when the provider says it can update this view later;
                // otherwise the provider gets no view.
                if (view != null && provider.canLoadViewLater(view)) {
                    drawable = provider.load(loadable, view, processor);
                } else {
                    drawable = provider.load(loadable, processor);
                }
                // When the provider has nothing to show yet, a placeholder stands in: the
                // loadable's fallback, otherwise the handler's default.
                if (drawable == null) {
                    Bitmap placeholder = getDefaultBitmap(ApplicationDelegate.getContext(), loadable);
                    drawable = placeholder == null ? null : new BitmapDrawable(getResources(), placeholder);
                }
            } else if (loadable instanceof PendingLoadable) {
                // With no provider, a pending loadable shows its fallback; any other loadable
                // yields null.
                drawable = decode(((PendingLoadable) loadable).getFallback());
            }
        }

        // The processor runs last, on whatever was chosen (a placeholder included), wrapped in a
        // one-element array. A null drawable skips it.
        if (drawable != null && processor != null) {
            drawable = processor.process(new Drawable[] {drawable});
        }
        return drawable;
    }

    /**
     * Loads each member (requesting missing ones) and combines them with the array's processor, or
     * stacks them.
     */
    private Drawable loadArray(ArrayLoadable array, View view) {
        ILoadable[] loadables = array.getLoadables();
        // Same length as the members, keeping null where a member could not load, so a processor
        // sees every position.
        Drawable[] drawables = new Drawable[loadables.length];
        List<Drawable> loaded = new ArrayList<Drawable>();
        for (int i = 0; i < loadables.length; i++) {
            // Each member is loaded with the view and no processor, so each member briefly records
            // itself as the view's request.
            drawables[i] = doLoad(loadables[i], view, null);
            if (drawables[i] != null) {
                loaded.add(drawables[i]);
            }
        }
        if (view != null) {
            synchronized (requested) {
                // Replaces the members' entries, so the array becomes the view's current request
                // and onLoadableProvided reloads the whole array when any member arrives.
                requested.put(view, array);
            }
        }
        if (array.getProcessor() != null) {
            // The processor receives the positional array, nulls included.
            return array.getProcessor().process(drawables);
        }
        // Without a processor, only loaded members are stacked, the first at the bottom; if none
        // loaded the result is null. For example, members A, missing, C give a two-layer drawable
        // with A under C.
        return loaded.isEmpty() ? null : new LayerDrawable(loaded.toArray(new Drawable[loaded.size()]));
    }

    /**
     * The image to show while a loadable is fetched: its fallback, else this handler's default.
     */
    public Bitmap getDefaultBitmap(Context context, ILoadable loadable) {
        Drawable drawable = null;
        if (loadable instanceof PendingLoadable) {
            // Only a pending loadable carries a fallback to try first.
            drawable = decode(((PendingLoadable) loadable).getFallback());
        }
        if (drawable == null) {
            drawable = decode(getDefault());
        }
        // Only bitmap drawables yield a bitmap; a resource that decodes to another kind of
        // drawable gives null.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Decodes what is at hand locally: the file at the loadable's path, its bundled asset, or its
     * Android resource; a sized loadable is scaled to its size. Null when none is at hand.
     */
    Drawable decode(ILoadable loadable) {
        // By operator precedence, this rejects null, and any loadable that neither exists nor is
        // bundled; a bundled loadable passes even when it is not on disk.
        if (loadable == null || !loadable.exists() && !loadable.isBundled()) {
            return null;
        }
        if (loadable instanceof PendingLoadable) {
            // A pending loadable decodes its themed member instead of itself.
            Drawable drawable = decode(((PendingLoadable) loadable).getThemed());
            if (drawable instanceof BitmapDrawable && loadable instanceof SizedLoadable) {
                SizedLoadable sized = (SizedLoadable) loadable;
                // Scales only when both sizes are positive, with filtering and without keeping the
                // aspect ratio: a 200×100 bitmap for a 48×48 loadable becomes 48×48.
                if (sized.getWidth() > 0 && sized.getHeight() > 0) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    drawable = new BitmapDrawable(getResources(),
                            Bitmap.createScaledBitmap(bitmap, sized.getWidth(), sized.getHeight(), true));
                }
            }
            return drawable;
        }

        Bitmap bitmap = null;
        try {
            String path = loadable.getAssetPath();
            // A file on disk takes precedence over the bundled asset.
            if (path != null && new File(path).exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            } else if (loadable instanceof ThemedLoadable && ((ThemedLoadable) loadable).getBundlePath() != null) {
                InputStream in = ApplicationDelegate.getContext().getAssets().open(((ThemedLoadable) loadable).getBundlePath());
                // The asset stream is closed in finally even when decoding throws.
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // not bundled either; the resource id is tried below
        } catch (OutOfMemoryError e) {
            // Running out of memory is logged and swallowed, and the code falls through to the
            // resource id.
            CCLogger.error(TAG, "decode", "out of memory decoding " + loadable, e);
        }
        if (bitmap != null) {
            return new BitmapDrawable(getResources(), bitmap);
        }

        // Id 0 means there is no resource to try. A missing resource is logged, and the method
        // returns null.
        if (loadable.getId() != 0) {
            try {
                return getResources().getDrawable(loadable.getId());
            } catch (Resources.NotFoundException e) {
                CCLogger.warn(TAG, "decode", "no drawable for " + loadable);
            }
        }
        return null;
    }

    private static Resources getResources() {
        // Looked up from the application context on every call rather than cached.
        return ApplicationDelegate.getContext().getResources();
    }

    /**
     * Shows the now local image on the view that asked for it, unless the view asked for another
     * since.
     */
    @Override
    public void onLoadableProvided(ILoadable loadable, View view, IDrawableProcessor processor) {
        if (view != null) {
            ILoadable current;
            synchronized (requested) {
                current = requested.get(view);
            }
            // Identity comparison: the very object that was recorded must still be current, not
            // merely an equal one.
            if (current == loadable) {
                // Reloads without a view, so this redraw does not record the request again; the
                // processor is the one the provider passed back.
                ThemeableHelper.setThemedImage(view, load(loadable, processor));
            } else if (current instanceof ArrayLoadable
                    && Arrays.asList(((ArrayLoadable) current).getLoadables()).contains(loadable)) {
                // A member of the view's current array arrived, so the whole array is reloaded
                // with its own processor. Members still missing are asked of their providers
                // again, this time without a view.
                ThemeableHelper.setThemedImage(view, load(current, null));
            }
        }
    }

    @Override
    public void onLoadableFailed(ILoadable loadable, View view) {
        // A failure is only logged; the view keeps whatever placeholder it already shows.
        CCLogger.warn(TAG, "onLoadableFailed", "could not fetch " + loadable);
    }

    /**
     * Ends the providers' work and forgets the views.
     */
    @Override
    public void close() throws IOException {
        for (ILoadableProvider provider : providers) {
            // Every provider is told to finish, in insertion order.
            provider.onFinish();
        }
        synchronized (requested) {
            // Emptied so that arrivals after close match no recorded view and redraw nothing.
            requested.clear();
        }
    }
}

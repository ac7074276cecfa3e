/*
 * Resolves drawables and colors for the active theme and falls back to the bundled Android
 * resources when the theme has no entry. A drawable request goes through getLoadable, which checks
 * the theme context's drawable cache, then the theme JSON, then the bundled default, and then
 * loads through a lazily created bitmap handler. A color request checks the color cache, then app
 * settings or event theme JSON depending on dbContextType, then the inherited Resources lookup,
 * and caches the result. The constructor registers a local broadcast receiver that clears the
 * caches on event or theme changes, and close() must be called to close the handler and unregister
 * it.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.StringUtility;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A theme-aware proxy for the Android resource system.
 *
 */
public class ResourceProxy extends ResourceProxyBase implements IThemedResources, Closeable {

    private static final String TAG = ResourceProxy.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;


    /**
     * Weak references keep the proxy from holding the context or resources alive, so getContext
     * can return null once the referent is collected.
     */
    WeakReference<Context> contextRef;
    WeakReference<Resources> resourcesRef;
    /**
     * Created on the first getBitmapHandler call and reused after that.
     */
    BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Chooses the color source: APP reads app settings, anything else reads the event theme JSON.
     * It also makes shouldLoadCustomColor true for APP.
     */
    final DBContext.DBContextType dbContextType;
    /**
     * Holds the drawable cache, the color cache and the proxy resource JSON that every lookup here
     * reads.
     */
    private final ThemeContext themeContext;

    /**
     * Created once, so that unregisterReceiver removes the same instance that was registered.
     */
    private BroadcastReceiver receiver;


    /**
     * Hold a weak reference to the real resources.
     */
    public void setRealResources(Resources resources) {

        resourcesRef = new WeakReference<Resources>(resources);
    }

    /**
     * Generate a weak reference from a context
     */
    protected void setContext(Context context) {

        contextRef = new WeakReference<Context>(context);
    }

    protected Context getContext() {

        // Null before setContext runs or after the context has been collected.
        return (contextRef == null) ? null : contextRef.get();
    }


    /**
     * Get the bitmap handler for this resource proxy context.
     */
    ILoadableHandler getBitmapHandler() {

        if (bitmapHandlerFactory == null) {
            // The factory is built from whatever context is still reachable at the first call.
            // Later calls reuse it even if that context is gone.
            bitmapHandlerFactory = new BitmapHandlerFactory(getContext());
        }

        return bitmapHandlerFactory.getBitmapHandler();
    }


    public ResourceProxy(final AssetManager assets, final DisplayMetrics metrics, final Configuration config,
                         final Context context, final DBContext.DBContextType dbContext) {

        super(assets, metrics, config);

        setContext(context);
        // Registered with the application context's LocalBroadcastManager, not the passed context,
        // so only in-process broadcasts reach it.
        registerReceiver();

        dbContextType = dbContext;

        // Retrieve the event theme context from the application.
        final EventThemeContext temp = ApplicationDelegate.getEventThemeContext(context);

        if (temp == null) {

            CCLogger.warn(TAG, "ResourceProxy: ", "failed to generate event theme context from application.  building a new one.");

            // Only the EVENT context gets an EventThemeContext. APP and any other type get a plain
            // ThemeContext.
            themeContext = (dbContext == DBContext.DBContextType.EVENT)?new EventThemeContext():new ThemeContext();

        } else {

            themeContext = temp;
        }
    }

    // Clear the cache whenever the event or the theme changes.
    private void registerReceiver() {

        if (receiver == null) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {

                    clearCache();
                }

            };
        }

        final IntentFilter filter = new IntentFilter("com.pelnenix.eventDidChange");
        filter.addAction("com.pelnenix.themeUpdated");
        // The anonymous receiver references this proxy, so it stays reachable from the broadcast
        // manager until close() unregisters it.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }


    /**
     * Runs on either broadcast action and from close().
     */
    public void clearCache() {

        themeContext.clear();
    }


    public Drawable getDrawable(final String resourceName,final View view) {

        Drawable val = null;
        try {
            // Reads the static int field of the generated R.drawable class by name, for example
            // "logo" gives R.drawable.logo. An unknown name leaves val null instead of throwing.
            int id = R.drawable.class.getDeclaredField(resourceName).getInt(null);
            val = getDrawable(id, view);
        } catch (NoSuchFieldException e) {
            // no such drawable; return null.
        } catch (IllegalAccessException e) {
            // not accessible; return null.
        }

        return val;
    }

    @Override
    public Drawable getDrawable(final int id, final View view) {

        // getLoadable returns null for id 0 or when no themed or bundled entry exists, and the
        // next overload turns that into a null drawable.
        return getDrawable(getLoadable(id), view);
    }

    @Override
    public Drawable getDrawable(final ILoadable loadable, final View view) {

        Drawable returnDrawable;

        if (loadable == null) {

            returnDrawable = null;

        } else if (!getBitmapHandler().needsFetching(loadable) && loadable instanceof ThemedLoadable) {

            // Caching comes first so the next getLoadable for this id is served from the cache.
            // cacheLoadable stores only a loadable with a nonzero id that exists or is bundled.
            cacheLoadable((ThemedLoadable) loadable);

            // The view overload of load is used when a view is given, and the two-argument form
            // otherwise.
            returnDrawable = (view != null) ? getBitmapHandler().load(loadable, view, null) : getBitmapHandler().load(loadable, null);

        } else {

            // Not cacheable yet - load directly.
            returnDrawable = (view != null) ? getBitmapHandler().load(loadable, view, null) : getBitmapHandler().load(loadable, null);
        }

        return returnDrawable;
    }

    @Override
    public Drawable getDrawable(final ILoadable[] loadables, final View view, final IDrawableProcessor processor) {

        // The array must be non-null. Each ready themed element is cached just as in the
        // single-loadable path.
        for (ILoadable loadable : loadables) {

            if (!getBitmapHandler().needsFetching(loadable) && loadable instanceof ThemedLoadable) {

                cacheLoadable((ThemedLoadable) loadable);
            }
        }

        // All loadables are wrapped in one ArrayLoadable and loaded together with the processor.
        return getBitmapHandler().load(new ArrayLoadable(processor, loadables), processor);
    }



    /**
     * Get JSON representation of a proxied image.
     */
    protected JSONObject getDrawableAssetJSON(final String assetName) {

        JSONObject drawableJSON = null;

        try {

            // determine if we have a proxy resource cache. If we do, then attempt to extract the resource from it.
            // If not, then short-circuit with the fallback logic.
            if (themeContext.getProxyResourceCache() != null) {
                // The path is theme.images.<assetName> in the proxy JSON. A missing level throws
                // JSONException and yields null.
                drawableJSON = themeContext.getProxyResourceCache().getJSONObject("theme").getJSONObject("images").getJSONObject(assetName);
            }
        } catch (JSONException e) {
            drawableJSON = null; // reset
            if (DEBUG) Log.d(TAG, "getDrawableAssetJSON: failed to parse JSON...resource is static");
        }

        return drawableJSON;
    }

    boolean drawableAssetExists(final String assetName) {

        // True only when the proxy JSON has an image entry under this exact name.
        return getDrawableAssetJSON(assetName) != null ? true : false;
    }




    /**
     * Reads the current Theme JSON rather than the theme context's proxy cache. Names containing
     * "_splash" go to splash resolution, "android_wallpaper" and "android_detail_background"
     * (case-insensitive) go to the general texture, and all others are looked up directly. A null
     * key, no theme or a parse error gives null.
     */
    public static JSONObject getThemedImageJsonForKey(String key) {

        JSONObject meJSONObj = null;

        if (key != null) {

            JSONObject themeJsonObj = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();

            // Look the key up in the current theme, if there is one.
            if (themeJsonObj != null) {

                try {

                    if (key.contains("_splash")) {
                        meJSONObj = getThemedSplashImageJsonForKey(key, themeJsonObj);

                    } else if (key.equalsIgnoreCase("android_wallpaper") || key.equalsIgnoreCase("android_detail_background")) {
                        meJSONObj = getThemedBackgroundTextureGeneralJsonForKey(key, themeJsonObj);

                    } else {
                        meJSONObj = themeJsonObj.getJSONObject("theme").getJSONObject("images").getJSONObject(key);
                    }
                } catch (JSONException e) {
                    CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
                }
            }
        }
        return meJSONObj;
    }

    private static JSONObject getThemedSplashImageJsonForKey(String key, JSONObject themeJsonObj) throws JSONException {
        JSONObject returnJson, newSplashJson, legacySplashJson;
        // optJSONObject returns null for a missing key, while a missing theme or images object
        // still throws.
        returnJson = newSplashJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject(key);

        legacySplashJson = null;
        // Only these three splash keys have a legacy counterpart. Any other splash key returns its
        // own entry or null.
        if (key.equals("phone_16x9_splash") || key.equals("tablet_4x3_portrait_splash")) {
            legacySplashJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash");

        } else if (key.equals("tablet_4x3_landscape_splash")) {
            legacySplashJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash_landscape");
        }

        // Example: a new entry with custom false and a legacy entry with custom true returns the
        // legacy one, but if both are custom the new one wins. If only one exists, that one is
        // returned, and if neither exists the result is null.
        if (legacySplashJson != null && newSplashJson != null) {
            // legacy image has been overwritten, use it
            if (!newSplashJson.optBoolean("custom") && legacySplashJson.optBoolean("custom")) {
                returnJson = legacySplashJson;
            }

        // there is not a new splash image, so we use the legacy one, if it exists
        } else if (legacySplashJson != null){
            returnJson = legacySplashJson;
        }

        return returnJson;
    }

    private static JSONObject getThemedBackgroundTextureGeneralJsonForKey(String key, JSONObject themeJsonObj) throws JSONException {
        JSONObject returnJson;
        final JSONObject newBackgroundTexture = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");
        final JSONObject legacyBackgroundImages = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject(key);
        // When both are present, the general texture wins over the per-key entry.
        returnJson = newBackgroundTexture != null ? newBackgroundTexture : legacyBackgroundImages;
        return returnJson;
    }

    /**
     * Get whether an image with the given resource ID can be tinted
     */
    public boolean isTintableForImageKey(final int resId) {
        // Stays false when there is no theme JSON.
        boolean tintable = false;

        final JSONObject themeJsonObj = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
        if (themeJsonObj != null) {
            // getResourceEntryName throws Resources.NotFoundException for an unknown id.
            final String key = getResourceEntryName(resId);

            // Any other image is tintable. The two background keys are tintable only when a
            // general texture exists.
            if (!key.equalsIgnoreCase("android_wallpaper") && !key.equalsIgnoreCase("android_detail_background")) {
                tintable = true;
            } else {

                try {
                    JSONObject json = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");
                    if (json != null) {
                        tintable = true;
                    }
                } catch (JSONException e) {

                    CCLogger.warn(getClass(), "isTintableForImageKey", e.getMessage());
                    // background texture general could not be retrieved, so default
                    // to non-tintable
                }
            }
        }
        return tintable;
    }


    public ILoadable getLoadable(final String resourceName) {

        //convert to string id
        try {
            // Looks the name up among R.string fields. Because the field is static, the argument
            // passed to getInt is ignored. A missing name is logged and an access failure is
            // silent, and both return null.
            int id = R.string.class.getDeclaredField(resourceName).getInt(resourceName);
            return getLoadable(id);

        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
            CCLogger.warn(TAG, "getLoadable: ", "bad key! error=" + e.getLocalizedMessage());
        }

        return null;
    }

    @Override
    public ILoadable getLoadable(final int id) {

        BaseLoadable returnLoadable;

        // Id 0 means no resource.
        if (id == 0) {

            returnLoadable = null;

        } else {

            // Check the cache.
            ThemedLoadable loadable = (ThemedLoadable) themeContext.getDrawableCache().get(id);

            // don't check database if cache contained a value.
            if (loadable == null) {

                // check the theme.
                if (drawableAssetExists(getResourceEntryName(id))) {

                    // Entry is decided by the proxy JSON, but the loadable is built from the
                    // current Theme JSON through getThemedImageJsonForKey, so either source can
                    // still yield null.
                    loadable = getLoadableFromDatabase(id);

                    // Impute the id.
                    if (loadable != null) loadable.setId(id);
                }

                // With no themed entry, the bundled default is used, which may be null. A themed
                // entry is wrapped in a PendingLoadable paired with its bundled default. A cache
                // hit is returned unwrapped.
                if (loadable == null) {

                    // If we didn't find a loadable for this, use the default Android asset.
                    returnLoadable = getDefaultLoadable(id);

                } else {

                    // Use the default in-place of a missing resource.
                    returnLoadable = new PendingLoadable(loadable, getDefaultLoadable(loadable.getId()));
                }

            } else returnLoadable = loadable;
        }

        return returnLoadable;
    }

    private ThemedLoadable getLoadableFromDatabase(final int id) {

        ThemedLoadable loadable = null;
        final String drawableName = getResourceEntryName(id);
        final JSONObject item = getThemedImageJsonForKey(drawableName);
        if (item != null) {

            loadable = new ThemedLoadable(item);

            loadable.setId(id);
        }

        return loadable;
    }

    String getDefaultDrawablePath(final int id) {

        String path;

        try {
            // Requests the string value for this id with the lowercase display-bucket name (from
            // densityDpi) as a format argument. A value ending in ".xml" is treated as having no
            // usable path.
            String assetPath = getString(id, BucketUtil.DisplayBucket.valueOf(getDisplayMetrics().densityDpi).toString().toLowerCase(Locale.ENGLISH));

            // XML resources have no usable path.
            if (assetPath.endsWith(".xml")) {
                path = null;
            } else {
                path = assetPath;
            }

        } catch (NullPointerException e) {
            // A NullPointerException or ClassCastException gives null. Other runtime exceptions,
            // such as Resources.NotFoundException, propagate.
            path = null;
        } catch (ClassCastException e) {
            path = null;
        }

        return path;
    }

    private ThemedLoadable getDefaultLoadable(final int id) {

        ThemedLoadable defaultLoadable;
        final String path = getDefaultDrawablePath(id);

        if (path != null) {

            defaultLoadable = new ThemedLoadable(path);

            // Mark as bundled.
            defaultLoadable.setId(id);
            // The bundled flag lets cacheLoadable store this loadable even when exists() is false.
            defaultLoadable.setBundled(true);

        } else defaultLoadable = null;

        return defaultLoadable;
    }

    /**
     * Cache a Loadable and return its presence (whether it was actually cached.)
     */
    boolean cacheLoadable(final ThemedLoadable loadable) {

        boolean returnVal;

        // Check the cache.
        if (themeContext.getDrawableCache().get(loadable.getId()) != null) {

            // An entry already cached counts as present, and the passed loadable does not replace
            // it.
            returnVal = true;

        } else if (loadable.getId() == 0) {

            // no id - cannot cache.
            returnVal = false;
        } else if (loadable.exists() || loadable.isBundled()) {

            // put it in the cache.
            themeContext.getDrawableCache().put(loadable.getId(), loadable);

            // Only reached for a nonzero id that exists or is bundled. Anything else is reported
            // as not cached.
            returnVal = true;

        } else returnVal = false;


        return returnVal;
    }

    @Override
    public int getColor(final int id) throws Resources.NotFoundException {

        Integer val = themeContext.getColorCache().get(id);
        // A cached value of 0 is treated as a miss and looked up again.
        if (val != 0) return val;

        val = 0;

        // Custom colors are tried only in the APP context or when event proxy JSON is loaded.
        if (shouldLoadCustomColor()) {

            try {
                // The resource's entry name is used as the color key, and an
                // IllegalArgumentException is logged and treated as not found.
                val = getColor(getResourceEntryName(id));
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, String.format("getColor: encountered %s", e.getMessage()));
            }

            // 0 means no custom color was found, so the method falls through to the inherited
            // lookup. A custom color whose value is exactly 0 therefore cannot override the
            // bundled one.
            if (val != 0) {

                themeContext.getColorCache().put(id, val);

                return val;
            }
        }

        val = super.getColor(id);

        // Caching the bundled value as well means later calls skip both custom lookups.
        themeContext.getColorCache().put(id, val);

        return val;
    }

    private boolean shouldLoadCustomColor() {
        return DBContext.DBContextType.APP == dbContextType || themeContext.getProxyResourceCache() != null;
    }

    /**
     * Gets the color given the specified color resource name for the app theme's color set.
     */
    private int getAppColor(String colorResourceName) {

        int val = 0;

        if (colorResourceName != null) {

            // The name is converted with StringUtility.toCamelCase and then used as an app setting
            // name.
            colorResourceName = StringUtility.toCamelCase(colorResourceName, true);
            final String rgbString = AppSetting.settingValueForName(colorResourceName);
            final int rgb = RGBColor.colorFromString(rgbString);
            val = rgb;
        }

        return val;
    }

    /**
     * Gets the color given the specified color resource name for the event theme's color set.
     * @throws JSONException
     */
    private int getEventColor(final String colorResourceName) throws JSONException {

        final JSONObject proxyResources = themeContext.getProxyResourceCache();

        String rgbString = null;

        if (proxyResources != null) {

            // Reads theme.colors.<name>.rgb. If the name is absent, rgbString stays null. If theme
            // or colors is missing, a JSONException is thrown.
            final JSONObject colorBucket = proxyResources.getJSONObject("theme").getJSONObject("colors");
            if (colorBucket.has(colorResourceName)) {
                rgbString = colorBucket.getJSONObject(colorResourceName).getString("rgb");
            }
        }

        final int rgb = RGBColor.colorFromString(rgbString);

        return rgb;
    }

    @Override
    public int getColor(final String colorResourceName) {

        int val = 0;

        // Any non-APP context takes the event path, and a JSONException there leaves the result at
        // 0.
        if (DBContext.DBContextType.APP == dbContextType) {

            val = getAppColor(colorResourceName);

        } else try {

            val = getEventColor(colorResourceName);

        } catch (JSONException e) {
        }

        return val;
    }

    @Override
    public void close() throws IOException {

        // Calling getBitmapHandler may create the factory just to close its handler.
        if (getBitmapHandler() instanceof Closeable) {
            // only close if we can close!
            ((Closeable) getBitmapHandler()).close();
        }

        clearCache();

        // After this, theme or event broadcasts no longer clear this proxy's caches.
        unregisterReceiver();
    }
}

/*
 * Fetches the event theme from the server and stores it only when its images or colours differ
 * from the saved theme. sync() builds the theme URL and queues one JSON GET. The response listener
 * passes the "theme" object to updateThemes(), which asks ThemeImageUpdater to diff the image
 * entries; the updater calls back into enqueueImage() and removeImage() on this class.
 * updateThemes() also diffs the colour entries itself. Any change saves the new JSON, refreshes
 * the cached theme and broadcasts "com.pelnenix.themeUpdated". The done message goes out after the
 * response or error is handled, or at once when the built URL is empty.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;
import com.google.common.net.MediaType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and stores the most recent theme associated with the event
 **/
public class ThemeSync implements ISyncTask, ThemeImageUpdaterCallback {

    /* Setup */
    static final String TAG = ThemeSync.class.getSimpleName();
    static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private AtomicBoolean interrupt;
    /**
     * The updater keeps its callback only as a weak reference, so it is wired to this object,
     * which owns the updater and therefore stays reachable for as long as the updater can call
     * back.
     */
    private ThemeImageUpdater comparator;

    public ThemeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        this.comparator = new ThemeImageUpdater();
        comparator.setCallback(this);
    }

    /* ISyncTask */
    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // Done is sent from the response listeners, or directly when the built URL is empty.
        getThemeFromServer(replyTo);
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /* ThemeImageUpdaterCallback */
    @Override
    public void enqueueImage(JSONObject imageJson) {
        if (DEBUG) { CCLogger.log(TAG, "enqueueImage", imageJson.toString()); }

        // A download is requested only when the image is not already present, so unchanged or
        // cached images cost no network traffic.
        ThemedLoadable loadable = new ThemedLoadable(imageJson);
        if (!loadable.exists()) {
            ImageRequestManager.getInstance().requestImage(loadable);
        }
    }

    @Override
    public void removeImage(JSONObject imageJson) {
        if (DEBUG) { CCLogger.log(TAG, "removeImage", imageJson.toString()); }
        boolean isCustom = false;
        try {
            // A missing or non-boolean "custom" value throws, and the image is then treated as not
            // custom, so it is left in place.
            isCustom = imageJson.getBoolean("custom");
        } catch (JSONException e) {
            CCLogger.warn(TAG, "removeImage: failed to detect if icon is custom.  assuming not.  json=" + imageJson);
        }

        // Only custom images are invalidated; any other image is kept even when the theme no
        // longer refers to it.
        if(isCustom) {
            //only invalidate custom theme images
            ThemedLoadable loadable = new ThemedLoadable(imageJson);
            loadable.invalidate();
        }
    }

    /* ThemeSync */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    private void getThemeFromServer(final Messenger replyTo) throws InterruptedException {
        final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME);

        // An empty URL means there is nothing to fetch, and the else branch sends done without
        // touching the network.
        if(!TextUtils.isEmpty(builder.toString())) {
            // Checking here lets an interrupted sync throw before any request is built or queued.
            checkInterrupt();
            NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(
                Request.Method.GET,
                builder.toString(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // optJSONObject returns null when "theme" is missing or is not an object;
                        // that case is only logged, and the stored theme stays as it was.
                        JSONObject json = jsonObject.optJSONObject(ThemeSyncModel.THEME);
                        if (json != null) {
                            updateThemes(json);
                        } else {
                            CCLogger.error(TAG, "onResponse", "Response didn't contain a theme JSONObject");
                        }
                        // Done is sent whether or not a theme was found, and only after
                        // updateThemes() has finished.
                        SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null when no HTTP response came back at all, so there
                        // is no status code to log.
                        if( error.networkResponse == null ) {
                            CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage());
                        } else {
                            CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage() + " statusCode=" + error.networkResponse.statusCode);
                        }
                        SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                    }
                });
            // The request declares a UTF-8 JSON body and accepts plain "application/json" without
            // the charset parameter.
            request.setContentType(MediaType.JSON_UTF_8.toString());
            request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
            NetworkQueue.getInstance().addToRequestQueue(request);
        } else {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    /**
     * Changes made to the theme may require an update to the corresponding image icons.
     *
     * @param newThemeJson theme JSONObject returned from the server.
     */
    final void updateThemes(JSONObject newThemeJson) {

        JSONObject oldThemeJson = Theme.getThemeAsJson();

        // The image diff runs first and fires its download and removal callbacks straight away,
        // even before the new theme is saved.
        boolean themedImagesChanged = comparator.compareAndUpdate(
                getAllThemedImages(oldThemeJson),
                getAllThemedImages(newThemeJson));

        // Colours are compared with different null rules from images: if either colour block is
        // missing, this counts as a change.
        boolean themedColorsChanged = didThemeColorsChange(
                ThemeSync.getAllThemedColors(oldThemeJson),
                ThemeSync.getAllThemedColors(newThemeJson));

        // When neither part changed, nothing is saved and no broadcast is sent.
        if (themedImagesChanged || themedColorsChanged) {

            //update the theme
            saveTheme(newThemeJson);

            //refresh the theme json
            Theme.refreshCachedThemeJson();

            //broadcast a themeChanged event
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        }
    }

    /**
     * A failed save is only logged, so updateThemes() still refreshes the cache and sends the
     * broadcast afterwards.
     */
    private void saveTheme(JSONObject themeJSON) {
        Theme theme = Theme.getEventTheme();
        theme.setColThemeJson(themeJSON.toString());
        try {
            theme.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "saveTheme", "failed to save new theme!");
        }
    }
    // ---------------------------------------------------------------------------------------------
    // UTILITIES

    public static JSONObject getAllThemedImages(JSONObject rawThemeJson) {
        JSONObject themeImages = null;
        if (rawThemeJson != null) {
            try {
                // getJSONObject throws when "theme" or "images" is missing or is not an object;
                // the method then returns null, which the image diff treats as having no images.
                themeImages = rawThemeJson
                        .getJSONObject("theme")
                        .getJSONObject("images");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
            }
        }

        return themeImages;
    }

    public static JSONObject getAllThemedColors(JSONObject rawThemeJson) {
        JSONObject themeColors = null;
        if (rawThemeJson != null) {
            try {
                themeColors = rawThemeJson
                    .getJSONObject("theme")
                    .getJSONObject("colors");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getColorJsonForKey", String.format("failed to parse.  %s", e));
            }
        }

        return themeColors;
    }

    /**
     * Example: A null and B non-null leaves the starting true (added); A non-null and B null gives
     * true (removed); both non-null gives true only if jsonEquals finds a difference.
     */
    protected boolean didJSONChange(JSONObject valueA, JSONObject valueB) {
        boolean jsonChanged = true;
        if (valueA == null && valueB == null) {
            jsonChanged = false;
        } else if (valueA != null) {
            jsonChanged = (valueB == null || !JSONHelper.jsonEquals(valueA, valueB));
        }

        return jsonChanged;
    }

    protected boolean didThemeColorsChange(JSONObject jsonA, JSONObject jsonB) {
        // If either are null, we know the theme colors are different.
        if (jsonA == null || jsonB == null) {
            // This also returns true when both are null, unlike didJSONChange, so a theme with no
            // colour block is always saved again.
            return true;
        }

        // The key set is the union of both objects' keys, so an entry that is only added or only
        // removed is still visited.
        Set<String> jsonKeys = new HashSet<>();
        Iterator jsonIterator = jsonA.keys();
        Iterator newJsonIterator = jsonB.keys();
        while (jsonIterator.hasNext()) {
            jsonKeys.add((String)jsonIterator.next());
        }
        while (newJsonIterator.hasNext()) {
            jsonKeys.add((String)newJsonIterator.next());
        }

        JSONObject oldElementJson;
        JSONObject newElementJson;
        for (String key : jsonKeys) {
            // optJSONObject returns null for values that are not objects, so a key holding a plain
            // string on both sides counts as unchanged.
            oldElementJson = jsonA.optJSONObject(key);
            newElementJson = jsonB.optJSONObject(key);

            // Stops at the first differing key. Example: old {a:{x:1}} and new {a:{x:1}, b:{x:2}}
            // give unchanged for a, then b (null vs object) returns true.
            if (this.didJSONChange(oldElementJson, newElementJson)) {
                return true;
            }
        }
        return false;
    }
}

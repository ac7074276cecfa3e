/*
 * Describes an image by a path that is absolute or relative to the app's local asset folder, with
 * an optional URL to fetch it from. The image counts as present when the resolved file exists, or
 * when a copy is bundled in the app's assets at the path as given. The id, the bundled flag and
 * the URL are plain settable fields. The tint flag is set only by the JSON constructor and is
 * false otherwise.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * An image at a path relative to the app's asset folder (or absolute), which may also be bundled
 * in the app's assets at that relative path, and may be fetched from a URL.
 */
public class ThemedLoadable extends BaseLoadable {

    /** The path as given: relative to the asset folder, or absolute. */
    protected String relPath;
    private String assetUrl;
    private int id;
    private boolean bundled;
    private boolean tintable;

    public ThemedLoadable(String path) {
        setAssetPath(path);
    }

    public ThemedLoadable(String path, String url) {
        setAssetPath(path);
        setAssetUrl(url);
    }

    /**
     * A theme image entry: {"path":…, "uri":…, "custom":…}. Stock (not custom) images are gray
     * icons meant to take the event's tint.
     */
    public ThemedLoadable(JSONObject themeImageJson) {
        // optString with a null fallback leaves the path or URL null when its key is absent.
        this(themeImageJson.optString("path", null), themeImageJson.optString("uri", null));
        // A missing "custom" key reads as false, so such an entry is tintable.
        tintable = !themeImageJson.optBoolean("custom");
    }

    /**
     * True when the file is at the local path, or bundled in the app's assets at the relative path.
     */
    @Override
    public boolean exists() {
        String path = getAssetPath();
        // An empty or null path counts as missing before any file check. The bundled check uses
        // relPath as given, so for an absolute path it looks for that same absolute string among
        // the assets.
        return !TextUtils.isEmpty(path) && (new File(path).exists() || FilesystemUtil.bundledFileExists(relPath));
    }

    /**
     * @return the absolute local path: a relative path resolved in the app's asset folder
     */
    @Override
    public String getAssetPath() {
        // A leading slash marks an absolute path, which is returned as is; null and empty paths
        // are also returned unchanged.
        if (TextUtils.isEmpty(relPath) || relPath.startsWith("/")) {
            return relPath;
        }
        return FilesystemUtil.getFullLocalPathFor(relPath, false);
    }

    public void setAssetPath(String path) {
        relPath = path;
    }

    /**
     * @return the path the image has in the app's bundled assets
     */
    public String getBundlePath() {
        return relPath;
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String url) {
        assetUrl = url;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean isBundled() {
        return bundled;
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public boolean isTintable() {
        return tintable;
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

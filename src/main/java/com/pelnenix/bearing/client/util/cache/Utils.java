/*
 * Thin static wrappers over the platform's external-storage calls, used by the disk caches to
 * choose where to keep files. The class keeps no state, and its private constructor blocks
 * instantiation.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage helpers of the disk caches.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return the app's cache directory on external storage, or null when there is none
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * @return whether the primary external storage can be removed
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }
}

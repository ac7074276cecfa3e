/*
 * Stores and loads bitmaps on disk through a size-limited LRU cache. Images are compressed on
 * write and decoded on read. The constructor picks a cache directory and opens the cache there; if
 * that fails, mDiskCache stays null and every public method does nothing or returns null or false.
 * put writes through an editor that is committed only after compression succeeds. getBitmap and
 * containsKey read through snapshots that they always close.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruImageCache {
    public static final String TAG = DiskLruImageCache.class.getSimpleName();
    /**
     * Null when no directory was found or opening the cache failed, so each public method checks
     * it before use.
     */
    private DiskLruCache mDiskCache;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * The JPEG and 70 defaults stay in effect when the constructor cannot open the cache.
     */
    private int mCompressQuality = 70;
    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
        try {
            final File diskCacheDir = getDiskCacheDir(context, uniqueName);
            if (diskCacheDir != null) {
                // Opened with version 1 and one value per entry, which is why reads and writes
                // both use index 0; diskCacheSize is passed through as the cache's size limit.
                mDiskCache = DiskLruCache.open(diskCacheDir, 1, 1, diskCacheSize);
                mCompressFormat = compressFormat;
                mCompressQuality = quality;
            }
        } catch (IOException e) {
            //something is wrong with the cache - we can't use it.
            CCLogger.error(TAG, "Constructor", "Error initializing cache.", e);
        }
    }

    /**
     * Compresses the bitmap into value 0 of the entry through an 8 KB buffer and returns
     * compress's own success flag, so the caller can choose between commit and abort; the finally
     * block closes the stream even when compress throws.
     */
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns null only when the context is null or neither cache directory yields a path.
     */
    private File getDiskCacheDir(Context context, String uniqueName) {

        if (context == null) {
            CCLogger.error(TAG, "getDiskCacheDir", "Unable to get disk cache dir. Context is null.");
            return null;
        }

        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final File diskCacheDir = context.getCacheDir();
        final File externalCacheDir = Utils.getExternalCacheDir(context);
        final String path = diskCacheDir != null ? diskCacheDir.getPath() : null;
        final String externalPath = externalCacheDir != null ? externalCacheDir.getPath() : null;
        if ((path == null) && (externalPath == null)) {
            CCLogger.error(TAG, "getDiskCacheDir", String.format("Unable to get path for disk cache. contextCacheDir=%s, externalCacheDir=%s", diskCacheDir, externalCacheDir));
            return null;
        }
        String chosenDir = path;
        // The external path is chosen when storage reports mounted or is not removable; for
        // example, an unmounted removable card falls back to the internal path.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Utils.isExternalStorageRemovable()) {
            chosenDir = externalPath;
        }
        return new File(chosenDir + File.separator + uniqueName);
    }

    public void put(String key, Bitmap data) {

        if (mDiskCache != null && key != null && data != null) {
            DiskLruCache.Editor editor = null;
            try {
                // A null editor means no entry could be opened for writing, so the bitmap is
                // dropped with a warning.
                editor = mDiskCache.edit(key);
                if (editor == null) {
                    CCLogger.warn(TAG, "put", String.format("Skipping put. editor=%s", editor));
                } else {
                    // Committing only after a successful compress keeps a half-written image from
                    // becoming a readable entry; a false result aborts the edit instead.
                    if (writeBitmapToFile(data, editor)) {
                        mDiskCache.flush();
                        editor.commit();
                        if (DebugConstants.DEBUG) {
                            Log.d("cache_test_DISK_", "image put on disk cache " + key);
                        }
                    } else {
                        editor.abort();
                        if (DebugConstants.DEBUG) {
                            Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
                        }
                    }
                }
            } catch (IOException e) {
                CCLogger.error(TAG, "put", String.format("Error on: image put on disk cache. key = %s, data = %s. Error message = %s", key, data, e.getLocalizedMessage()), e);
                if (DebugConstants.DEBUG) {
                    Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
                }
                // The abort runs in its own try, so a second failure while rolling back is
                // swallowed rather than thrown from put.
                try {
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (IOException ignored) {
                }
            }

        } else {
            CCLogger.warn(TAG, "put", String.format("Skipping put. mDiskCache=%s, key=%s, data=%s", mDiskCache, key, data));
        }
    }

    public Bitmap getBitmap(String key) {

        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {

            if (mDiskCache == null || key == null) {
                return null;
            }
            // A null snapshot means the key is absent; the finally block still runs on this early
            // return but has nothing to close.
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }

            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
                // The decoded result may be null when the stored bytes cannot be decoded, and the
                // method then returns null just as it does for a miss.
                bitmap = BitmapFactoryInstrumentation.decodeStream(buffIn);
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "getBitmap", String.format("Error getting bitmap from disk cache for key = %s. Error message = %s", key, e.getLocalizedMessage()), e);
        } finally {
            // The snapshot holds the entry's open stream, so it is closed on every path, including
            // after an exception.
            if (snapshot != null) {
                try {
                    snapshot.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (DebugConstants.DEBUG) {
            Log.d("cache_test_DISK_", bitmap == null ? "" : "image read from disk " + key);
        }
        return bitmap;
    }

    public boolean containsKey(String key) {

        boolean contained = false;
        if (mDiskCache == null) {
            CCLogger.error(TAG, "containsKey", String.format("Unable to look up key in disk cache. Cache is not initialized. key=%s", key));
        } else {

            DiskLruCache.Snapshot snapshot = null;
            try {
                // Existence is tested by opening a full snapshot and closing it at once, so a read
                // error reports false.
                snapshot = mDiskCache.get(key);
                contained = snapshot != null;
            } catch (IOException e) {
                CCLogger.error(TAG, "containsKey", String.format("Error looking up key in disk cache. key = %s. Error message = %s", key, e.getLocalizedMessage()), e);
            } finally {
                if (snapshot != null) {
                    try {
                        snapshot.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return contained;
    }

    public void clearCache() {

        if (DebugConstants.DEBUG) {
            Log.d("cache_test_DISK_", "disk cache CLEARED");
        }
        try {
            if (mDiskCache != null) {
                // IllegalArgumentException is caught alongside IOException, so clearing logs
                // failures instead of throwing them to callers.
                mDiskCache.delete();
            }
        } catch (IOException | IllegalArgumentException e) {
            CCLogger.error(TAG, "clearCache", "Error clearing cache", e);
        }
    }
}

/*
 * A subclass supplies onAssetReady. open picks a target file under the cache folder's pdf
 * directory, named after the URL's last path segment, downloads it in a background NamedAsyncTask,
 * and calls onAssetReady on the main thread only when the download succeeded.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;
import android.net.Uri;

import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a PDF from the web into the cache folder, then hands its path to onAssetReady.
 */
public abstract class PdfOpenManager {

    private static final String TAG = PdfOpenManager.class.getSimpleName();

    private final String url;

    public PdfOpenManager(String url) {
        this.url = url;
    }

    /**
     * Called on the main thread once the file is downloaded.
     *
     * @param path the downloaded file's path
     */
    public abstract void onAssetReady(String path);

    /**
     * Starts the download; nothing is called when it fails.
     */
    public void open(Context context) {
        // getName drops any directory part of the segment, and the same URL always maps to the
        // same file, so downloading it again overwrites that file.
        final File file = new File(new File(context.getCacheDir(), "pdf"), new File(Uri.parse(url).getLastPathSegment()).getName());
        new NamedAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doNamedInBackground(Void... params) {
                return download(file);
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                // A failed download returns false here and is logged in download, so the subclass
                // is never called.
                if (downloaded) {
                    onAssetReady(file.getPath());
                }
            }
        }.execute();
    }

    private boolean download(File file) {
        // Creates the pdf folder on first use. The result is ignored; a failure shows up as an
        // IOException when the file is opened.
        file.getParentFile().mkdirs();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // try-with-resources closes both streams before the finally block disconnects.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "download", "Unable to download " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

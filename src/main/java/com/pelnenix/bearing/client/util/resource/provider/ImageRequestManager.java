/*
 * Merges image downloads by local path. The first asker for a path queues one uncached GET on the
 * shared Volley queue. Later askers for that path join its waiting list. When the response has
 * been written to disk, or the request fails, all waiters are finished together. Each waiter's
 * loadable is told of the outcome, and then its callback is told if that callback is still
 * reachable. The file is written in the request's parse step, so the bytes are on disk before any
 * waiter hears of it.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches remote images through the app's Volley queue and stores each at its loadable's local
 * path; then the loadable's load hooks and the asker's callback are told, on the main thread. One
 * request runs per local path; later askers for the same path wait for it.
 */
public class ImageRequestManager {

    private static final String TAG = ImageRequestManager.class.getSimpleName();

    /**
     * Created lazily under the class lock in getInstance, so all callers share one map of
     * in-flight paths.
     */
    private static ImageRequestManager instance;

    /** The askers waiting for each local path being fetched. */
    private final Map<String, List<Pending>> inFlight = new HashMap<String, List<Pending>>();

    public static synchronized ImageRequestManager getInstance() {
        if (instance == null) {
            instance = new ImageRequestManager();
        }
        return instance;
    }

    /**
     * The context of the asking screen. The requests run on the application's queue, so nothing of
     * it is kept.
     */
    public void setContext(Context context) {
    }

    /**
     * Fetches the loadable's image to its local path, with no one to tell.
     *
     * @return null; the image is only stored
     */
    public Drawable requestImage(ILoadable loadable) {
        return requestImage(loadable, null, null, null);
    }

    /**
     * Fetches the loadable's image to its local path, then tells the callback (held weakly, as is
     * the view).
     *
     * @param view      the view that wants the image, or null
     * @param processor the processor of the request, handed back to the callback
     * @param callback  told when the image is stored or failed; may be null
     * @return null; the image arrives through the callback
     */
    public Drawable requestImage(ILoadable loadable, View view, IDrawableProcessor processor, IProviderCallback callback) {
        Pending pending = new Pending(loadable, view, processor, callback);
        String url = loadable.getAssetUrl();
        // The path, not the URL, is the key: two loadables with the same path but different URLs
        // share the first one's download.
        String path = loadable.getAssetPath();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            CCLogger.warn(TAG, "requestImage", "nothing to fetch for " + loadable);
            // Fails at once on the calling thread and skips didStartLoad, so this loadable gets
            // only didFailLoad.
            pending.finish(false);
            return null;
        }

        // Called for every asker, whether it starts a request or joins one, so each start is
        // paired with the finish or failure its Pending later gets.
        loadable.didStartLoad(false);
        // The check and the registration happen under one lock, so two threads asking for the same
        // path start only one request.
        synchronized (inFlight) {
            List<Pending> waiting = inFlight.get(path);
            if (waiting != null) {
                waiting.add(pending);
                return null;
            }
            waiting = new ArrayList<Pending>();
            waiting.add(pending);
            inFlight.put(path, waiting);
        }
        // Queued outside the lock; the path is already registered, so askers that arrive meanwhile
        // join this request instead of starting another.
        NetworkQueue.getInstance().addToRequestQueue(new FileRequest(url, path));
        return null;
    }

    void finish(String path, boolean success) {
        List<Pending> waiting;
        synchronized (inFlight) {
            // The list is removed under the lock, but its waiters are finished outside it. A
            // callback that asks for the same path again therefore starts a fresh request instead
            // of joining one that has already ended.
            waiting = inFlight.remove(path);
        }
        if (waiting != null) {
            for (Pending pending : waiting) {
                pending.finish(success);
            }
        }
    }

    /**
     * One asker of an image.
     */
    private static class Pending {
        /**
         * The loadable and processor are held strongly, the view and callback weakly. A waiting
         * download does not keep a screen or its handler alive, and a collected callback is simply
         * not told.
         */
        final ILoadable loadable;
        final WeakReference<View> view;
        final IDrawableProcessor processor;
        final WeakReference<IProviderCallback> callback;

        Pending(ILoadable loadable, View view, IDrawableProcessor processor, IProviderCallback callback) {
            this.loadable = loadable;
            this.view = new WeakReference<View>(view);
            this.processor = processor;
            this.callback = new WeakReference<IProviderCallback>(callback);
        }

        void finish(boolean success) {
            IProviderCallback cb = callback.get();
            if (success) {
                loadable.didFinishLoad(false);
                if (cb != null) {
                    cb.onLoadableProvided(loadable, view.get(), processor);
                }
            } else {
                loadable.didFailLoad(false);
                if (cb != null) {
                    cb.onLoadableFailed(loadable, view.get());
                }
            }
        }
    }

    /**
     * GET of a file that is stored at a local path on the network thread.
     */
    private class FileRequest extends Request<byte[]> {
        private final String path;

        FileRequest(String url, final String path) {
            super(Method.GET, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CCLogger.warn(TAG, "onErrorResponse", "failed to fetch " + path + ": " + error);
                    finish(path, false);
                }
            });
            this.path = path;
            // With caching off, a repeated request for the path downloads again instead of being
            // served from Volley's cache.
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            return NetworkQueue.insertStandardHeaders(null);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Runs on Volley's network thread, so the write stays off the main thread. A null
            // result from the save becomes an error, which reaches the error listener and fails
            // every waiter.
            if (FilesystemUtil.saveDataToFile(response.data, path) == null) {
                return Response.error(new VolleyError("could not save " + path));
            }
            return Response.success(response.data, null);
        }

        @Override
        protected void deliverResponse(byte[] data) {
            // The bytes are dropped here; success only means the file is now at the path.
            finish(path, true);
        }
    }
}

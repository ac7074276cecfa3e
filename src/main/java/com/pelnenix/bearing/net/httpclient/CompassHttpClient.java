/*
 * Gives the app one shared hub client with two kinds of call. The synchronous methods go through
 * send, which turns away a missing URL or an offline device before any network use. It then runs
 * the request on a new CompassSyncVolleyClient and maps 401, 403 and 404 failures to hub error
 * codes. The asynchronous methods build requests with CallbackRequestFactory and add them to the
 * shared NetworkQueue. uploadJpeg does not use Volley: it writes a multipart body by hand over
 * HttpURLConnection on a thread of its own.
 */
package com.pelnenix.bearing.net.httpclient;

import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's client of the hub: blocking requests (through CompassSyncVolleyClient) that give a
 * CompassHttpResult, and requests whose answer goes to an HttpClientResultCallback.
 */
public class CompassHttpClient {

    private static final String TAG = CompassHttpClient.class.getSimpleName();
    /**
     * Separates the parts of the multipart upload. It must not occur inside any field value or the
     * image bytes, or the body would be split in the wrong place.
     */
    private static final String BOUNDARY = "----PelneNixUploadBoundary";

    /**
     * Replaced by reinitialize. The class keeps no per-instance state, so an older instance still
     * behaves the same.
     */
    private static CompassHttpClient instance = new CompassHttpClient();

    public static synchronized CompassHttpClient getInstance() {
        return instance;
    }

    /** Starts afresh, e.g. after a sign-out: the answers cached so far are dropped. */
    public static synchronized void reinitialize() {
        // The cache belongs to the shared NetworkQueue, not to this instance, so swapping the
        // instance alone would keep the old answers; that is why it is cleared first.
        NetworkQueue.getInstance().getRequestQueue().getCache().clear();
        instance = new CompassHttpClient();
    }

    /** A blocking GET (not on the main thread); a null or empty URL gives a failed result. */
    public CompassHttpResult synchronousGet(String url) {
        return send(Request.Method.GET, url, null);
    }

    public CompassHttpResult synchronousPost(String url, JSONObject body) {
        return send(Request.Method.POST, url, body);
    }

    public CompassHttpResult synchronousPut(String url, JSONObject body) {
        return send(Request.Method.PUT, url, body);
    }

    public CompassHttpResult synchronousDelete(String url, JSONObject body) {
        return send(Request.Method.DELETE, url, body);
    }

    /**
     * Sends through CompassSyncVolleyClient, or not at all without a URL or when offline
     * (DEVICE_OFFLINE). A failure gets the code of its status: UNAUTHORIZED_REQUEST for 401/403,
     * ITEM_NOT_FOUND for 404, else ERROR_PROCESSING_ITEM, so that the upsync keeps what it may retry.
     */
    private CompassHttpResult send(int method, String url, JSONObject body) {
        // A missing URL fails without touching the network. TextUtils.isEmpty treats null and
        // empty alike, and this result is built without a status or headers.
        if (TextUtils.isEmpty(url)) {
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            error.setHubErrorMessage("No URL");
            return new CompassHttpResult(null, error);
        }
        // Unlike the missing-URL case, this result is built with status 0 and an empty
        // HttpHeaders.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            error.setHubErrorMessage("No network");
            return new CompassHttpResult(null, 0, error, new HttpHeaders());
        }
        CompassSyncVolleyClient client = new CompassSyncVolleyClient();
        // Any method other than GET, POST or PUT is sent as a DELETE.
        CompassHttpResult result = method == Request.Method.GET ? client.getWithResult(url)
                : method == Request.Method.POST ? client.postWithResult(url, body)
                : method == Request.Method.PUT ? client.putWithResult(url, body) : client.deleteWithResult(url, body);
        int status = result.getStatusCode();
        // Only results that carry an error are remapped. A 404 error becomes ITEM_NOT_FOUND; any
        // status other than 401, 403 or 404 keeps the code set by the sync client.
        if (result.getError() != null && (status == 401 || status == 403 || status == 404)) {
            result.getError().setStatusCode(status == 404 ? HubError.HubErrorCode.ITEM_NOT_FOUND
                    : HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
        }
        return result;
    }

    /** A GET whose body reaches the callback as its text, on the main thread. */
    public void get(String url, HttpClientResultCallback callback) {
        // Passes parse as false, so even a JSON answer reaches the callback as text, unlike post
        // and put.
        NetworkQueue.getInstance().addToRequestQueue(
                CallbackRequestFactory.createRequest(Request.Method.GET, url, callback, null, false));
    }

    /** A POST whose parsed answer reaches the callback on the main thread. */
    public void post(String url, JSONObject body, HttpClientResultCallback callback) {
        NetworkQueue.getInstance().addToRequestQueue(CallbackRequestFactory.createRequest(Request.Method.POST, url, callback, body));
    }

    /** A PUT whose parsed answer reaches the callback on the main thread. */
    public void put(String url, JSONObject body, HttpClientResultCallback callback) {
        NetworkQueue.getInstance().addToRequestQueue(CallbackRequestFactory.createRequest(Request.Method.PUT, url, callback, body));
    }

    /**
     * Uploads an image as the multipart field "file", with the params as further fields, on a
     * thread of its own; the callback is called on that thread.
     */
    public void uploadJpeg(final String url, final byte[] data, final JSONObject params, final HttpClientResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // callback is used without a null check here, unlike in the Volley-based calls.
                // didStartRequest and both outcomes run on this upload thread, not on the main
                // thread.
                callback.didStartRequest();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
                    connection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
                    // The boundary named in this header must match the one written between the
                    // parts below.
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    if (params != null) {
                        Iterator<String> keys = params.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each param becomes a text part, and its value is read with
                            // optString, so a non-string value is sent as its text form.
                            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                                    + params.optString(key) + "\r\n");
                        }
                    }
                    out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n"
                            + "Content-Type: image/jpeg\r\n\r\n");
                    // The raw image bytes follow the part headers; the file part is always named
                    // photo.jpg.
                    out.write(data);
                    // The final delimiter adds "--" after the boundary, which marks the end of the
                    // last part in multipart/form-data.
                    out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
                    // Closing the stream ends the request body; getResponseCode then waits for the
                    // server's answer.
                    out.close();

                    int status = connection.getResponseCode();
                    Map<String, String> received = new HashMap<String, String>();
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        // getHeaderFields lists the status line under a null key, so it is
                        // skipped. For a repeated header, only its first value is kept.
                        if (header.getKey() != null && !header.getValue().isEmpty()) {
                            received.put(header.getKey(), header.getValue().get(0));
                        }
                    }
                    HttpHeaders headers = new HttpHeaders();
                    headers.setAll(received);
                    // For statuses of 400 and above, getInputStream throws, so the error stream is
                    // read instead. It may be null, which read turns into an empty body.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String body = read(in);
                    connection.disconnect();
                    if (status < 400) {
                        // Parsing here follows the response's own Content-Type, unlike the Volley
                        // callbacks, which always assume JSON.
                        callback.didFinishRequest(status, headers, Result.fromContent(body, connection.getContentType()).getObject());
                    } else {
                        HubError error = new HubError();
                        // Every HTTP failure here, 401 and 404 included, becomes
                        // ERROR_PROCESSING_ITEM, with the status and the body put in the message.
                        error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                        error.setHubErrorMessage(status + " " + body);
                        callback.didFinishWithError(error);
                    }
                } catch (IOException e) {
                    // Failures to connect, write or read all end up here as GENERIC_EXCEPTION,
                    // with the exception attached.
                    CCLogger.error(TAG, "uploadJpeg", "Upload failed", e);
                    HubError error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    error.setHubErrorMessage(e.getMessage());
                    error.setException(e);
                    callback.didFinishWithError(error);
                }
            }
        }).start();
    }

    /**
     * Reads the whole stream in 4096-byte chunks, closes it, and decodes the bytes as UTF-8
     * whatever charset the server declares.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

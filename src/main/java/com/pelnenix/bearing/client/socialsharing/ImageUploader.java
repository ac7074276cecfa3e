/*
 * Sends an image as a multipart/form-data request built by hand over HttpURLConnection. The
 * request is made in a background task, and the callback is told on the main thread, first that it
 * started and then how it ended. send writes the form's fields as parts and then the file, and
 * reads the status, headers and body. statusCode and headers are filled in during the background
 * step and read in onPostExecute. The task's result is either the body text or the exception that
 * stopped the request, and onPostExecute picks the callback method by its type.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.text.TextUtils;

import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uploads an image with the upload form the hub handed out when a spot was reserved for it: a
 * multipart/form-data request to the form's "target", with the form's "params" as fields and the
 * image last, as field "file".
 */
public class ImageUploader {

    private static final String TAG = ImageUploader.class.getSimpleName();
    /**
     * Marks where each part starts and ends, so its bytes must not appear in any field value or in
     * the image.
     */
    private static final String BOUNDARY = "ImageUploaderBoundary7d4a6d158c9";

    /**
     * Uploads the image in the background; the callback is called on the main thread, with the
     * response whatever its status, or with an error when the request could not be made.
     *
     * @param uploadForm "target" (URL), "params" (fields) and optionally "method" (POST when none)
     */
    public static void upload(final JSONObject uploadForm, final String imagePath, final HttpClientResultCallback callback) {
        new NamedAsyncTask<Void, Void, Object>() {
            // Written on the background thread and read in onPostExecute, which the task runs
            // after the background step is done.
            private int statusCode;
            private final HttpHeaders headers = new HttpHeaders();

            @Override
            protected void onPreExecute() {
                callback.didStartRequest();
            }

            @Override
            protected Object doNamedInBackground(Void... params) {
                try {
                    // A missing "target", a bad method or an I/O failure is returned rather than
                    // thrown, so onPostExecute can report it as an error.
                    return send(uploadForm, imagePath);
                } catch (Exception e) {
                    CCLogger.error(TAG, "upload", "Unable to upload " + imagePath, e);
                    return e;
                }
            }

            private String send(JSONObject form, String path) throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(form.getString("target")).openConnection();
                String method = form.optString("method");
                // optString gives "" for a missing "method", which falls back to POST; e.g. "put"
                // becomes "PUT".
                connection.setRequestMethod(TextUtils.isEmpty(method) ? "POST" : method.toUpperCase());
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                StringBuilder fields = new StringBuilder();
                JSONObject formParams = form.optJSONObject("params");
                if (formParams != null) {
                    // Each param becomes one text part, in the order the JSON object gives its
                    // keys.
                    Iterator<String> keys = formParams.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        fields.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
                                .append(key).append("\"\r\n\r\n").append(formParams.optString(key)).append("\r\n");
                    }
                }
                File file = new File(path);
                // Guessed from the file extension, e.g. "photo.jpg" gives image/jpeg; an unknown
                // extension falls back to application/octet-stream.
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                fields.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(file.getName()).append("\"\r\nContent-Type: ")
                        .append(contentType == null ? "application/octet-stream" : contentType).append("\r\n\r\n");
                // Every request property must be set before this call, because it starts the
                // request.
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
                    // copy closes the file stream once it has read it to the end.
                    copy(new FileInputStream(file), out);
                    // The closing boundary ends with "--", which tells the server there are no
                    // more parts.
                    out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
                } finally {
                    // Closed even when writing fails, so the connection is not left half-written.
                    out.close();
                }

                // Blocks until the server answers.
                statusCode = connection.getResponseCode();
                Map<String, String> all = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key; it is skipped.
                    if (header.getKey() != null) {
                        // A header sent more than once becomes one comma-joined value.
                        all.put(header.getKey(), TextUtils.join(",", header.getValue()));
                    }
                }
                headers.setAll(all);
                // Error statuses have their body in the error stream, which can be null, so a
                // missing body is read as empty text.
                InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    copy(in, body);
                }
                connection.disconnect();
                if (DebugConstants.DEBUG) {
                    CCLogger.log(TAG, "upload", String.format("Upload of %s finished with %d", path, statusCode));
                }
                // Decoded as UTF-8; the result is "" when there is no body.
                return body.toString("UTF-8");
            }

            /** Copies the stream to the end, then closes it. */
            private void copy(InputStream in, OutputStream out) throws IOException {
                try {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Only a thrown exception counts as an error; a 404 or 500 still goes to
                // didFinishRequest with its status and body.
                if (result instanceof Exception) {
                    HubError error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    error.setHubErrorMessage(((Exception) result).getMessage());
                    error.setException((Exception) result);
                    callback.didFinishWithError(error);
                } else {
                    callback.didFinishRequest(statusCode, headers, result);
                }
            }
        }.execute();
    }
}

/*
 * Runs Volley requests through OkHttp. executeRequest derives a client with the request's timeout
 * and builds an OkHttp request from the URL, the merged headers, the method and the body. It then
 * executes the call on the calling thread and converts the OkHttp response into Volley's
 * HttpResponse: a header list plus, when there is one, the body's stream and length. methodName
 * and body keep the method and body in the pairing OkHttp accepts.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's network stack over OkHttp.
 */
public class OkHttpStack extends BaseHttpStack {

    /**
     * newBuilder copies of this client share its connection pool and dispatcher, so the
     * per-request clients reuse connections.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // The one Volley timeout bounds the connect, read and write phases separately, so a whole
        // call may take longer than it.
        int timeout = request.getTimeoutMs();
        OkHttpClient timedClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // The headers are copied into a new map so the request's own map is not changed; putting
        // additionalHeaders last makes them win on an equal key.
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Entries with a null value are left out rather than sent.
            if (header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // OkHttp rejects a body on GET or HEAD and requires one on POST, PUT and PATCH; body()
        // returns what each method needs.
        builder.method(methodName(request.getMethod()), body(request));

        // Blocks until the response headers arrive; a connection failure or timeout reaches the
        // caller as an IOException.
        Response response = timedClient.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<Header>();
        // Headers are copied pair by pair in order, so a name the server repeats stays as separate
        // entries.
        for (int i = 0; i < response.headers().size(); i++) {
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return new HttpResponse(response.code(), responseHeaders);
        }
        // The response is not closed here; the byte stream handed on carries the body, and an
        // unknown length passes through as -1.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(),
                responseBody.byteStream());
    }

    /**
     * Any Volley method constant other than the five listed is sent as GET.
     */
    private static String methodName(int method) {
        switch (method) {
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "GET";
        }
    }

    /**
     * @return the request's body: none for GET and HEAD; POST, PUT and PATCH get an empty one when
     * they have none
     */
    private static RequestBody body(Request<?> request) throws AuthFailureError {
        int method = request.getMethod();
        if (method == Request.Method.GET || method == Request.Method.HEAD) {
            return null;
        }
        byte[] body = request.getBody();
        boolean needsBody = method == Request.Method.POST || method == Request.Method.PUT || method == Request.Method.PATCH;
        if (body == null) {
            // DELETE without a body is sent with none; the other three get a zero-length body with
            // no content type.
            return needsBody ? RequestBody.create(null, new byte[0]) : null;
        }
        // A DELETE that has a body also reaches this line and sends it.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }
}

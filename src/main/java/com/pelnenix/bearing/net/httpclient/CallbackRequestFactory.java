/*
 * Builds Volley requests for the hub that report to an HttpClientResultCallback. The callback
 * hears that the request started as soon as the request object is made, before it is queued. On
 * success it gets the status, the headers and the body, either parsed as JSON or as raw text. On
 * failure it gets a HubError built from the Volley error. A null callback is allowed, and then
 * nothing is notified.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

import org.json.JSONObject;

/**
 * Makes the hub requests whose answer goes to an HttpClientResultCallback on the main thread.
 */
public class CallbackRequestFactory {

    /**
     * A request whose answer reaches the callback parsed: a JSONObject or JSONArray for a JSON body,
     * else the body's text.
     */
    public static NetworkQueue.CallbackRequest createRequest(int method, String url, HttpClientResultCallback callback,
            JSONObject body) {
        // The public form always parses. Only the package-private form lets a caller keep the raw
        // text, as CompassHttpClient.get does.
        return createRequest(method, url, callback, body, true);
    }

    /**
     * @param parse whether a JSON body is handed on parsed, or always as its text
     */
    static NetworkQueue.CallbackRequest createRequest(int method, String url, final HttpClientResultCallback callback,
            JSONObject body, final boolean parse) {
        if (callback != null) {
            callback.didStartRequest();
        }
        // A null body is sent as no body; otherwise the JSON object's string form is sent.
        return new NetworkQueue.CallbackRequest(method, url, body == null ? null : body.toString(),
                new Response.Listener<CallbackResponse>() {
                    @Override
                    public void onResponse(CallbackResponse response) {
                        if (callback != null) {
                            // CallbackResponse's constructor only takes a String body, so this
                            // cast holds for responses built through it.
                            String text = (String) response.result;
                            // Parsing always assumes application/json, whatever content type the
                            // response itself declares.
                            Object answer = parse ? Result.fromContent(text, "application/json").getObject() : text;
                            callback.didFinishRequest(response.status, response.headers, answer);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.didFinishWithError(toHubError(error));
                        }
                    }
                });
    }

    /** @return the hub error for a failed request: unauthorized for 401/403, else not processed */
    static HubError toHubError(VolleyError error) {
        HubError hubError = new HubError();
        // A missing networkResponse, as on a timeout or no connection, counts as status 0 and
        // falls through to ERROR_PROCESSING_ITEM. For example, 403 gives UNAUTHORIZED_REQUEST, 404
        // gives ITEM_NOT_FOUND and 500 gives ERROR_PROCESSING_ITEM.
        int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
        hubError.setStatusCode(status == 401 || status == 403 ? HubError.HubErrorCode.UNAUTHORIZED_REQUEST
                : status == 404 ? HubError.HubErrorCode.ITEM_NOT_FOUND : HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
        hubError.setHubErrorMessage(error.toString());
        hubError.setException(error);
        return hubError;
    }
}

/*
 * Sends JSON requests through the shared NetworkQueue and blocks the calling thread until a
 * response or an error arrives, then packs the outcome into a CompassHttpResult. Each public verb
 * method hands its arguments to send with the application/json content type. send builds a
 * CallbackRequest whose success and error listener is one RequestFuture, queues it and waits up to
 * 30 seconds. Failures never escape as exceptions; they become a HubError plus a status code.
 * Because the queue delivers results on the main thread, send must be called from another thread,
 * or the wait only ends at the timeout.
 */
package com.pelnenix.bearing.net.httpclient;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Synchronous HTTP client built on Volley and NetworkQueue.
 *
 * Provides blocking methods that return a CompassHttpResult:
 * getWithResult
 * putWithResult
 * postWithResult
 * deleteWithResult
 */

public class CompassSyncVolleyClient {

	private static final String TAG = CompassSyncVolleyClient.class.getSimpleName();

	/**
	 * Default headers built once per client and merged into every request, replacing same-named
	 * headers the CallbackRequest set itself.
	 */
	Map<String, String> headers;

	public CompassSyncVolleyClient() {

		headers = new HashMap<String, String>();
		headers.put("User-Agent",  WebServiceClientHelper.getInstance().userAgent());
		headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		headers.put("Cache-Control", "no-cache");
		headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

		Locale defaultLocale = Locale.getDefault();
		if (defaultLocale != null) {
			String defaultLocaleString = defaultLocale.toString();
			if (defaultLocaleString != null) {
				// Turns the locale form "en_US" into "en-US", the form Accept-Language expects.
				defaultLocaleString = defaultLocaleString.replaceAll("_", "-");
				headers.put("Accept-Language", defaultLocaleString);
			}
		}
		headers.put("Accept-Encoding", "gzip");
	}

	public CompassHttpResult getWithResult(String url) {
		return send(Request.Method.GET, url, null, "application/json");
	}

	public CompassHttpResult putWithResult(String url, JSONObject body) {
		return send(Request.Method.PUT, url, body, "application/json");
	}

	public CompassHttpResult postWithResult(String url, JSONObject body) {
		return send(Request.Method.POST, url, body, "application/json");
	}

	public CompassHttpResult deleteWithResult(String url, JSONObject body) {
		return send(Request.Method.DELETE, url, body, "application/json");
	}

	protected CompassHttpResult send(int method, String url, JSONObject body, String contentType)
	{
		Result result = null;
		HubError error = null;
		// Only the failure path changes this, so a successful call always reports 200; the status
		// carried in the CallbackResponse is not read here.
		int statusCode = 200;

		// save the header response -- if available. Otherwise, generate an empty default.
		HttpHeaders headers = null;

		RequestFuture<CallbackResponse> future = RequestFuture.newFuture();
		// A null body is sent as an empty string. The future is passed twice because it serves as
		// both the success listener and the error listener.
		NetworkQueue.CallbackRequest baseRequest = new NetworkQueue.CallbackRequest(method, url, (body == null) ? "" : (body instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) body) : body.toString(), future, future);
		baseRequest.addAllHeaders(this.headers);
		// Runs after addAllHeaders so the explicit content type replaces the one copied from the
		// defaults.
		baseRequest.addHeader("Content-Type", contentType);

		// 8 second timeout with up to 5 retries; POST and PUT are sent once and never retried.
		int maxRetries = (method == Request.Method.POST || method == Request.Method.PUT) ? 0 : 5;
		// With a backoff multiplier of 1, each retry doubles the socket timeout: 8000, 16000,
		// 32000 ms. The 30-second wait below therefore ends a GET or DELETE long before five
		// retries could finish.
		baseRequest.setRetryPolicy(new DefaultRetryPolicy(8000, maxRetries, 1));

		if (DebugConstants.DEBUG_NETWORK) {
			try {
				Log.i(TAG, "request: " + baseRequest.toString() + new String(baseRequest.getBody(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {}
		}

		NetworkQueue.getInstance().addToRequestQueue(baseRequest);

		try
		{
			// Throws TimeoutException after 30 seconds, or ExecutionException when the request
			// delivered an error.
			CallbackResponse callback = future.get(30000, TimeUnit.MILLISECONDS);  // this will block
			if (callback == null){
				throw new ResultException();
			}

			headers = callback.headers;
			if (callback.result != null) {
				// A ResultException thrown while parsing is caught below, just like a null
				// callback.
				result = Result.fromContent(callback.result.toString(), contentType);

				if(DebugConstants.DEBUG_NETWORK) {
					Log.i(TAG, "response: " + result.toString());
				}
			}
		}
		catch(TimeoutException | InterruptedException | ExecutionException | ResultException e)
		{
			// Look for a VolleyError in the cause chain
			Throwable cause;
			// RequestFuture wraps the delivered VolleyError in an ExecutionException, so this
			// walks the cause chain until it finds one or runs out of causes.
			for (cause = e; cause.getCause() != null && !(cause instanceof VolleyError); cause = cause.getCause());

			VolleyError volleyError;
			if (cause instanceof VolleyError) {
				volleyError = (VolleyError) cause;
			}
			else {
				volleyError = new VolleyError(e); // there was no VolleyError anywhere in the stack
			}

			// Uses the server's status only when a response with data came back; timeouts,
			// interrupts and errors without a body report 500.
			if (volleyError.networkResponse != null && volleyError.networkResponse.data != null){
				statusCode = volleyError.networkResponse.statusCode;
			}
			else
			{
				statusCode = 500;
			}

			error = new HubError();
			// Every failure gets this same error code whatever the HTTP status, so callers tell
			// failures apart by getStatusCode.
			error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
			error.setHubErrorMessage(volleyError.getMessage());
			error.setException(volleyError);
		}

		// Headers are never null in the result, even after a failure.
		if (headers == null) {
			headers = new HttpHeaders();
		}

		CompassHttpResult compassResult = new CompassHttpResult(result, statusCode, error, headers);
		return compassResult;
	}

}

/*
 * A process-wide singleton owning one Volley RequestQueue, which is backed by a 1 MB disk cache
 * under the app's cache directory and an OkHttpStack network. It also owns an ImageLoader with a
 * 20-entry in-memory bitmap cache. The nested request classes attach standard headers when they
 * are built. CallbackRequest turns the raw response body and headers into a CallbackResponse,
 * which is what CompassSyncVolleyClient waits for.
 */
package com.pelnenix.bearing.net.httpclient;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NetworkQueue {

	private static final String TAG = NetworkQueue.class.getSimpleName();
	
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	/**
	 * Written only inside the synchronized getInstance.
	 */
	private static NetworkQueue mInstance;

	/**
	 * Building the queue reads ApplicationDelegate.getContext(), so the context must be available
	 * before the first getInstance call.
	 */
	protected NetworkQueue() {
		requestQueue = getRequestQueue();
		imageLoader = new ImageLoader(requestQueue,
		        new ImageLoader.ImageCache() {
		    // LruCache counts entries here, not bytes, so it holds up to 20 bitmaps keyed by URL
		    // and evicts the least recently used one first.
		    private final LruCache<String, Bitmap>
		            cache = new LruCache<String, Bitmap>(20);

		    @Override
		    public Bitmap getBitmap(String url) {
		        return cache.get(url);
		    }

		    @Override
		    public void putBitmap(String url, Bitmap bitmap) {
		        cache.put(url, bitmap);
		    }
		});
	}

	public static synchronized NetworkQueue getInstance() {
		if (mInstance == null) {
			mInstance = new NetworkQueue();
		}
		return mInstance;
	}

	/**
	 * The constructor already sets the queue, so after construction this only returns it.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			File httpCacheDir = new File (ApplicationDelegate
					.getContext().getCacheDir().getAbsolutePath()
					+ "/http");
			Cache cache = new DiskBasedCache(httpCacheDir, 1024 * 1024); // 1MB cap
			Network network = new BasicNetwork(new OkHttpStack());

			requestQueue = new RequestQueue(cache, network);
			// start launches the cache and network dispatcher threads; requests added before this
			// would never run.
			requestQueue.start();
		}
		return requestQueue;

	}

	/**
	 * A null or empty map is swapped for a new HashMap rather than filled, so callers must use the
	 * returned map. The Udid header is added only when it is non-null.
	 */
	public static Map<String, String> insertStandardHeaders(Map<String, String> headers) {
		if (headers == null || headers.equals(Collections.EMPTY_MAP)) {
			headers = new HashMap<String, String>();
		}
		headers.put("User-Agent",  WebServiceClientHelper.getInstance().userAgent());
		headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
		String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
		if (udid != null) {
			headers.put("Udid", udid);
		}
		return headers;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public static class CallbackRequest extends JsonRequest {

		/**
		 * The field initializer runs before the constructor body, so addDefaultHeaders adds to
		 * this map.
		 */
		private Map<String, String> headers = insertStandardHeaders(null);

		private String contentType;

		public CallbackRequest(int method, String url, String requestBody,
							   Response.Listener listener, Response.ErrorListener errorListener) {
			super(method, url, requestBody, listener, errorListener);

			addDefaultHeaders();
		}

		private void addDefaultHeaders() {
			if (headers == null) {
				headers = new HashMap<String, String>();
			}

			// Set default headers
			headers.put("User-Agent",  WebServiceClientHelper.getInstance().userAgent());
			headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/json");
			headers.put("Cache-Control", "no-cache");
			headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
			// The token is read once, when the request is built, so a token that changes later is
			// not sent by this request.
			headers.put("Access-Token", User.getInstance().getAccessToken());
			Locale defaultLocale = Locale.getDefault();
			if (defaultLocale != null) {
				String defaultLocaleString = defaultLocale.toString();
				if (defaultLocaleString != null) {
					defaultLocaleString = defaultLocaleString.replaceAll("_", "-");
					headers.put("Accept-Language", defaultLocaleString);
				}
			}
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			// Returns the live map, so headers added through addHeader after construction are
			// still sent.
			return headers;
		}

		@Override
		public String getBodyContentType() {
			return TextUtils.isEmpty(contentType) ? super.getBodyContentType() : contentType;
		}


		public void addHeader(String key, String value) {
			headers.put(key, value);
		}

		/**
		 * On duplicate keys the incoming value replaces the existing one.
		 */
		public void addAllHeaders(Map<String, String> allHeaders) {
			headers.putAll(allHeaders);
		}

		@Override
		protected com.android.volley.Response<CallbackResponse> parseNetworkResponse(NetworkResponse response) {
			com.android.volley.Response result;

			try {
				// Decodes using the charset named in the response's Content-Type header, or
				// HttpHeaderParser's default when none is named.
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				HttpHeaders headers = new HttpHeaders();
				headers.setAll(response.headers);
				// Pack the response data and header into a result for the call back
				CallbackResponse callback = new CallbackResponse(response.statusCode, headers, jsonString);

				if (DebugConstants.DEBUG_NETWORK) {
					Log.i(TAG, "response: " + response.statusCode +
									"; headers: " + headers.toString() +
									"; response: " + jsonString
					);
				}

				// parseCacheHeaders builds the cache entry from the response headers, which
				// decides whether the disk cache may store the response.
				result = com.android.volley.Response.success(callback, HttpHeaderParser.parseCacheHeaders(response));

			} catch (UnsupportedEncodingException e) {
				// An unknown charset becomes a ParseError for the error listener, which the sync
				// client receives wrapped in an ExecutionException.
				result = com.android.volley.Response.error(new ParseError(e));
			}

			return result;
		}

	}

	/**
	 * JsonObjectRequest serialises the JSONObject body and parses the response into a JSONObject;
	 * only the standard headers from insertStandardHeaders are attached.
	 */
	public static class CCJsonObjectRequest extends JsonObjectRequest {

		private Map<String, String> headers = insertStandardHeaders(null);

		private String contentType;

		public CCJsonObjectRequest(int method, String url, JSONObject jsonRequest,
								   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(method, url, jsonRequest, listener, errorListener);
		}

		public CCJsonObjectRequest(String url, JSONObject jsonRequest,
									Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(url, jsonRequest, listener, errorListener);
		}

		/**
		 * Sets both the body content type Volley reports and the Content-Type header that is sent.
		 */
		public void setContentType(String contentType) {
			this.contentType = contentType;
			headers.put("Content-Type", contentType);
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return headers;
		}

		@Override
		public String getBodyContentType() {
			return TextUtils.isEmpty(contentType) ? super.getBodyContentType() : contentType;
		}


		public void addHeader(String key, String value) {
			headers.put(key, value);
		}

		public void addAllHeaders(Map<String, String> allHeaders) {
			headers.putAll(allHeaders);
		}

	}

	/**
	 * Delivers the response as a String, with the standard headers attached in each constructor.
	 */
	public static class CCStringRequest extends StringRequest {

		private Map<String, String> headers;

		public CCStringRequest(int method, String url,
							   Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
			headers = insertStandardHeaders(null);
		}

		public CCStringRequest(String url, Response.Listener<String> listener,
							   Response.ErrorListener errorListener) {
			super(url, listener, errorListener);
			headers = insertStandardHeaders(null);
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return headers;
		}

	}

}

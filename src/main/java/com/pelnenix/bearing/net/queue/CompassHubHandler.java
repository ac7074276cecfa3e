/*
 * Sends create, update and delete requests for sync objects through the shared NetworkQueue, or
 * defers them to the synchronization client's upsync queue when the device is offline, the user is
 * not authenticated, or the item is a Rating and the user is blocked from the selected event. The
 * SyncObject-based methods build a QueuedShareItem, ask handleLater whether to defer it, and
 * otherwise pass the request to doRequest. A true result means a request was queued to the network
 * now; false means it was deferred or refused. Errors reach the caller's callback as a HubError.
 * The JSONObject doCreate and the URL-only doDelete never consult handleLater.
 */
package com.pelnenix.bearing.net.queue;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompassHubHandler {
	
	private static final String TAG = CompassHubHandler.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_HUB_HANDLER;
	
	/*
	 * Authentication
	 */
	String getAccessTokenForPost() {
		// Builds the single query pair "access_token=<token>", reading the token from
		// AuthenticationHelper on every call.
		StringBuilder tokenBuilder = new StringBuilder();
		
		tokenBuilder.append("access_token").append("=").append(AuthenticationHelper.getLocalAccessToken());
		
		return tokenBuilder.toString();
	}
	
	private String appendAccessToken(String url) {
		// Always adds "?", so the URL must not already carry a query string.
		return url + "?" + getAccessTokenForPost();
	}
	
	/*
	 * Functions
	 */
	private void doRequest(final int method, final String url, final HttpClientResultCallback delegate, final JSONObject jsonObject) {
		// Passes an empty header map so the five-argument overload can call addAllHeaders without
		// a null check.
		doRequest(method, url, delegate, jsonObject, new HashMap<String, String>());
	}
	
	
	private void doRequest(final int method, final String url, final HttpClientResultCallback delegate, final JSONObject jsonObject, final Map<String, String> headers) {
		NetworkQueue.CallbackRequest request = 
				CallbackRequestFactory.createRequest(method, url, delegate, ((jsonObject == null) ? null : jsonObject));
		request.addAllHeaders(headers);
		// 8000 ms initial timeout, one retry, and a backoff multiplier of 1, so the retry also
		// waits 8000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1f));
		NetworkQueue queue = NetworkQueue.getInstance();
		queue.addToRequestQueue(request);
	}
	
	
	/*
	 * API Endpoints
	 */
	
	/**
	 * 
	 * Boolean indicates if doing right now or not
	 * 
	 * 
	 */
	
	public boolean doDelete(final String url, final SyncObject item) {
		return doDelete(url,item, null);
	}
	
	
	public boolean doDelete(final String url, final SyncObject item, final HttpClientResultCallback delegate) {
		
		//Creating Deleted Item
		final DeletedItem deletedItem = new DeletedItem();
		// The DeletedItem records the oid and table name and is saved before the network check, so
		// the deletion is recorded even when the request itself is deferred.
		deletedItem.setEntityRecordOid(item.getOid());
		deletedItem.setEntityTableName(EntityMetadata.tableNameForClass(item.getClass()));

		try {
			deletedItem.save();
		} catch (Exception exception) {
			// A save failure is only logged; the delete still goes ahead.
			CCLogger.error(TAG, "doDelete", String.format("Error saving deleted item [deletedItem=%s]. Error message = %s", deletedItem, exception.getLocalizedMessage()), exception);
		}


		//Doing Delete
		QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, url, item);
		
		// handleLater returns true when it has already queued the item and reported an error.
		if(!handleLater(delegate, queueItem)){

			final String urlWithToken = appendAccessToken(url);
			
			if(DEBUG) {
				CCLogger.log(TAG, "doDelete", String.format("delete with url=%s", urlWithToken));
			}

			// Only the SyncObject delete appends the token to the URL and sends the queued item's
			// JSON as the body.
			doRequest(Request.Method.DELETE, urlWithToken, delegate, queueItem.toJSON());

			return true;
		} else {
			return false;
		}
	}


	
	public boolean doDelete(final String url, final HttpClientResultCallback delegate) {
		// When offline, DEVICE_OFFLINE is reported synchronously on the calling thread, nothing is
		// queued for later, and false is returned.
		if(!NetworkAvailabilityCheck.isNetworkAvailable()) {
			final HubError hubError = new HubError();
			hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
			if(null != delegate) {
				delegate.didFinishWithError(hubError);
			}
		}
		else {
			if(DEBUG) {
				CCLogger.log(TAG, "doDelete", String.format("delete with url=%s", url));
			}
			// The URL is used exactly as given; no access token is appended.
			doRequest(Request.Method.DELETE, url, delegate, null);
			
			return true;
		}
		
		return false;
	}
	

	public boolean doUpdate(final String url, final SyncObject item) {
		return doUpdate(url, item, null);
	}
	

	public boolean doUpdate(final String url, final SyncObject item, final HttpClientResultCallback delegate) {
		JSONObject postData = null;

		// Items that are not IUpSyncable leave postData null, so the PUT is sent without a body.
		if(item instanceof IUpSyncable) {
			postData = UpSyncHelper.getParamsForSyncObject((IUpSyncable)item, true);
		}
		
		QueuedShareItem queuedItem = new QueuedShareItem(QueuedShareItem.Method.PUT, url, item);

		if(!handleLater(delegate, queuedItem)){

			doRequest(Request.Method.PUT, url, delegate, postData);
			
			return true;
		}
		else {
			return false;
		}
	}
	

	public boolean doCreate(final String url, final SyncObject item) {
		return doCreate(url, item, null);
	}

	
	public boolean doCreate(final String url, final SyncObject item, final HttpClientResultCallback callback) {

		JSONObject postData = null;
		
		if(item instanceof IUpSyncable) {
			// Same body rule as doUpdate: a non-IUpSyncable item yields a POST with no body.
			postData = UpSyncHelper.getParamsForSyncObject((IUpSyncable)item, true);
		}
		
		QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, url, item);
		
		if(!handleLater(callback, queueItem)){

			if(DEBUG) {
				CCLogger.log(TAG, String.format("doCreate: post with url=%s postData=%s", url, postData));
			}

			doRequest(Request.Method.POST, url, callback, postData);

			return true;
		}
		else {
			return false;
		}
	}

	public boolean doCreate(final String url, final JSONObject postData, final HttpClientResultCallback callback) {

		Map<String, String> headers = new HashMap<String, String>();
		// This overload sends the token as an Access-Token header rather than as a query
		// parameter, and it always returns true.
		headers.put("Access-Token", AuthenticationHelper.getLocalAccessToken());

		doRequest(Request.Method.POST, url, callback, postData, headers);
		return true;
	}

	/**
	 * Returns false only when the network is available, the user is authenticated and the item is
	 * not blocked. Otherwise the error is chosen in this order: offline, then unauthorized, then
	 * blocked. For example, being offline and unauthenticated yields DEVICE_OFFLINE.
	 */
	protected boolean handleLater(final HttpClientResultCallback callback, final QueuedShareItem queueItem) {

		final boolean isAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
		final boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
		final boolean schedulesBlocked = blockedFromSyncForType(queueItem);

		if (isAvailable && isAuthenticated && !schedulesBlocked)
			return false;

		final HubError hubError = new HubError();

		if (!isAvailable)
			hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
		else if (!isAuthenticated)
			hubError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
		else {
			hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
			hubError.setHubErrorMessage("Blocked from sync for this type of action.");
		}

		// The callback is posted to the main looper, so it runs after this method has returned and
		// the item has been enqueued.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.didFinishWithError(hubError);
			}
		});

		// The item is queued for later upsync whatever the reason for deferring.
		SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
		return true;
	}

	private boolean blockedFromSyncForType(QueuedShareItem queueItem) {
		// Blocking applies only to Rating items, checked against the currently selected event.
		final boolean blocked = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
		return blocked && queueItem.getItem() instanceof Rating;
	}

}

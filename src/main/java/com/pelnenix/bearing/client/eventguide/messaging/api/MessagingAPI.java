package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessagingAPI provides a set of RESTfull calls to the backend server, and processes the response.
 */
public class MessagingAPI {

	private static final String TAG = MessagingAPI.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;
	
	/**
	 * Static, so the value is shared by every MessagingAPI instance. It stays null until
	 * setDeviceId is called, and while it is null the device_id field and parameter are left out
	 * of requests.
	 */
	private static String deviceId;
	
	public void setDeviceId(ContentResolver cr) {
		deviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
	}

	/**
	 * Request a channel between two passed in users: sender and receiver.
	 * 
	 * @param senderOid
	 * A string containing the user oid of the sender
	 * @param receiverOid
	 * A string containing the user oid of the receiver
	 * 
	 * @return a MessagingChannel, or null if the request failed
	 */
	public MessagingChannel requestChannel(String senderOid, String receiverOid) {
		// Both oids are checked before any request is built, so no network call is made for a
		// blank sender or receiver.
		if (TextUtils.isEmpty(senderOid) || TextUtils.isEmpty(receiverOid)) {
			CCLogger.error(TAG, "requestChannel", "User oid must not be null or empty, user1 = " + senderOid + ", user2 = " + receiverOid);
			return null;
		}
		MessagingChannel channel = null;
		
		final String url = buildRequestChannelUrl();
		if (DEBUG) {
			// The url carries the access token, so it is not logged.
			CCLogger.log(TAG, "requestChannel", "Requesting channel");
		}
		
		try {
			JSONObject json = new JSONObject();
			JSONArray oids = new JSONArray();
			oids.put(senderOid);
			oids.put(receiverOid);
			json.put("user_oids", oids);
			if (deviceId != null) {
				json.put("device_id", deviceId);
			}
			
			// The call blocks the calling thread until the server responds.
			CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, json);
			// Only status 200 counts as success. Any other status, or a null result, leaves
			// channel null.
			if (result != null && result.getStatusCode() == 200) {				
				Result r = result.getResult();
				if (r == null) {
					CCLogger.error(TAG, "requestChannel", "Failed to request channel. Result cannot be determined.");
					return null;
				} else {
					Object object = r.getObject();
					// A 200 response whose body is not a JSON object is logged and still returns
					// null.
					if (object instanceof JSONObject) {
						if (DEBUG) {
							CCLogger.log(TAG, "requestChannel", "Result = " + object);
						}
						channel = new MessagingChannel((JSONObject) object);
					} else {
						CCLogger.warn(TAG, "requestChannel", "Failed to request channel, result = " + object);
					}
				}
			} else {
				CCLogger.error(TAG, "requestChannel", "Failed to request channel, status = " + (result != null ? result.getStatusCode() : "null result"));
			}
		} catch (JSONException e) {
			CCLogger.error(TAG, "requestChannel", "Failed to request channel. Unable to post user oids.", e);
		}
		
		return channel;
	}
	
	/**
	 * Request the list of subscriptions for the current user.
	 * 
	 * @return a MessagingSubscriptions, or null if the network is unavailable or the request failed.
	 */
	public MessagingSubscriptions getSubscriptions() {
		// Check that the network is available
		if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
			return null;
		}
		
		MessagingSubscriptions subscriptions = null;
		
		final String url = buildRequestSubscriptionsUrl();
		if (DEBUG) {
			// The url carries the access token, so it is not logged.
			CCLogger.log(TAG, "getSubscriptions", "Requesting subscriptions");
		}
		
		CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
		// As with requestChannel, any status other than 200 or a body that is not a JSON object
		// returns null.
		if (result != null && result.getStatusCode() == 200) {
			Result r = result.getResult();
			if (r == null) {
				CCLogger.error(TAG, "getSubscriptions", "Failed to request subscriptions. Result cannot be determined.");
			} else {
				Object object = r.getObject();
				if (object instanceof JSONObject) {
					if (DEBUG) {
						CCLogger.log(TAG, "getSubscriptions", "Result = " + object);
					}
					subscriptions = new MessagingSubscriptions((JSONObject) object);
				} else {
					CCLogger.warn(TAG, "getSubscriptions", "Failed to request subscriptions, result = " + object);
				}
			}
		} else {
			CCLogger.error(TAG, "getSubscriptions", "Failed to request subscriptions, status = " + (result != null ? result.getStatusCode() : "null result"));
		}
		
		return subscriptions;
	}	
	
	/**
	 * Request to block the specified user oid, on the given channel.
	 * 
	 * @param channelOid
	 * A string containing the channel oid
	 * @param blockedOid
	 * A string containing the user oid of the user to block
	 * @param on
	 * A boolean indicating whether or not to set the block status, on or off
	 * 
	 * @return a boolean indicating whether or not the block was successful for the specified channel
	 */
	public boolean block(String channelOid, String blockedOid, boolean on) {
		boolean blocked = false;

		final String url = buildBlockUrl();
		if (DEBUG) {
			// The url carries the access token, so it is not logged.
			CCLogger.log(TAG, "block", "Setting block status to on = " + on + " for channelOid = " + channelOid + ", userOid = " + blockedOid);
		}

		try {
			JSONObject json = new JSONObject();
			json.put("channel_oid", channelOid);
			json.put("user_oid", blockedOid);
			json.put("block", on);
			if (deviceId != null) {
				json.put("device_id", deviceId);
			}
			
			CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, json);
			// A 200 response that still carries an error is treated as a failure, so true means
			// both the status and the error check passed.
			if (result != null && result.getStatusCode() == 200 && result.getError() == null) {
				blocked = true;
			} else {
				CCLogger.error(TAG, "block", "Failed to block user = " + blockedOid + " for channelOid = " + channelOid + ", status = " + (result != null ? result.getStatusCode() : "null result"));
			}			
		} catch (JSONException e) {
			CCLogger.error(TAG, "block", "Failed to block user = " + blockedOid + " for channelOid = " + channelOid, e);
		}
		
		return blocked;
	}
	
	/**
	 * Send a 'carbon copy' of the message text originating from the sender oid to the receiver oid.
	 * 
	 * @param text
	 * A string containing the text of the message that was sent
	 * @param senderOid
	 * A string containing the user oid of the sender
	 * @param senderName
	 * A string containing the name of the sender
	 * @param receiverOid
	 * A string containing the user oid of the receiver
	 * @param receiverName
	 * A string containing the name of the receiver
	 * @param sendDate
	 * A string containing the raw date-time string generated when the message was sent
	 * 
	 * @return a boolean indicating whether or not the carbon copy was successful
	 */
	public boolean carbonCopy(String text, String senderOid, String senderName, String receiverOid, String receiverName, String sendDate) {
		boolean success = false;
		
		try {
			// URL building sits inside the try here, unlike the other calls, and this request
			// carries no device_id.
			final String url = buildCarbonCopyUrl();
			if (DEBUG) {
				CCLogger.log(TAG, "carbonCopy", "Carbon copy message, from sender_oid = " + senderOid + " to receiver_oid = " + receiverOid);
			}
			
			JSONObject json = new JSONObject();
			json.put("text", text);
			json.put("sender_oid", senderOid);
			json.put("sender_name", senderName);
			json.put("receiver_oid", receiverOid);
			json.put("receiver_name", receiverName);
			json.put("send_date", sendDate);
			
			CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, json);
			// Success depends on the status alone. The response body is not read.
			if (result != null && result.getStatusCode() == 200) {
				success = true;
			} else {
				CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message, status = " + (result != null ? result.getStatusCode() : "null result"));
			}
		} catch (JSONException e) {
			CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message", e);
		}
		
		return success;
	}

	// Private.
	
	private String buildRequestChannelUrl() {
		CompassUriBuilder builder = buildRequestUrl(UrlType.V3_MESSAGING_CHANNELS);
		return builder.toString();
	}
	
	private String buildRequestSubscriptionsUrl() {
		CompassUriBuilder builder = buildRequestUrl(UrlType.V3_MESSAGING_SUBSCRIPTIONS);
		// This request is a GET with no body, so the device id goes in the query string instead of
		// the JSON body.
		if (deviceId != null) {
			builder.appendQueryParameter("device_id", deviceId);
		}
		return builder.toString();
	}
	
	private String buildBlockUrl() {
		CompassUriBuilder builder = buildRequestUrl(UrlType.V3_MESSAGING_BLOCK);
		return builder.toString();
	}
	
	private String buildCarbonCopyUrl() {
		CompassUriBuilder builder = buildRequestUrl(UrlType.V3_MESSAGING_CARBON_COPY);
		return builder.toString();
	}
	
	private CompassUriBuilder buildRequestUrl(UrlType type) {
		CompassUriBuilder builder = new CompassUriBuilder(type);
		// The access token is added only when a local one exists. Without one the request is sent
		// unauthenticated.
		if (!TextUtils.isEmpty(AuthenticationHelper.getLocalAccessToken())) {
			builder.appendAccessToken();
		}
		return builder;
	}
}

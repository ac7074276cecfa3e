/*
 * Subscribes and unsubscribes the device with the server's push-notification endpoint for events.
 * The token is the stored push token when push is enabled, or the device udid otherwise. A
 * subscribe POSTs a JSON body and, on success, saves the token as the "apid" setting. An
 * unsubscribe DELETEs a URL that uses that saved "apid" as a path segment. When the network is
 * down, or when the DELETE fails, the event oid goes into a static set. Each constructed instance
 * registers a local broadcast receiver that drains this set on network-change or foreground
 * broadcasts.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.notifications.push.PushNotificationService;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for dealing with push notification.
 */
public class NotificationSyncHelper {
    
    public static final String TAG = NotificationSyncHelper.class.getSimpleName();
    /**
     * Only gates debug logging; no behaviour depends on it.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    /**
     * Each new instance registers one more receiver, so every instance adds its own drain of the
     * shared unsubscribe queue on each matching broadcast.
     */
    public NotificationSyncHelper() {
        registerForNetworkChanges();
    }
    
    /******************************************
     * Helper methods for push registration. * 
     ******************************************/
    
    public enum NotificationPlatform {
        /**
         * The constant's name is sent to the server, lowercased in the subscribe JSON ("android")
         * and uppercased in the unsubscribe query ("ANDROID").
         */
        ANDROID, 
        GENERIC
    }

    public static String getDeviceToken(NotificationPlatform platform) {
        String deviceToken = null;
        // Both enum values are handled, so the only null result is a stored token or udid that is
        // itself null.
        switch (platform) {
            case ANDROID:
                deviceToken = PreferencesHelper.getPushToken();
                break;
            case GENERIC:
                deviceToken = WebServiceClientHelper.getInstance().getDeviceUdid();
                break;
        }
        return deviceToken;
    }

    /**
     * True whenever the setting row exists, whatever its value, so a saved "0" still counts as
     * registered; isPushEnabled is the check that reads the value.
     */
    public static boolean hasRegisteredForPush() {
        AppSetting wantsPushSetting = AppSetting.settingForName("enablePushNotifs");
        if (DEBUG)
            CCLogger.log(TAG, "hasRegisteredForPush", String.format("is registered = %s, wantsPushSetting = %s", (wantsPushSetting != null), wantsPushSetting));

        return (wantsPushSetting != null);
    }
    
    public static boolean isPushEnabled() {
        return AppSetting.settingEnabledForKey("enablePushNotifs");
    }

    public static void startPushNotificationProcess(Context context) {
        // A null context is ignored silently, so the service is neither started nor stopped.
        if (context != null) {
            Intent serviceStartIntent = new Intent(context, PushNotificationService.class);
            context.startService(serviceStartIntent);
        }
    }

    public static void stopPushNotificationProcess(Context context) {
        if (context != null) {
            Intent serviceStartIntent = new Intent(context, PushNotificationService.class);
            context.stopService(serviceStartIntent);
        }
    }

    /**
     * Only enqueues the POST and returns; the outcome arrives later in the listeners.
     */
    private static void subscribeToNotificationsAsPlatform(final NotificationPlatform platform, final String eventOid, final String deviceToken, final String ident) {
        if (DEBUG)
            CCLogger.log(TAG, "subscribeToNotificationsAsPlatform", String.format("platform = %s, DeviceToken found = %s. Registering device with server for event oid = %s", platform, deviceToken, eventOid));

        // If event oid is in queue to be unregistered, remove it.
        synchronized (lock) {
            // A pending deferred unsubscribe for this oid is dropped here, so a later queue drain
            // cannot undo this new subscription; contains and remove run under one lock.
            if (unsubscribeQueue.contains(eventOid)) {
                unsubscribeQueue.remove(eventOid);
            }
        }

        // Send message to server.
        JSONObject json = new JSONObject();
        try {
            json.put("format", "js");
            // Locale.US keeps the lowercase mapping the same on every device locale, e.g. ANDROID
            // becomes "android".
            json.put("platform", platform.name().toLowerCase(Locale.US));
            json.put("app_oid", CompassUriBuilder.getAppOid());
            json.put("resource_type", "Event");
            json.put("resource_oid", eventOid);
            json.put("device_token", deviceToken);
            // A null or empty ident is left out of the body entirely rather than sent empty.
            if (!TextUtils.isEmpty(ident)) {
                json.put("ident", ident);
            }

            // The subscribe request carries its values in the JSON body on the base push URL,
            // unlike buildSubscribeNotificationUri, which puts them in the query string.
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

            Request<?> request = new NetworkQueue.CCJsonObjectRequest(Request.Method.POST, builder.build().toString(), json,
                                                           new Response.Listener<JSONObject>() {
                                                                // Saving the token as "apid" matters because
                                                                // unsubscribeFromNotifications and NotificationSync
                                                                // later read "apid" as the device token; the
                                                                // case-insensitive comparison skips the write when
                                                                // only letter case differs.
                                                                @Override
                                                                public void onResponse(JSONObject response) {
                                                                    // Get stored apid
                                                                    String apidAtThisMoment = AppSetting.settingValueForName("apid");

                                                                    //if cached apid value does not match server send apid
                                                                    if (TextUtils.isEmpty(apidAtThisMoment) || !apidAtThisMoment.equalsIgnoreCase(deviceToken)) {
                                                                        // update stored apid value
                                                                        AppSetting.saveSettingValueForName(deviceToken, "apid");
                                                                    }
                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    // A null networkResponse means no HTTP reply was
                                                                    // received (for example a connection failure), so
                                                                    // there is no status code to log.
                                                                    if (error.networkResponse != null) {
                                                                        CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error on registering device with event center. platform %s, jsonToPost = %s, StatusCode = %s, Error Message = %s", platform, json, error.networkResponse.statusCode, error.getMessage()));
                                                                    } else {
                                                                        CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error connecting to server. platform %s, jsonToPost = %s, Error Message = %s", platform, json, error.getMessage()));
                                                                    }
                                                                }
                                                            });

            if (DEBUG)
                CCLogger.log(TAG, (json instanceof JSONObject? JSONObjectInstrumentation.toString(json) : json.toString()));

            // This is reached only if every json.put succeeded; a JSONException skips sending
            // altogether.
            NetworkQueue.getInstance().addToRequestQueue(request);
        } catch(JSONException ex) {
            CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("AsyncTask.doInBackground : Error on registering device with event center. platform %s, jsonToPost = %s, Error Message = %s", platform, json, ex.getMessage()), ex);
        }
    }

    /**
     * Sends one independent subscribe request per downloaded event; an empty list sends nothing.
     */
    public static void registerForEventNotifications() {

        List<Event> downloadedEvents = Event.getDownloadedEvents();
        if (DEBUG) {
            // The comma-separated oid list is built only for the debug log.
            StringBuilder eventOids = new StringBuilder();
            for (Event event : downloadedEvents) {
                if (eventOids.length() > 0) {
                    eventOids.append(", ");
                }
                eventOids.append(event.getOid());
            }
            if (DEBUG)
                CCLogger.log(TAG, "registerForPushNotifications", String.format("register for downloaded event oids = %s", eventOids.toString()));
        }
        if(!downloadedEvents.isEmpty()) {
            for (Event downloadedEvent : downloadedEvents) {
                String eventOid = downloadedEvent.getOid();
                registerForEventNotifications(eventOid);
            }
        }
    }

    /**
     * Send message to server to subscribe device to receive push notifications for given event
     * @param eventOid OID for event to subscribe to
     */
    public static void registerForEventNotifications(String eventOid) {
        if (DEBUG)
            CCLogger.log(TAG, "registerForPushNotifications", String.format("pushEnabled = %s, event oid = %s", isPushEnabled(), eventOid));

        //Determine if push is enabled
        boolean pushEnabled = isPushEnabled();

        //Get appropriate token based on push settings
        String deviceToken = getDeviceToken(pushEnabled ? NotificationPlatform.ANDROID : NotificationPlatform.GENERIC);

        // The ident is chosen per event, so an anonymous user with a profile for this event still
        // subscribes with that profile's ident.
        String ident = fetchIdent(eventOid);

        // Register the device with event center web service.
        if (deviceToken != null) {
            // The platform passed here matches the one used to look up the token, so token and
            // platform stay consistent.
            if (pushEnabled) {
                subscribeToNotificationsAsPlatform(NotificationPlatform.ANDROID, eventOid, deviceToken, ident);
            }
            else {
                subscribeToNotificationsAsPlatform(NotificationPlatform.GENERIC, eventOid, deviceToken, ident);
            }
        }
    }

    /**
     * Precedence: the authenticated app user's ident, then the event profile's ident, else null,
     * which makes the subscribe body omit "ident".
     */
    static String fetchIdent(String eventOid) {
        String ident;
        if (User.getInstance().isAuthenticatedAsAppUser()) {
            ident = User.getInstance().getIdent();
        } else if (UserProfile.hasProfileForEvent(eventOid)) {
            UserProfile profile = UserProfile.getEventProfile(eventOid);
            ident = profile.getIdent();
        } else {
            ident = null;
        }

        return ident;
    }

    public static void enablePushNotifications(boolean enablePush) {

        if (DEBUG)
            CCLogger.log(TAG, "enablePushNotifications", String.format("enable push notifications = %s", enablePush));

        // Save the setting with the flag that keeps it after logging out
        AppSetting.saveSettingValueForName((enablePush? "1" : "0"), "enablePushNotifs", true);

        // Send intent that triggers listening events to change their subscription state
        Intent pushEnableIntent = new Intent();
        // Receivers see the new state in the "pushMessagingEnabled" boolean extra.
        pushEnableIntent.setAction("actionEnablePushMessages");
        pushEnableIntent.putExtra("pushMessagingEnabled", enablePush);
        // An intent filter matches only if it lists this category, so listening receivers must
        // declare it.
        pushEnableIntent.addCategory("com.pelnenix.app0V0rELgfuM");

        // This is a global broadcast through the Context, not LocalBroadcastManager; with a null
        // context the setting is still saved but nobody is told.
        Context context = ApplicationDelegate.getContext();
        if (context != null) {
            context.sendBroadcast(pushEnableIntent);
        }

    }

    /********************************************
     * Register for Network Connectivity Change *
     ********************************************/

    private void registerForNetworkChanges() {
        // Reacts to either action, but only drains the queue when the network check passes.
        BroadcastReceiver networkChangesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if ("com.pelnenix.networkChanged".equals(intentAction)
                        || "com.pelnenix.foregroundApplication".equals(intentAction)) {
                    if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                        processUnsubscribeQueue();
                    }
                }
            }
        };

        IntentFilter networkChangeIntentFilter = new IntentFilter("com.pelnenix.networkChanged");
        networkChangeIntentFilter.addAction("com.pelnenix.foregroundApplication");

        // LocalBroadcastManager delivers only broadcasts sent through it inside this process, so
        // the two actions must be sent that way to reach this receiver.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(networkChangesReceiver, networkChangeIntentFilter);
    }

    private void processUnsubscribeQueue() {
        if (DEBUG) {
            CCLogger.log(TAG, "processUnsubscribeQueue", String.format("Processing unsubscribe queue = %s", unsubscribeQueue));
        }

        // The queue is held locked for the whole drain; unsubscribeFromNotifications locks the
        // same object again, which Java's reentrant monitors allow.
        synchronized (lock) {
            Iterator<String> iterator = unsubscribeQueue.iterator();
            while (iterator.hasNext()) {
                String eventOid = iterator.next();
                // Returns false while the network is unavailable; re-adding an oid the
                // LinkedHashSet already holds leaves the set unchanged, so the iterator stays
                // valid.
                boolean unsubscribed = unsubscribeFromNotifications(eventOid);
                // An entry is removed once its DELETE is enqueued, not when the server confirms; a
                // failed DELETE puts it back through the error listener.
                if (unsubscribed) {
                    iterator.remove();
                }
            }
        }
    }
    
    /*****************************************
     * Helper methods for push unregistration. * 
     ******************************************/
    
    // event oids waiting to be unsubscribed once the network is available again
    private final static Set<String> unsubscribeQueue = new LinkedHashSet<>();
    /**
     * Monitor guarding unsubscribeQueue in the subscribe, unsubscribe and drain paths.
     */
    private final static Object lock = new Object();


    /**
     * True only when a DELETE was enqueued. False when "apid" or eventOid is empty, and nothing is
     * queued then. False also when offline, and the oid is queued then.
     */
    public static boolean unsubscribeFromNotifications(String eventOid) {
        boolean result = false;
        String deviceToken = AppSetting.settingValueForName("apid");

        if (!StringUtility.isNullOrEmpty(deviceToken) && !StringUtility.isNullOrEmpty(eventOid)) {
            // If there is no network connection, add the event oid to the unsubscribeQueue
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                synchronized (lock) {
                    unsubscribeQueue.add(eventOid);
                }
                if (DEBUG) CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("Network unavailable, unsubscribing event %s from notifications later", eventOid));
            } else {
                // The request runs asynchronously; result is true as soon as it is enqueued.
                unsubscribeFromNotificationsWithoutQueueing(eventOid);
                result = true;
            }
        }

        return result;
    }

    public static void unsubscribeFromNotificationsWithoutQueueing(final String eventOid) {
       // The token and platform are read at call time, so a push setting changed since subscribing
       // yields the other platform name here.
       final String deviceToken = AppSetting.settingValueForName("apid");
       final boolean pushEnabled = isPushEnabled();
       String platform = pushEnabled ? NotificationPlatform.ANDROID.name() : NotificationPlatform.GENERIC.name();
       // The token becomes a raw path segment via appendEncodedPath, so it is not percent-escaped.
       String path = deviceToken;

       CompassUriBuilder builder = buildUnsubscribeNotificationUri(path, eventOid, "Event");
       // Enum names are already uppercase, so this keeps "ANDROID" or "GENERIC".
       builder.appendQueryParameter("platform", platform.toUpperCase(Locale.US));
       builder.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid());

       // The ident comes from User only, unlike the subscribe path, which also falls back to an
       // event profile's ident.
       String ident = User.getInstance().getIdent();
       if (!TextUtils.isEmpty(ident)) {
           builder.appendQueryParameter("ident", ident);
       }

       Response.Listener<String> listener = new Response.Listener<String>() {
           @Override
           public void onResponse(String response) {
               if (DEBUG)
                   CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishRequest: response=%s", response));
           }
       };

       Response.ErrorListener errorListener = new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               CCLogger.error(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishWithError: Error error = %s", error));

               //Queue up the failed unsubscribe for future processing
               unsubscribeQueue.add(eventOid);
           }
       };
       // Uses HTTP DELETE on the token-in-path URL.
       Request<?> request = new NetworkQueue.CCStringRequest(Request.Method.DELETE, builder.build().toString(), listener, errorListener);

       NetworkQueue.getInstance().addToRequestQueue(request);

       // Log the URL used in the request
       if (DEBUG) {
           CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("eventOid = %s, url = %s", eventOid, builder.toString()));
       }
   }
    
    /**
     * NotificationSync uses this form for its GET and appends "since" and "ident" to it.
     */
    protected static CompassUriBuilder buildSubscribeNotificationUri(String pushToken, String resourceOid, String resourceType) {
        return buildNotificationUri(pushToken,resourceOid, resourceType, true);
    }
    
    protected static CompassUriBuilder buildUnsubscribeNotificationUri(String pushToken, String resourceOid, String resourceType) {
        return buildNotificationUri(pushToken, resourceOid, resourceType, false);
    }
    
    /**
     * With impliedReq true the token goes into a device_token query parameter; with false it
     * becomes a path segment. For example, unsubscribing gives the base push URL, then "/token",
     * then resource_oid, resource_type=Event and format=js in the query.
     */
    private static CompassUriBuilder buildNotificationUri(String pushToken, String resourceOid, String resourceType, boolean impliedReq) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);
        if(impliedReq) {
            builder.appendQueryParameter("device_token", pushToken);
        }
        else {
            builder.appendEncodedPath(pushToken);
        }
        builder.appendQueryParameter("resource_oid", resourceOid);
        builder.appendQueryParameter("resource_type", resourceType);
        builder.appendQueryParameter("format", "js");

        return builder;
    }
}

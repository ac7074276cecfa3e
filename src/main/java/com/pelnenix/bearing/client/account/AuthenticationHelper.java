/*
 * Reads and writes the user's sign-in as UserProfile rows keyed by event oid. Lookups try the app
 * row first and fall back to the selected event's row. signIn posts the credentials to the hub's
 * V3 sign-in URL and stores the returned token and user under the selected event's oid, or under
 * the app key when no event is selected. After storing, it reloads User and then broadcasts, so
 * anything that reacts to the broadcast reads the new user.
 */
package com.pelnenix.bearing.client.account;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's sign-in to the hub. A sign-in made inside an event is kept as the users row of that
 * event; one made outside any event, the app-level sign-in, as the row whose event_oid is
 * {@link #APP_PROFILE_KEY}.
 */
public class AuthenticationHelper {

    /** The event_oid of the users row that holds the app-level sign-in. */
    public static final String APP_PROFILE_KEY = "app";

    /**
     * @return the access token of the app-level sign-in, else of the selected event's; null when
     * signed out
     */
    public static String getLocalAccessToken() {
        // For example, an app row with an empty token falls through to the selected event's row.
        // If that row is also missing or has an empty token, the result is null.
        UserProfile profile = UserProfile.getEventProfile(APP_PROFILE_KEY);
        if (profile == null || TextUtils.isEmpty(profile.getAccessToken())) {
            profile = UserProfile.getSelectedEventProfile();
        }
        // An empty token is reported as null, so isAuthenticated treats it as signed out.
        return profile == null || TextUtils.isEmpty(profile.getAccessToken()) ? null : profile.getAccessToken();
    }

    /** @return whether the user is signed in */
    public static boolean isAuthenticated() {
        return getLocalAccessToken() != null;
    }

    /** Forgets the app-level sign-in. */
    public static void clearAccessToken() {
        // Only the app row is deleted. A sign-in kept under an event's oid is untouched, so
        // isAuthenticated can still return true afterwards.
        UserProfile.deleteEventProfile(APP_PROFILE_KEY);
    }

    /**
     * Signs in to the hub (blocking: not on the main thread). On success the access token and the
     * user's JSON are kept as the sign-in of the selected event, or the app's, and com.pelnenix.userUpdated is sent.
     * @return whether the hub accepted the email and password
     */
    public static boolean signIn(String email, String password) throws JSONException {
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SIGN_IN).toString(), body);
        // Any hub error, or an answer that is not a JSON object, counts as a refused sign-in. An
        // object missing access_token or user instead makes getString or getJSONObject throw
        // JSONException.
        if (result.getError() != null || !(result.getResult().getObject() instanceof JSONObject)) {
            return false;
        }
        JSONObject answer = (JSONObject) result.getResult().getObject();
        // inside an event the sign-in is the event's, which its log-out clears
        String key = Event.getSelectedEventOid() != null ? Event.getSelectedEventOid() : APP_PROFILE_KEY;
        UserProfile profile = new UserProfile();
        profile.setOid(key);
        profile.setEventOid(key);
        profile.setAccessToken(answer.getString("access_token"));
        profile.setUserJson(answer.getJSONObject("user").toString());
        profile.save();
        // Reload comes before the broadcast, so receivers that read User see the user just stored.
        User.getInstance().reload();
        User.broadcastUserChanged();
        return true;
    }
}

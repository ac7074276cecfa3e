/*
 * Keeps one process-wide cached profile of the signed-in user: the app-level profile when it
 * exists, else the selected event's profile. Every accessor goes through getProfile, which reads
 * from the database on first use or after clearCachedProfile resets the loaded flag; reload,
 * updateAppAccessTokenInfo and updateUserProfiles force a fresh read. updateSynchronously fetches
 * the user JSON from the hub, stores it in the profile and replaces the event database's
 * user_groups rows, and updateAvatar builds on it. The static broadcast methods tell screens
 * through LocalBroadcastManager that the user changed.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user of the app: the profile of the app-level sign-in (the users row whose event_oid is
 * AuthenticationHelper.APP_PROFILE_KEY), else the profile the user has for the selected event. The
 * user JSON the hub gives holds {"extra": {"oid", "ident", "can_preview"}, "avatar_url",
 * "events": [event oids the user is an attendee of], "blocked_events": [...], "groups": [group oids]}.
 */
public class User {

    private static final String TAG = User.class.getSimpleName();
    /** Sent through LocalBroadcastManager when the user signed in or out or changed. */
    public static final String USER_UPDATED = "com.pelnenix.userUpdated";

    /**
     * Created eagerly, so every caller shares one cached profile, guarded by synchronized methods
     * on this instance.
     */
    private static final User INSTANCE = new User();

    /**
     * May stay null after a read when no profile is stored; the loaded flag tells that apart from
     * not having read yet.
     */
    private UserProfile profile;
    /**
     * Without this flag a signed-out user would query the database on every accessor call, because
     * a null profile looks unread.
     */
    private boolean loaded;

    public static User getInstance() {
        return INSTANCE;
    }

    /** Tells the screens that the user changed. */
    public static void broadcastUserChanged() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(USER_UPDATED));
    }

    /** Tells the screens that the user of an event changed, e.g. signed out of it. */
    public static void broadcastUserChanged(boolean loggedOut, String eventOid) {
        Intent intent = new Intent(USER_UPDATED).putExtra("loggedOut", loggedOut).putExtra("eventOid", eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /** Reads the profile again, for when the database under it changed. */
    public synchronized void reload() {
        // The app-level profile takes precedence, so while it exists the selected event's profile
        // is never used.
        profile = UserProfile.getEventProfile(AuthenticationHelper.APP_PROFILE_KEY);
        if (profile == null) {
            profile = UserProfile.getSelectedEventProfile();
        }
        // Set even when both lookups return null, so a signed-out state stays cached until reload
        // or clearCachedProfile runs.
        loaded = true;
    }

    /**
     * Synchronized so the check and the reload happen as one step; reload takes the same monitor
     * again, which Java allows.
     */
    private synchronized UserProfile getProfile() {
        if (!loaded) {
            reload();
        }
        return profile;
    }

    /** @return the hub's JSON of the user (see above); empty when signed out */
    public JSONObject getUserJson() {
        UserProfile current = getProfile();
        // With no profile or no JSON, callers get a new empty object, so their opt lookups return
        // defaults instead of failing on null.
        JSONObject json = current == null ? null : current.getUserInfoJson();
        return json == null ? new JSONObject() : json;
    }

    public String getAccessToken() {
        // Read from AuthenticationHelper, not from the cached profile, so the cache plays no part
        // in it.
        return AuthenticationHelper.getLocalAccessToken();
    }

    /** @return the user's ident (the name the hub knows the user by), or null */
    public String getIdent() {
        UserProfile current = getProfile();
        return current == null ? null : current.getIdent();
    }

    /** @return the user's oid on the hub, or null */
    public String getOid() {
        UserProfile current = getProfile();
        return current == null ? null : current.getUserOid();
    }

    public boolean isAuthenticatedAsAppUser() {
        // Looks up the app profile directly, bypassing the cache, so the answer reflects the
        // database even before a reload.
        UserProfile appProfile = UserProfile.getEventProfile(AuthenticationHelper.APP_PROFILE_KEY);
        return appProfile != null && appProfile.getAccessToken() != null;
    }

    /** @return whether any profile, of the app or an event, is kept on the device */
    public boolean hasUserProfiles() {
        return SyncObject.getCount(UserProfile.class) > 0;
    }

    /** @return whether the hub's information on the user is at hand */
    public boolean hasProfileInfo() {
        UserProfile current = getProfile();
        // True only once JSON has been stored in the profile, for example by updateSynchronously.
        return current != null && current.getUserJson() != null;
    }

    public void clearEventProfile(String eventOid) {
        // Deletes the stored profile but leaves the cached one in place; clearCachedProfile is
        // what resets the cache.
        UserProfile.deleteEventProfile(eventOid);
    }

    /** Forgets the profile read for the event (null: the app's), so that it is read again. */
    public synchronized void clearCachedProfile(String eventOid) {
        // A null event oid stands for the app-level profile. The cache is dropped only when it
        // holds the profile of that key: clearing "e1" while the app profile is cached leaves the
        // cache as it is.
        String key = eventOid == null ? AuthenticationHelper.APP_PROFILE_KEY : eventOid;
        if (profile != null && key.equals(profile.getEventOid())) {
            profile = null;
            loaded = false;
        }
    }

    public void updateAppAccessTokenInfo() {
        reload();
    }

    public void updateUserProfiles() {
        reload();
    }

    public boolean isBlockedFromEvent(String eventOid) {
        return listContains(getUserJson().optJSONArray("blocked_events"), eventOid);
    }

    public boolean isAssociatedWithEvent(String eventOid) {
        return listContains(getUserJson().optJSONArray("events"), eventOid);
    }

    public boolean canPreviewEvents() {
        JSONObject extra = getUserJson().optJSONObject("extra");
        return extra != null && extra.optBoolean("can_preview");
    }

    private static boolean listContains(JSONArray list, String value) {
        // A null list gives false. optString yields "" for entries that are not strings, and a
        // null value never matches.
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the user's information from the hub (blocking) into the profile, and the user's
     * groups into the selected event's user_groups.
     */
    public void updateSynchronously() {
        UserProfile current = getProfile();
        // Returns silently when there is no profile or the user is not authenticated, so nothing
        // is requested.
        if (current == null || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER).appendAccessToken().toString());
        // On an error or a response that is not a JSON object, the call logs and returns, and the
        // stored JSON stays as it was.
        if (result.getError() != null || !(result.getResult().getObject() instanceof JSONObject)) {
            CCLogger.warn(TAG, "updateSynchronously", "No user information: " + result.getError());
            return;
        }
        JSONObject user = (JSONObject) result.getResult().getObject();
        // The profile is saved before the groups are touched, so the new JSON is kept even if a
        // group write fails.
        current.setUserJson(user.toString());
        current.save();
        JSONArray groups = user.optJSONArray("groups");
        // Groups are written only while an event is selected, because user_groups lives in the
        // EVENT database. A response without "groups" leaves the existing rows alone.
        if (groups != null && Event.getSelectedEventOid() != null) {
            // Every row is cleared first, so groups the user no longer belongs to disappear; a
            // conflicting insert replaces the old row instead of failing.
            StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "user_groups");
            for (int i = 0; i < groups.length(); i++) {
                ContentValues group = new ContentValues();
                group.put("oid", groups.optString(i));
                StorageManager.getInstance().getDatabaseQueryHelper().insertWithOnConflict(DBContext.DBContextType.EVENT,
                        "user_groups", null, group, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * After a new photo: fetches the user's information again, then has the handler fetch the new
     * avatar image in place of the cached one.
     */
    public void updateAvatar(ILoadableHandler handler) {
        // Blocks on a network request, so this has to run off the main thread.
        updateSynchronously();
        // The null fallback means a missing avatar_url skips loading entirely.
        String url = getUserJson().optString("avatar_url", null);
        if (url != null) {
            ThemedLoadable avatar = new ThemedLoadable(null, url);
            // Invalidated so the handler fetches the image again instead of reusing the cached
            // copy.
            avatar.invalidate();
            handler.load(avatar, null);
        }
    }
}

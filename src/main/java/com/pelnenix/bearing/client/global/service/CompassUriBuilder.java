/*
 * Builds URLs for the hub's API. Each UrlType holds a path under api/v3, and a %s in that path is
 * filled with the oid of the selected event. The base host uses the production name, or inserts
 * the environment name from resources in other builds. Callers chain path, query and access-token
 * calls on the wrapped Uri.Builder and then call build or toString. A builder for an event
 * resource made while no event is selected is marked uninitialized, so toString gives "" rather
 * than a URL.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.Environment;

/**
 * Builds the URLs of the hub's API: each UrlType names one resource; the resources of an event are
 * those of the selected event.
 */
public class CompassUriBuilder {

    /** The hub's resources. */
    public enum UrlType {
        V3_SIGN_IN("sessions"),
        V3_USER("users/me"),
        V3_USER_AVATAR_URL("users/me/avatar"),
        V3_EVENT_FETCH_URL("sync/events"),
        V3_EVENT_THEME("sync/events/%s/theme"),
        V3_SYNC_ROW_COUNTS("sync/events/%s/row_counts"),
        V3_SYNC_USER_AGGREGATE("sync/events/%s/aggregate"),
        V3_ATTENDEE_DIRECTORY_URL("sync/events/%s/attendees"),
        V3_RATING_URL("sync/events/%s/ratings"),
        V3_BOOKMARKS_URL("sync/events/%s/bookmarks"),
        V3_SCHEDULE_ITEMS_URL("sync/events/%s/schedule_items"),
        V3_SCHEDULE_ITEM_INVITEES_URL("sync/events/%s/schedule_item_invitees"),
        V3_GALLERY_URL("gallery/%s"),
        V3_CONTACT_SHARING_SHARE_CONTACT_URL("contact_sharing/%s/share"),
        V3_CONTACT_SHARING_ACCEPT_URL("contact_sharing/%s/accept"),
        V3_CONTACT_SHARING_IGNORE_URL("contact_sharing/%s/ignore"),
        V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL("contact_sharing/%s/received"),
        V3_CONTACT_SHARING_LIST_SHARED_URL("contact_sharing/%s/shared"),
        V3_MESSAGING_CHANNELS("messaging/%s/channels"),
        V3_MESSAGING_SUBSCRIPTIONS("messaging/%s/subscriptions"),
        V3_MESSAGING_BLOCK("messaging/%s/block"),
        V3_MESSAGING_CARBON_COPY("messaging/%s/carbon_copy"),
        V3_PUSH_NOTIFICATIONS("push_notifications");

        /**
         * A relative path; it contains %s exactly when the resource belongs to an event.
         */
        private final String path;

        UrlType(String path) {
            this.path = path;
        }
    }

    private final Uri.Builder builder;
    /**
     * Records whether the URL could be made, checked by isInitialized and toString.
     */
    private final boolean initialized;

    /** A builder of any URL, starting empty. */
    public CompassUriBuilder() {
        builder = new Uri.Builder();
        initialized = true;
    }

    /** A builder of the URL of the hub's resource (of the selected event's, for an event's resource). */
    public CompassUriBuilder(UrlType type) {
        String eventOid = Event.getSelectedEventOid();
        builder = Uri.parse(getHubBaseUrl()).buildUpon()
                .appendEncodedPath("api/v3/" + String.format(type.path, eventOid));
        // With no selected event, format writes "null" into an event path, so this flag is what
        // marks that URL as unusable.
        initialized = eventOid != null || !type.path.contains("%s");
    }

    /** @return whether the URL of the resource could be made (an event's needs a selected event) */
    public boolean isInitialized() {
        return initialized;
    }

    /** @return the hub's address: https://hub.eventservice.example, or hub.<environment>.eventservice.example */
    private static String getHubBaseUrl() {
        return "https://hub" + environmentPart() + ".eventservice.example";
    }

    private static String environmentPart() {
        // In production this part is empty; otherwise it is a dot and the cc_environment string,
        // which sits between "hub" or "guide" and the domain.
        return ApplicationDelegate.getEnvironment() == Environment.PRODUCTION ? ""
                : "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
    }

    /** @return the host of the event guides on the web */
    public static String getOnlineEventGuideBaseUrl() {
        return "guide" + environmentPart() + ".eventservice.example";
    }

    /** @return the app's oid on the hub */
    public static String getAppOid() {
        return ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
    }

    public CompassUriBuilder encodedPath(String path) {
        // Replaces the whole path, including the api/v3 path set by the typed constructor.
        builder.encodedPath(path);
        return this;
    }

    public CompassUriBuilder appendPath(String segment) {
        // The segment is percent-encoded, so a slash inside it does not start a new segment.
        builder.appendPath(segment);
        return this;
    }

    public CompassUriBuilder appendEncodedPath(String path) {
        // The path is added as given, so its slashes separate segments and it must already be
        // encoded.
        builder.appendEncodedPath(path);
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    /** Adds the access token of the signed-in user as access_token, when there is one. */
    public CompassUriBuilder appendAccessToken() {
        String token = AuthenticationHelper.getLocalAccessToken();
        // Without a local token the request goes out with no access_token parameter.
        if (token != null) {
            builder.appendQueryParameter("access_token", token);
        }
        return this;
    }

    public Uri build() {
        // Builds the URL whether or not the builder is initialized; only toString checks that
        // flag.
        return builder.build();
    }

    /** @return the URL, or "" when it could not be made (see isInitialized) */
    @Override
    public String toString() {
        return initialized ? build().toString() : "";
    }
}

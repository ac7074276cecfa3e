package com.pelnenix.bearing.client.eventguide.detail.net;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches photos from the Hub given a session oid.
 */
public class SessionUserPhotosFetcher {
    private static final String TAG = SessionUserPhotosFetcher.class.getSimpleName();
    /**
     * Watchers are notified in registration order, and each is held at most once.
     */
    private List<UserPhotosWatcher> watchers = new ArrayList<UserPhotosWatcher>();

    /**
     * Add a watcher that will be notified when photos finish downloading or if there is an error.
     * @param watcher the watcher.
     */
    public void addWatcher(UserPhotosWatcher watcher) {
        // Registering the same watcher twice is ignored so it is not notified twice per result.
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    /**
     * Remove a currently registered watcher if it exists.
     * @param watcher the watcher.
     */
    public boolean removeWatcher(UserPhotosWatcher watcher) {
        // Returns false when the watcher was not registered.
        return watchers.remove(watcher);
    }

    /**
     * Asynchronously fetches photos for the given session oid. The result will be parsed and all
     * watchers will be notified if there is an error or if all the photos were successfully parsed.
     * @param sessionOid the session oid to fetch for.
     */
    public void fetchPhotosFor(String sessionOid) {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "fetchPhotosFor", String.format("Fetching photos for %s", sessionOid));
        }
        // Null or empty oids fail synchronously, before any request, so watchers hear the error
        // within this call.
        if (TextUtils.isEmpty(sessionOid)) {
            notifyWatchersOfError("Failed to fetch photos - invalid session oid");
            return;
        }

        final String url = getUrlForOid(sessionOid);
        CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {

            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Non-string results are dropped silently, so in that case no watcher is notified
                // of either success or error.
                if (result instanceof String) {
                    try {
                        // The body is parsed here and passed to parsePhotos as a JSONObject, so
                        // the instanceof check there always passes on this path.
                        JSONObject json = new JSONObject((String) result);
                        parsePhotos(json);
                    } catch (JSONException e) {
                        HubError error = new HubError();
                        error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        error.setHubErrorMessage("Malformed response was not json was: " + result.toString());
                        // Routed through the callback's own error handler so malformed bodies are
                        // logged and reported like network errors.
                        didFinishWithError(error);
                    }
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.error(TAG, "fetchPhotosFor", String.format("Failed to fetch photos, hubError : %s", hubError.getHubErrorMessage()));
                notifyWatchersOfError(hubError.getHubErrorMessage());
            }
        });
    }

    /**
     * Notify watchers that photos have been successfully downloaded.
     * @param photoAssets the list of photos fetched.
     */
    private void notifyWatchers(List<Asset> photoAssets) {
        for (UserPhotosWatcher watcher : watchers) {
            watcher.photosFinishedDownloading(photoAssets);
        }
    }

    /**
     * Notifies watchers that an error has occurred.
     * @param errorMessage the error message.
     */
    private void notifyWatchersOfError(String errorMessage) {
        for (UserPhotosWatcher watcher : watchers) {
            watcher.photosFinishedDownloadingWithError(errorMessage);
        }
    }

    /**
     * Parses a JSON object that contains the user photos.
     * @param result the JSON object to parse.
     */
    private void parsePhotos(Object result) {
        try {
            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "parsePhotos", String.format("Parsing photos for result = %s", result));
            }
            if (!(result instanceof JSONObject)) {
                final String errorMessage = String.format("Unexpected result = %s", result);
                CCLogger.error(TAG, "parsePhotos", errorMessage);
                notifyWatchersOfError(errorMessage);
            } else {
                JSONObject json = (JSONObject) result;
                // A missing "photos" key or a non-array value throws JSONException, which ends up
                // as an error notification.
                JSONArray photoArray = json.getJSONArray("photos");
                List<Asset> photoAssets = new ArrayList<Asset>(photoArray.length());
                // One bad entry fails the whole batch, so watchers get either every photo or only
                // an error, never a partial list.
                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject photoJson = photoArray.getJSONObject(i);
                    Asset photoAsset = jsonToAsset(photoJson);
                    photoAssets.add(photoAsset);
                }
                notifyWatchers(photoAssets);
            }
        } catch (JSONException e) {
            String errorMessage = String.format("Unable to parse photos for result = %s", result);
            CCLogger.error(TAG, "parsePhotos", errorMessage, e);
            notifyWatchersOfError(errorMessage);
        }
    }

    /**
     * Returns the url to hit given an oid.
     * @param oid the session oid.
     * @return the gallery url for the session.
     */
    private String getUrlForOid(String oid) {
        // Produces the gallery URL with the oid as an extra path segment followed by the access
        // token.
        final CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL);
        compassUriBuilder.appendPath(oid);
        compassUriBuilder.appendAccessToken();
        return compassUriBuilder.build().toString();
    }

    /**
     * Transforms a json object to an asset.
     * @param json the json object to be transformed. Expects that the following keys be present:
     *             oid, asset_url, asset_path, asset_thumb_url, asset_thumb_path, caption, entity_oid,
     *             entity_type, created_at and updated_at.
     * @return The transformed asset object.
     * @throws JSONException if the key values are unable to be fetched.
     */
    private Asset jsonToAsset(JSONObject json) throws JSONException {
        Asset asset = new Asset();
        asset.setOid(json.getString("oid"));
        // The type is fixed for every photo from this endpoint rather than read from the response.
        asset.setAssetType("IMAGE_USER");
        asset.setAssetUrl(json.getString("asset_url"));
        asset.setAssetPath(json.getString("asset_path"));
        asset.setThumbnailUrl(json.getString("asset_thumb_url"));
        asset.setThumbnailPath(json.getString("asset_thumb_path"));
        asset.setCaption(json.getString("caption"));
        asset.setEntityRecordOid(json.getString("entity_oid"));
        asset.setEntityTableName(json.getString("entity_type"));
        // Dates are parsed by DateUtility from the raw strings; getString throws only when the key
        // is absent.
        asset.setCreatedAt(DateUtility.stringToDate(json.getString("created_at")));
        asset.setUpdatedAt(DateUtility.stringToDate(json.getString("updated_at")));
        return asset;
    }
}

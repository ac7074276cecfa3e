package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.model.Asset;

import java.util.List;

/**
 * Told by {@link SessionUserPhotosFetcher} when a session's user photos arrive or fail to.
 */
public interface UserPhotosWatcher {

    /** The photos of the session, as IMAGE_USER assets. */
    void photosFinishedDownloading(List<Asset> photos);

    /** The photos could not be fetched; the message tells why. */
    void photosFinishedDownloadingWithError(String errorMessage);
}

/*
 * Receives progress events for the three-stage photo share, with each start, error and finish
 * tagged by the stage it belongs to.
 */
package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

public interface PhotoSharingCallback
{
    public enum PhotoSharingStage
    {
        RESERVE_SPOT("reserveSpot"),
        UPLOAD_TO_S3("uploadToS3"),
        FINALIZE_PHOTO_UPLOAD("finalizePhotoUpload");

        String name;

        PhotoSharingStage(String name)
        {
            this.name = name;
        }
    };

    void didStartRequest(PhotoSharingStage stage);

    void didFinishWithError(HubError error, PhotoSharingStage stage);

    /**
     * The handler passes content through as the raw response object it received, unchanged.
     */
    void didFinishRequest(int responseCode, HttpHeaders responseHeaders, Object content, PhotoSharingStage stage);
}

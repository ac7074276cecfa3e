/*
 * Uploads a photo in three chained HTTP steps. A POST reserves a spot, and its response carries an
 * upload form and a finish form. The image is uploaded with the upload form, and the finish form
 * then drives a finalize request. Each step starts only from the previous step's didFinishRequest,
 * so the order is fixed, and an error callback at any step ends the chain there. The handler keeps
 * no fields; what later steps need is captured by the anonymous callbacks. Every event is
 * forwarded to the optional delegate, tagged with its stage.
 */
package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.socialsharing.ImageUploader;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class PhotoSharingHandler
{
    public static final String TAG = PhotoSharingHandler.class.getSimpleName();

    /**
     * The delegate may be null, and every callback checks for it. imagePath and delegate are final
     * so the reserve callback can carry them into the next step.
     */
    public void uploadPhoto(String targetUrl, JSONObject postData, final String imagePath, final PhotoSharingCallback delegate)
    {
        HttpClientResultCallback reserveCallback = new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
                if (delegate != null)
                    delegate.didStartRequest(PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
            }

            @Override
            public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, Object responseContent)
            {
                if (DebugConstants.DEBUG)
                    CCLogger.log(TAG, "reserveSpot : didFinishRequest", String.format("Reserve finished with result = %s", responseContent));

                // The delegate hears of reserve success before the upload starts, so RESERVE_SPOT
                // finish always precedes any UPLOAD_TO_S3 event.
                if (delegate != null)
                    delegate.didFinishRequest(responseCode, responseHeaders, responseContent, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);

                // The chain continues from any reserve response passed to didFinishRequest; the
                // response code is not checked here.
                uploadPhotoUsingUploadForm(responseContent, imagePath, delegate);
            }

            @Override
            public void didFinishWithError(HubError error)
            {
                if (delegate != null)
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
            }
        };

        CompassHttpClient.getInstance().post(targetUrl, postData, reserveCallback);
    }

    /**
     * Expects result's toString to be a JSON object holding "_upload_form" and "_finish_form"
     * objects; getJSONObject throws if either is missing, which ends in the catch below.
     */
    protected void uploadPhotoUsingUploadForm(Object result, String imagePath, final PhotoSharingCallback delegate)
    {
        // A null reserve result is reported against UPLOAD_TO_S3, because the reserve request
        // itself has already finished.
        if(result == null)
        {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
            return;
        }

        try
        {
            if (DebugConstants.DEBUG)
                CCLogger.log(TAG, "uploadPhoto", String.format("Result : %s", result.toString()));

            JSONObject resultObject = JSONObjectInstrumentation.init(result.toString());

            JSONObject uploadForm = resultObject.getJSONObject("_upload_form");
            // Declared final so the upload callback can read it once the upload completes.
            final JSONObject finishForm = resultObject.getJSONObject("_finish_form");

            HttpClientResultCallback uploadCallback = new HttpClientResultCallback()
            {
                @Override
                public void didStartRequest()
                {
                    if (delegate != null)
                        delegate.didStartRequest(PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
                }

                @Override
                public void didFinishWithError(HubError error)
                {
                    if (delegate != null)
                        delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
                }

                @Override
                public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, Object responseContent)
                {
                    if (DebugConstants.DEBUG)
                        CCLogger.log(TAG, "uploadPhoto : didFinishRequest", String.format("Upload finished with result = %s", responseContent));

                    if (delegate != null)
                        delegate.didFinishRequest(responseCode, responseHeaders, responseContent, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);

                    // The opt getters do not throw on missing keys: optString yields an empty
                    // string and optJSONObject yields null, so finalize still runs with those
                    // values.
                    String targetUrl = finishForm.optString("target");
                    JSONObject finalizePostData = finishForm.optJSONObject("params");
                    String httpMethod = finishForm.optString("method");

                    finalizePhoto(targetUrl, finalizePostData, httpMethod, delegate);
                }
            };

            ImageUploader.upload(uploadForm, imagePath, uploadCallback);

        } catch (Exception e)
        {
            // Parse or upload failures are logged and reported to the delegate as an UPLOAD_TO_S3 error.
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
            sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
        }
    }

    protected void finalizePhoto(String url, JSONObject postData, String httpMethod, final PhotoSharingCallback delegate)
    {
        HttpClientResultCallback finalizeCallback = new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
                if (delegate != null)
                    delegate.didStartRequest(PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
            }

            @Override
            public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, Object responseContent)
            {
                if (delegate != null)
                    delegate.didFinishRequest(responseCode, responseHeaders, responseContent, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
            }

            @Override
            public void didFinishWithError(HubError error)
            {
                if (delegate != null)
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
            }
        };

        // Only a case-insensitive "PUT" selects PUT; any other value, including null or the empty
        // string from a missing "method" key, falls back to POST.
        if (httpMethod != null && httpMethod.equalsIgnoreCase("PUT"))
            CompassHttpClient.getInstance().put(url, postData, finalizeCallback);
        else
            CompassHttpClient.getInstance().post(url, postData, finalizeCallback);
    }

    /**
     * Builds a generic-code error with a fixed message, whichever failure led here, and sends it
     * only if a delegate exists.
     */
    private void sendGenericError(PhotoSharingCallback delegate, PhotoSharingCallback.PhotoSharingStage sharingStage)
    {
        HubError hubError = new HubError();
        hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
        hubError.setHubErrorMessage("the result is null when reserving a spot");

        if (delegate != null)
            delegate.didFinishWithError(hubError, sharingStage);
    }
}

package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ThreadSafeToast;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Helper class for the process of uploading users profile photos.
 *
 *
 */
public class ProfilePhotoUploader {
  private static final String TAG = ProfilePhotoUploader.class.getSimpleName();
  private CameraHandler cameraHandler;
  private BroadcastReceiver receiver;

  /**
   * Registers the activity for the receiver to interact with the
   * ThemedProgressDailogFragment.
   *
   * @param context The activity using the uploader.
   */
  public void register(FragmentActivity context) {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
    lbm.registerReceiver(getReceiver(context.getSupportFragmentManager()), getFilter());
  }

  /**
   * The intent filter for the receiver to interact Fragment.
   *
   * @return The filter for the dismissDialog action
   */
  private IntentFilter getFilter() {
    return new IntentFilter("com.pelnenix.dismissDialog");
  }

  /**
   * Get the Url to upload a profile image.
   *
   * @return The url for uploading an image
   */
  protected static Uri getImageUploadUrl() {
    CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_AVATAR_URL);
    builder.appendAccessToken();
    return builder.build();
  }

  /**
   * Get the receiver to use to dismiss the dialog from outside the dialog.
   *
   * @param fm The fragment manager to find the ThemedProgressDialogFragment
   * @return The BroadcastReceiver to receive event from outside the fragment and dismiss it.
   */
  public BroadcastReceiver getReceiver(final FragmentManager fm) {
    // Created once and then reused. Later calls return this receiver with the FragmentManager from
    // the first call.
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // The dialog is found by tag at broadcast time, so a dialog shown after registration can
          // still be dismissed.
          if ("com.pelnenix.dismissDialog".equals(intent.getAction())) {
            ThemedProgressDialogFragment progressDialogFragment = (ThemedProgressDialogFragment) fm.findFragmentByTag("themed_progress_dialog_fragment");
            if (progressDialogFragment != null) {
              progressDialogFragment.dismiss();
            } else {
              CCLogger.warn(TAG, "onReceive: ", "failed to dismiss dialog");
            }
          }
        }
      };
    }

   return receiver;
  }


  /**
   * Returns an intent to pass to the camera / file chooser.
   *
   * @param context       The activity the uploader is used in.
   * @param useCamera     Give the option to use the camera on the device.
   * @param useFileSystem Give the option to use files on the device.
   * @return The chooser intent.
   */
  public Intent promptEditProfilePhoto(FragmentActivity context, boolean useCamera, boolean useFileSystem) {
    cameraHandler = CameraHandler.getInstance(context);
    return cameraHandler.createFileChooserIntent(useCamera, useFileSystem);
  }

  /**
   * Returns an intent to pass to the camera / file chooser.
   *
   * @param context The activity the uploader is used in.
   * @return The chooser intent.
   */
  public Intent promptEditProfilePhoto(FragmentActivity context) {
    return promptEditProfilePhoto(context, true, true);
  }

  /**
   * Returns the dialog in which to start the upload from,
   * The dialog is dismissed based on a broadcast event.
   *
   * @param photoFile The photo to upload
   * @param context   The activity using the uploader.
   * @return The ProgressDialogFragment that will be displayed
   */
  public UploaderProgressDialogFragment uploadPhotoForResult(Uri photoFile, Activity context) {
    String message = context.getString(R.string.uploading_photo);
    UploaderProgressDialogFragment progressDialog = new UploaderProgressDialogFragment();
    progressDialog.setCameraHandler(cameraHandler);
    progressDialog.setTitle(message);
    progressDialog.doUpload(context, photoFile);
    return progressDialog;
  }

  /**
   * Unregister the receiver, typically to be called in onPause().
   *
   * @param context the activity using the uploader
   */
  public void unregister(Context context) {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
    // Unregisters the cached receiver, so register must have been called on this instance first.
    lbm.unregisterReceiver(receiver);
  }


  /**
   * Handles the immediate display / dismiss of the Dialog.
   * Makes the upload call and displays result to the user.
   */
  public static class UploaderProgressDialogFragment extends ThemedProgressDialogFragment {

    private CameraHandler cameraHandler;

    /**
     * Set the camera handler.
     *
     * @param cameraHandler Camera Util
     */
    public void setCameraHandler(CameraHandler cameraHandler) {
      this.cameraHandler = cameraHandler;
    }

    private void showUploadFailureToast() {
      new ThreadSafeToast(R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
    }

    /**
     * Does the attempt to update the photo and alert the user image was not sent.
     *
     * @param context Activtiy using the uploader.
     * @param fileUri photo to be uploaded.
     */
    public void doUpload(Activity context, final Uri fileUri) {

      // The method does not return here. The toast is shown and the task still runs.
      if (!NetworkAvailabilityCheck.isOnline()) {
        showUploadFailureToast();
      }

      CustomAsyncTask<Void, Void, byte[]> uploadAvatarTask = new CustomAsyncTask<Void, Void, byte[]>(context) {

        @Override
        protected byte[] doInBackground(Void... params) {
          byte[] byteArray = null;
          // A file that cannot be opened leaves byteArray null, which onPostExecute treats as
          // failure.
          Bitmap original = CameraHandler.openCameraFileAsBitmap(fileUri);

          if (original != null) {

            final int MAX_PHOTO_DIMENSION = 1536;
            final int MIN_PHOTO_DIMENSION = 2048;

            // The resized bitmap is what gets encoded. The original is not used after this.
            Bitmap preserve = BitmapTransformer.resizeBitmapInMemory(original, MAX_PHOTO_DIMENSION, MIN_PHOTO_DIMENSION);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality value 100 has no effect. A failed compress also
            // leaves the result null.
            if (preserve.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
              byteArray = stream.toByteArray();
            }
          }
          return byteArray;
        }

        @Override
        protected void onPostExecute(final byte[] imageData) {
          super.onPostExecute(imageData);
          // Null covers both an unreadable file and a failed encode. Either way the user is told
          // and the dialog is dismissed.
          if (imageData == null) {
            UploaderProgressDialogFragment.this.showUploadFailureToast();
            Intent dismissDialogIntent = new Intent("com.pelnenix.dismissDialog");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismissDialogIntent);
          } else {

            // The URL carries the access token from CompassUriBuilder, so it is built just before
            // the request.
            Uri url = getImageUploadUrl();


            CompassHttpClient.getInstance().uploadJpeg(url.toString(), imageData, new JSONObject(), new HttpClientResultCallback() {

              @Override
              public void didStartRequest() {
                // No-Op
              }

              @Override
              public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // This callback thread has no Looper, and the Toast and handler creation below
                // need one. Looper.prepare throws if the thread already has a Looper.
                Looper.prepare(); // needed to create a handler in a thread without a looper


                //Create an image for the user and set it as part of the user
                BitmapHandlerFactory factory = new BitmapHandlerFactory(getActivity());


                // The avatar is updated for every finished request, whatever the status code.
                User.getInstance().updateAvatar(factory.getBitmapHandler());
                Toast.makeText(getActivity(), "Photo Updated", Toast.LENGTH_LONG).show();
                Intent dismissDialogIntent = new Intent("com.pelnenix.dismissDialog");
                // The dialog is dismissed through the broadcast handled by the receiver from
                // register, not directly.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismissDialogIntent);
              }

              @Override
              public void didFinishWithError(HubError hubError) {
                UploaderProgressDialogFragment.this.showUploadFailureToast();
                Intent dismissDialogIntent = new Intent("com.pelnenix.dismissDialog");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismissDialogIntent);
              }
            });
          }
        }
      };

      // Goes through the instrumentation wrapper rather than calling execute on the task itself.
      AsyncTaskInstrumentation.execute(uploadAvatarTask);
    }
  }
}

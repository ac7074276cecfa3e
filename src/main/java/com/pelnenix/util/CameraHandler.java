/*
 * Builds a chooser intent offering an image file picker, the camera, or both, and records the URI
 * the camera should write to. The singleton keeps that URI between building the chooser and
 * handling its result, and openCameraFileAsBitmap decodes whichever URI the result points at. Only
 * the latest camera URI is kept, so a second chooser replaces the first one's file.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets a photo from the device: taken by its camera app, or picked among its files. A photo taken
 * is written into the app's cache (folder camera/), shared with the camera app through the app's
 * "&lt;package&gt;.files" FileProvider.
 */
public class CameraHandler {

    private static final String TAG = CameraHandler.class.getSimpleName();

    /**
     * One instance for the whole app, created on the first getInstance call.
     */
    private static CameraHandler instance;

    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private final Context context;
    /**
     * Null until a chooser with the camera is built; replaced by each one after that.
     */
    private Uri cameraFileUri;

    private CameraHandler(Context context) {
        this.context = context;
    }

    /**
     * @return the app's camera handler
     */
    public static synchronized CameraHandler getInstance(Context context) {
        if (instance == null) {
            // Whichever context arrives first, only its application context is kept.
            instance = new CameraHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A chooser of the apps that give a photo: the camera (writing to {@link #getCameraFileUri()})
     * and the pickers of image files; the chosen app's result holds the picked file as its data.
     */
    public Intent createFileChooserIntent(boolean useCamera, boolean useFileSystem) {
        List<Intent> intents = new ArrayList<Intent>();
        // Added first, so when both sources are on the picker becomes the chooser's main intent
        // and the camera an extra choice.
        if (useFileSystem) {
            intents.add(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
        }
        if (useCamera) {
            // The current time in milliseconds makes each photo name distinct, such as
            // camera/photo-<millis>.jpg.
            File photo = new File(context.getCacheDir(), "camera/photo-" + System.currentTimeMillis() + ".jpg");
            // Creates the camera folder on first use; a folder that already exists is left as it
            // is.
            photo.getParentFile().mkdirs();
            // FileProvider.getUriForFile throws IllegalArgumentException when the file is not
            // under a path the provider shares.
            cameraFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", photo);
            intents.add(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
        // At least one of useCamera and useFileSystem must be true; an empty list makes remove(0)
        // throw IndexOutOfBoundsException.
        Intent chooser = Intent.createChooser(intents.remove(0), context.getString(R.string.account_change_photo));
        // The intents left after the first one appear as extra choices in the chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
        return chooser;
    }

    /**
     * @return the file the camera writes the photo to, for a result that carries no data
     */
    public Uri getCameraFileUri() {
        return cameraFileUri;
    }

    /**
     * @return the image of the file (a content or file URI), or null when it cannot be read
     */
    public static Bitmap openCameraFileAsBitmap(Uri uri) {
        // A static method that uses the app context, not the singleton; try-with-resources closes
        // the stream after decoding.
        try (InputStream in = ApplicationDelegate.getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            CCLogger.error(TAG, "openCameraFileAsBitmap", "Cannot read " + uri, e);
            return null;
        }
    }
}

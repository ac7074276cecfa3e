/*
 * Shows the signed-in user's name, ident and photo from User's JSON, and offers two actions.
 * Change photo opens the uploader's prompt and uploads the result. Log out runs
 * LogOutCleanupManager off the main thread and then closes the screen. The uploader's registration
 * and a local receiver for com.pelnenix.dismissDialog live only between onResume and onPause, so
 * the profile is redrawn after an upload only while the screen is in front. The url extra
 * "profile" picks the profile title; any other value, or none, picks the settings title.
 */
package com.pelnenix.bearing.client.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.util.CameraHandler;

import org.json.JSONObject;

/**
 * The account and profile settings (nx://userEdit/?url=account|profile): the signed-in user's
 * name, ident and photo, a new photo taken or picked and uploaded, and the log-out, which wipes the
 * user's data (LogOutCleanupManager) and closes the screen.
 */
public class AccountSettingsActivity extends AppCompatActivity {

    private static final String TAG = AccountSettingsActivity.class.getSimpleName();
    /**
     * Request code for the photo prompt; onActivityResult uploads only for this code with
     * RESULT_OK.
     */
    private static final int REQUEST_PHOTO = 1;

    /**
     * One uploader per screen, registered in onResume and unregistered in onPause together with
     * the receiver.
     */
    private final ProfilePhotoUploader uploader = new ProfilePhotoUploader();

    /** The upload's end (the uploader dismisses its dialog then): the new photo is shown. */
    private final BroadcastReceiver uploadEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProfile();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("profile".equals(getIntent().getStringExtra("url")) ? R.string.account_profile_title
                : R.string.account_settings_title);
        setContentView(R.layout.account_settings_layout);
        findViewById(R.id.account_change_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The uploader builds the prompt intent, and its result comes back to
                // onActivityResult under REQUEST_PHOTO.
                startActivityForResult(uploader.promptEditProfilePhoto(AccountSettingsActivity.this), REQUEST_PHOTO);
            }
        });
        findViewById(R.id.account_log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });
        showProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        uploader.register(this);
        // Paired with the unregister in onPause, so an upload that ends while the screen is paused
        // does not redraw it.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadEndReceiver, new IntentFilter("com.pelnenix.dismissDialog"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        uploader.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadEndReceiver);
    }

    /**
     * Uploads the photo taken (the camera's file) or picked (the result's data).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            // A picked photo's Uri comes back in data. When data or its Uri is null, as after a
            // camera capture, the Uri of the file CameraHandler prepared for the camera is used
            // instead.
            Uri photo = data != null && data.getData() != null ? data.getData()
                    : CameraHandler.getInstance(this).getCameraFileUri();
            // The uploader returns a progress dialog fragment, shown under this tag while the
            // upload runs. A cancelled result uploads nothing.
            uploader.uploadPhotoForResult(photo, this).show(getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    /**
     * Shows the user's name, ident and photo.
     */
    void showProfile() {
        // Read again on every call, so the screen shows whatever the last sign-in or upload
        // stored.
        JSONObject user = User.getInstance().getUserJson();
        ((TextView) findViewById(R.id.account_name)).setText(
                (user.optString("first_name") + " " + user.optString("last_name")).trim());
        ((TextView) findViewById(R.id.account_ident)).setText(User.getInstance().getIdent());
        // With a null fallback, optString gives null when the key is absent, and then the image
        // view is left as it was.
        String avatarUrl = user.optString("avatar_url", null);
        if (avatarUrl != null) {
            Glide.with(this).load(avatarUrl).into((ImageView) findViewById(R.id.account_photo));
        }
    }

    /**
     * Logs out off the main thread, then closes the screen.
     */
    void logOut() {
        // The cleanup runs on the worker thread. finish is called only in onPostExecute, on the
        // main thread, after the cleanup has returned.
        new CustomAsyncTask<Void, Void, Void>(this) {
            @Override
            protected Void doInBackground(Void... params) {
                new LogOutCleanupManager().clean();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                finish();
            }
        }.execute();
    }
}

/*
 * Walks a user through sign-in, the profile, a photo change and log-out against the shared hub
 * server. The sign-in screen is reached from the sponsors guide: a wrong password must show the
 * error view, and the right one must finish the screen and authenticate. The profile then receives
 * a picked image through a simulated chooser result, and the test reads the uploaded image back
 * from the avatar URL to check its size. Log-out must empty the user's tables, after which a
 * request for account settings shows the access dialog instead of a new screen.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import hub.HubServer;

import static com.pelnenix.host.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    private final AppHost host = new AppHost();

    /**
     * Fills both fields of the sign-in screen and presses sign in; the result arrives
     * asynchronously, so callers wait on a visible change.
     */
    private static void signIn(Activity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.account_email)).setText(email);
        ((TextView) screen.findViewById(R.id.account_password)).setText(password);
        screen.findViewById(R.id.account_sign_in).performClick();
    }

    /**
     * Counts a table's rows in the event database; try-with-resources closes the cursor even if
     * getCount throws.
     */
    private static int rows(String table) {
        try (Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                .cursorForQuery(table, null, null, null, null, null, null, DBContext.DBContextType.EVENT)) {
            return cursor.getCount();
        }
    }

    @Test
    public void signInSeeTheProfileChangeItsPhotoAndLogOut() throws Exception {
        AppFixture.openEvent();
        HubServer.startShared();
        GuideActivity guide = (GuideActivity) host.open("nx://sponsors");
        guide.logIn();
        // Running until idle lets the activity started by logIn come up, so currentActivity
        // returns the sign-in screen.
        host.runUntilIdle();
        Activity signIn = host.currentActivity();

        signIn(signIn, "ada@events.example", "wrong");
        waitFor(() -> signIn.findViewById(R.id.account_sign_in_error).getVisibility() == View.VISIBLE);
        assertFalse(AuthenticationHelper.isAuthenticated());
        signIn(signIn, "ada@events.example", "chair");
        waitFor(signIn::isFinishing);
        assertTrue(AuthenticationHelper.isAuthenticated());

        new IntentBuilder().showProfileSettings(null, null, guide);
        host.runUntilIdle();
        Activity profile = host.currentActivity();
        assertEquals("Profile", profile.getTitle());
        assertEquals("Ada Example", ((TextView) profile.findViewById(R.id.account_name)).getText().toString());
        assertEquals("ada.example", ((TextView) profile.findViewById(R.id.account_ident)).getText().toString());

        // a new photo: picked among the files, resized, uploaded and shown
        profile.findViewById(R.id.account_change_photo).performClick();
        // The chooser request is taken from the profile's shadow so that its result can be
        // delivered back to the profile below.
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        // The application-level record of the started activity is also taken off, keeping its
        // queue empty for later checks.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The source is 800 by 600, while the check below expects 1536 by 2048 afterwards, so
            // both dimensions change and the orientation flips.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView photo = (ImageView) profile.findViewById(R.id.account_photo);
        // Waiting for the drawable holds the test until the picked photo is shown, and only then
        // is the avatar URL read.
        waitFor(() -> photo.getDrawable() != null);
        try (InputStream in = new URL(User.getInstance().getUserJson().getString("avatar_url")).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals("1536x2048", uploaded.getWidth() + "x" + uploaded.getHeight());
        }

        // the log-out wipes the user's data; the account settings then ask to sign in
        assertTrue(rows("attendees") > 0);
        profile.findViewById(R.id.account_log_out).performClick();
        waitFor(profile::isFinishing);
        assertFalse(AuthenticationHelper.isAuthenticated());
        // The sum is zero only if every one of the four tables is empty.
        assertEquals(0, rows("attendees") + rows("schedule_items") + rows("attachments") + rows("user_groups"));
        new IntentBuilder().showAccountSettings(guide);
        host.runUntilIdle();
        // For a signed-out user, account settings show a dialog on the guide instead of a new
        // activity, so the current activity is still the profile.
        assertNotNull(guide.getSupportFragmentManager().findFragmentByTag("access_dialog"));
        assertEquals(profile, host.currentActivity());
    }
}

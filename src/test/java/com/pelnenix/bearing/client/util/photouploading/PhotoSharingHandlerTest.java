package com.pelnenix.bearing.client.util.photouploading;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.LinearLayout;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import hub.HubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSharingHandlerTest {

    /** Taps the detail's share action and picks the photo in the chooser it opens. */
    private static void share(Activity detail, File photo) {
        detail.findViewById(R.id.detail_share_photo).performClick();
        ShadowActivity screen = shadowOf(detail);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result is handed back to the detail as if the user had picked the photo,
        // with its file URI as the result data.
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void aPhotoSharedFromTheSessionDetailShowsAmongTheSessionsPhotos() throws Exception {
        AppFixture.openEvent();
        HubServer.startShared();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "keynote.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity detail = new AppHost().open("nx://detail?tableName=activities&oid=act-keynote");
        final LinearLayout photos = (LinearLayout) detail.findViewById(R.id.detail_photos);

        // only a signed-in user may post
        share(detail, photo);
        String failure = detail.getString(R.string.picture_upload_failure);
        // The failure is reported asynchronously, so the test waits for the toast before checking
        // that no photo was added.
        AppFixture.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, photos.getChildCount());

        AppFixture.signIn("dev@events.example", "tester");
        share(detail, photo);
        AppFixture.waitFor(() -> photos.getChildCount() > 0);
        // Exactly one view: the earlier failed share must not have left a photo behind.
        assertEquals(1, photos.getChildCount());
    }
}

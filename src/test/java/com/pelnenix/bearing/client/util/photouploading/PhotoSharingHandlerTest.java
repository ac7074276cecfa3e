package com.pelnenix.bearing.client.util.photouploading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import hub.HubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSharingHandlerTest {

    /** Posts the photo on the keynote's gallery; @return each stage's end, as "stage status" or "stage error" */
    private static List<String> post(File photo, String text) throws Exception {
        final List<String> ends = new ArrayList<String>();
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL).appendPath("act-keynote")
                .appendAccessToken().toString();
        new PhotoSharingHandler().uploadPhoto(url, new JSONObject().put("caption", text), photo.getPath(), new PhotoSharingCallback() {
            @Override
            public void didStartRequest(PhotoSharingStage stage) {
            }

            @Override
            public void didFinishWithError(HubError error, PhotoSharingStage stage) {
                ends.add(stage + " error");
            }

            @Override
            public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, Object content, PhotoSharingStage stage) {
                ends.add(stage + " " + responseCode);
            }
        });
        AppFixture.waitFor(() -> ends.toString().contains("error") || ends.toString().contains("FINALIZE"));
        return ends;
    }

    @Test
    public void aPhotoIsPostedWithItsTextAndShowsAmongTheSessionsPhotos() throws Exception {
        AppFixture.openEvent();
        HubServer.startShared();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "keynote.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // only a signed-in user may post
        assertEquals("[RESERVE_SPOT error]", post(photo, "Anonymous").toString());

        AppFixture.signIn("dev@events.example", "tester");
        assertEquals("[RESERVE_SPOT 200, UPLOAD_TO_S3 204, FINALIZE_PHOTO_UPLOAD 200]",
                post(photo, "Full house at the keynote").toString());

        Activity detail = new AppHost().open("nx://detail?tableName=activities&oid=act-keynote");
        LinearLayout photos = (LinearLayout) detail.findViewById(R.id.detail_photos);
        AppFixture.waitFor(() -> photos.getChildCount() > 0);
        assertEquals(1, photos.getChildCount());
        assertEquals("Full house at the keynote", photos.getChildAt(0).getContentDescription());
    }
}

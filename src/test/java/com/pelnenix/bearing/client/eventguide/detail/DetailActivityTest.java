/*
 * Opens the detail screen for a session, a sponsor and a person, and checks what it shows and what
 * its controls send to the hub. Every check starts from shownDetail, which takes the current
 * activity and waits until its name is filled, since the row is read in the background. text reads
 * a TextView by id and texts collects every TextView under a view, depth first. tapLink sends a
 * real touch at the middle of a link so that the text view's movement method handles it. Hub data
 * is seeded through SyncEndpoints before a screen opens, and what the app sends is awaited with
 * AppFixture.waitForHubRow.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import hub.SyncEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode gives text views a measured layout, which tapLink needs to turn a link's
 * offset into touch coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailActivityTest {

    /**
     * Every test opens its screens through this host, and shownDetail reads the latest one from
     * it.
     */
    private final AppHost host = new AppHost();

    @Test
    public void sessionDetailShowsTheSession() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        // A public photo share for the panel session, put on the hub for event evt0001 under
        // compass_items; it reaches the screen after the rest, hence the wait further down.
        Map<String, Object> photo = new HashMap<String, Object>();
        photo.put("entity_table_name", "activities");
        photo.put("entity_record_oid", "act-panel");
        photo.put("share_type", "PHOTO");
        photo.put("is_public", 1);
        photo.put("message", "The panel on stage");
        photo.put("asset_url", "https://hub.eventservice.example/files/photos/panel.jpg");
        photo.put("asset_path", "photos/panel.jpg");
        photo.put("asset_thumb_url", "https://hub.eventservice.example/files/photos/panel-thumb.jpg");
        SyncEndpoints.get().put("evt0001", "compass_items", photo);

        // The URL's tableName and oid reach the detail screen as intent extras, as the check at
        // the end of the test reads them.
        host.open("nx://detail?tableName=activities&oid=act-panel");
        final Activity detail = shownDetail();
        // the description's HTML without its tags (its link's text marked off by zero-width spaces)
        assertEquals(Arrays.asList("Panel: Events of Tomorrow", "Wed, Jan 13, 2:00 PM - 3:30 PM", "Hall A",
                "Three organisers compare notes, chaired by \u200BAda Example\u200B."),
                Arrays.asList(text(detail, R.id.detail_name), text(detail, R.id.detail_time),
                        text(detail, R.id.detail_location), text(detail, R.id.detail_description)));
        assertEquals("Presenters", text(detail, R.id.detail_people_header));
        // Each presenter gives two texts: the name, then role, job title and organisation joined
        // by commas.
        assertEquals(Arrays.asList("Ada Example", "Moderator, Programme Chair, Sample Events Ltd", "Ben Sample",
                "Panellist, Cartographer, Venue Maps Co", "Chloe Placeholder", "Panellist, Engineer, Offline First Inc"),
                texts(detail.findViewById(R.id.detail_people)));
        assertEquals(Arrays.asList("Code", "P1", "Track", "Main Stage"), texts(detail.findViewById(R.id.detail_custom_fields)));
        // The panel starts out bookmarked and unrated.
        assertEquals("Bookmarked", text(detail, R.id.detail_bookmark_button));
        assertEquals(0f, ((RatingBar) detail.findViewById(R.id.detail_rating)).getRating(), 0f);
        AppFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) detail.findViewById(R.id.detail_photos)).getChildCount() > 0;
            }
        });
        // The photo's message becomes the content description of the first view in the photo
        // strip.
        assertEquals("The panel on stage", ((ViewGroup) detail.findViewById(R.id.detail_photos)).getChildAt(0).getContentDescription());

        // the description's nx:// link opens the person's detail
        tapLink((TextView) detail.findViewById(R.id.detail_description));
        host.runUntilIdle();
        Activity person = host.currentActivity();
        assertEquals(Arrays.asList(DetailActivity.class, "people", "per-ada"), Arrays.asList(person.getClass(),
                person.getIntent().getStringExtra("tableName"), person.getIntent().getStringExtra("oid")));
    }

    @Test
    public void bookmarkAndRatingOfASessionGoToTheHub() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        host.open("nx://detail?tableName=activities&oid=act-closing");
        Activity detail = shownDetail();
        // act-closing starts without a bookmark.
        assertEquals("Bookmark", text(detail, R.id.detail_bookmark_button));
        detail.findViewById(R.id.detail_bookmark_button).performClick();
        host.runUntilIdle();
        // The bookmark is stored locally at once; the hub's copy is awaited separately.
        assertNotNull(Bookmark.findBookmark("activities", "act-closing"));
        assertEquals("Bookmarked", text(detail, R.id.detail_bookmark_button));
        AppFixture.waitForHubRow("bookmarks", "entity_record_oid", "act-closing");

        RatingBar rating = (RatingBar) detail.findViewById(R.id.detail_rating);
        // The listener is called directly with fromUser true, as a user's change would report it.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);
        final Map<String, Object> sent = AppFixture.waitForHubRow("ratings", "entity_record_oid", "act-closing");
        // assertEquals compares the sent value as an object with the boxed int 4, so the value
        // must be an Integer 4, not a float.
        assertEquals(4, sent.get("rating"));
        AppFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the hub's oid is taken
                return sent.get("oid").equals(Rating.findRatingWithTableNameAndEntityOid("activities", "act-closing").getOid());
            }
        });
        // A second tap removes the bookmark, and the label goes back to "Bookmark".
        detail.findViewById(R.id.detail_bookmark_button).performClick();
        host.runUntilIdle();
        assertEquals("Bookmark", text(detail, R.id.detail_bookmark_button));
    }

    @Test
    public void aSponsorsTapAndAPersonsLinkOpenTheirDetail() {
        AppFixture.openEvent();
        ((ListView) host.open("nx://sponsors").findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        host.runUntilIdle();
        Activity sponsor = shownDetail();
        assertEquals(Arrays.asList("Venue Maps Co", "Stand 1", "Indoor maps for any building."), Arrays.asList(
                text(sponsor, R.id.detail_name), text(sponsor, R.id.detail_location), text(sponsor, R.id.detail_description)));
        // The contacts area shows each entry as a label followed by its value.
        assertEquals(Arrays.asList("Website", "https://maps.example"), texts(sponsor.findViewById(R.id.detail_contacts)));

        host.open("nx://detail?tableName=people&oid=per-ada");
        Activity person = shownDetail();
        assertEquals("Ada Example", text(person, R.id.detail_name));
        assertEquals(Arrays.asList("E-mail", "ada@events.example"), texts(person.findViewById(R.id.detail_contacts)));
    }

    /** @return the detail screen shown last, once it shows its row (read in the background) */
    private Activity shownDetail() {
        Activity detail = host.currentActivity();
        // An empty name means the background read has not finished yet.
        AppFixture.waitFor(() -> text(detail, R.id.detail_name).length() > 0);
        return detail;
    }

    /** Taps the first link of the text view's text, as a finger would. */
    private static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // Takes the middle character of the link so the touch falls inside it rather than on its
        // edge; a span from 10 to 20 gives offset 15.
        int offset = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout positions exclude padding, so the total padding is added to turn them into view
        // coordinates.
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // Aims at the vertical middle of the line: a line from top 40 to bottom 60 gives 50, plus
        // the top padding.
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and then up at the same point and time; a link movement method fires the span on
        // the up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity activity, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** @return the texts of the text views in the view, in order */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A TextView adds its own text and is not searched further; buttons extend TextView, so
        // their labels are collected as well.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

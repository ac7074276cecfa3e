/*
 * Checks that the sponsors screen lists only the sponsors the signed-in user's groups may see. It
 * opens the sponsors route through the app host and reads the text of each list row. It compares
 * that list before the user sync has stored the user's groups and again after.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.sync.UserSync;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SponsorsActivityTest {

    /**
     * Opens the sponsors route anew on every call and reads the standard list view's rows, so each
     * call shows the database as it is at that moment.
     */
    private static List<String> shownSponsors() {
        return AppHost.rowTexts((ListView) new AppHost().open("nx://sponsors").findViewById(android.R.id.list));
    }

    @Test
    public void showsTheSponsorsByLevelThatTheUsersGroupsMaySee() throws Exception {
        AppFixture.openEvent();
        // the lounge's sponsor is for the speakers' group only; the organiser is no sponsor
        assertEquals("[Venue Maps Co | Gold, Offline First Inc | Silver]", shownSponsors().toString());

        // Ada is a speaker: once the user sync has stored her groups, the lounge's sponsor shows
        AppFixture.signIn("ada@events.example", "chair");
        // The user sync is run through AppFixture.offMain, away from the main thread; the block
        // returns null because it has no result to give.
        AppFixture.offMain(() -> {
            new UserSync().sync();
            return null;
        });
        assertEquals("[Venue Maps Co | Gold, Offline First Inc | Silver, Speaker Lounge Partners]",
                shownSponsors().toString());
    }
}

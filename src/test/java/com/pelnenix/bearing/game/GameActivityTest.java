package com.pelnenix.bearing.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import hub.HubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Opens the event and fetches its game settings from the hub, as migrating a downloaded event does. */
    public static void openEventWithGame() throws Exception {
        AppFixture.openEvent();
        HubServer.startShared();
        // AppFixture.offMain runs the migration away from the main thread; its result is not used
        // here.
        AppFixture.offMain(new Callable<Object>() {
            @Override
            public Object call() {
                return new EventMigrationTask(AppFixture.EVENT_OID).migrateEvent();
            }
        });
    }

    @Test
    public void gameShowsItsTwoTabsOrSaysItIsDisabled() throws Exception {
        openEventWithGame();
        AppHost host = new AppHost();
        TabLayout tabs = (TabLayout) host.open("nx://game").findViewById(R.id.game_tabs);
        // Both tabs exist when the game flag is on, leaderboard first and rules second.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Leaderboard", tabs.getTabAt(0).getText());
        assertEquals("Rules", tabs.getTabAt(1).getText());

        // Flag overriding is turned on and the game flag switched off, so the next game screen
        // opens in its disabled state.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("game", false);
        try {
            Activity disabled = host.open("nx://game");
            assertEquals(View.GONE, disabled.findViewById(R.id.game_tabs).getVisibility());
            assertEquals(View.VISIBLE, disabled.findViewById(R.id.game_disabled_content).getVisibility());
        } finally {
            DebugApplicationSettings.overrideFeatureFlag("game", true);
            DebugApplicationSettings.setOverrideFlags(false);
        }
    }

    @Test
    public void leaderboardShowsThePlayersByScoreAndTheUserOrSaysOffline() throws Exception {
        openEventWithGame();
        AppFixture.signIn("dev@events.example", "tester");
        AppHost host = new AppHost();
        // viewing the schedule earns the user 10 points, which the leaderboard's sync uploads
        host.open("nx://schedule");
        final Activity game = host.open("nx://game");
        final RecyclerView list = (RecyclerView) game.findViewById(R.id.leaderboard_view);
        // The list fills only after the leaderboard's sync, so the wait needs it both visible and
        // holding rows.
        AppFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
            }
        });
        List<String> lines = new ArrayList<>();
        // Only laid-out rows are children, so this reads exactly the rows on screen; five are
        // expected.
        for (int i = 0; i < list.getChildCount(); i++) {
            View line = list.getChildAt(i);
            lines.add(text(line, R.id.leaderboard_rank) + " " + text(line, R.id.leaderboard_name) + " " + text(line, R.id.leaderboard_score));
        }
        // Rows run from the highest score down. Equal scores share a rank, so all three 10-point
        // rows show 3, and one of them is labelled You.
        assertEquals(Arrays.asList("1 Maya Okafor 30", "2 Jonas Berg 20", "3 Lena Park 10", "3 Dev Tester 10", "3 You 10"), lines);

        // With no active network, the connectivity broadcast makes the leaderboard switch to its
        // offline message.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.findViewById(R.id.leaderboard_offline_message).getVisibility() == View.VISIBLE;
            }
        });
        // Once the offline message shows, the list is hidden.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void rulesShowTheirTextAndLearnMoreOpensTheRulesPage() throws Exception {
        openEventWithGame();
        final Activity game = new AppHost().open("nx://game");
        // the leaderboard's sync fetches the game's pages
        AppFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sync is done when it is no longer running and its data map is set, so the
                // rules text is ready before the tab is picked.
                return !BaseGameFragment.GameSyncTask.INSTANCE.isSyncRunning() && BaseGameFragment.GameSyncTask.INSTANCE.getSyncDataMap() != null;
            }
        });
        ((TabLayout) game.findViewById(R.id.game_tabs)).getTabAt(1).select();
        // Tab index 1 is the rules tab; its text is read from the whole window.
        assertTrue(text(game.getWindow().getDecorView(), R.id.game_rules_text).startsWith("Earn points"));

        game.findViewById(R.id.learn_more_button).performClick();
        AppFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The learn-more page opens within the game activity's window, so the wait polls
                // for its text view there.
                return game.findViewById(R.id.web_content_text) != null;
            }
        });
        assertEquals("Rules", text(game.getWindow().getDecorView(), R.id.web_content_title));
        assertTrue(text(game.getWindow().getDecorView(), R.id.web_content_text).startsWith("How to play"));
    }

    private static String text(View parent, int id) {
        // Throws if the view is missing or is not a TextView, which fails the calling test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

/*
 * Checks that registering the VIEW_SCHEDULE player action adds points only until its achievement
 * is complete. The event's game settings are fetched first by GameActivityTest.openEventWithGame.
 * After four registrations, the player's score, the progress count and the summed action points
 * must all hold the capped values, read back through GameContentProvider.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.GameActivityTest;
import com.pelnenix.host.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayerActionTest {

    @Test
    public void anActionAddsItsPointsUntilTheAchievementIsComplete() throws Exception {
        GameActivityTest.openEventWithGame();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // the achievement "Plan your days": 10 points, 3 times
        for (int i = 0; i < 4; i++) {
            PlayerAction.register(resolver, AppFixture.EVENT_OID, PlayerAction.TriggerName.VIEW_SCHEDULE);
        }
        assertEquals(30, first(resolver, "player", "score"));
        assertEquals(3, first(resolver, "player_progress", "completed"));
        assertEquals(30, first(resolver, "player_actions", "SUM(points)"));
    }

    private static int first(ContentResolver resolver, String table, String column) {
        Uri uri = GameContentProvider.getUri(table);
        // Rows are filtered by event_oid, and column 0 of the first row is returned; the column
        // may be an expression such as SUM(points).
        try (Cursor cursor = resolver.query(uri, new String[]{column}, "event_oid = ?", new String[]{AppFixture.EVENT_OID}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}

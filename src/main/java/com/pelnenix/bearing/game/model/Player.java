/*
 * Reads and prepares this device's player state through GameContentProvider. loadCurrentPlayer
 * looks up the score for an event and creates a zero-score player row when there is none. It then
 * gives every achievement of that event a progress row and caches the result in a static field.
 * clearCurrentPlayer deletes the player tables for all events and drops that cache. Both methods
 * are synchronized on the class, so a load and a clear never interleave.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * The player of the game on this device: one player row per event, with a progress row for each
 * achievement of the event's game. The loaded player is kept as the current player.
 */
public class Player {

    /**
     * Set by loadCurrentPlayer and reset to null by clearCurrentPlayer; it is shared by every
     * caller in the process.
     */
    private static Player currentPlayer;

    private final int score;

    private Player(int score) {
        this.score = score;
    }

    /**
     * Deletes the player's rows (player, progress and actions) and unloads the current player.
     */
    public static synchronized void clearCurrentPlayer(ContentResolver resolver) {
        // The deletes pass no selection, so the rows of every event are removed, not just those of
        // one event.
        resolver.delete(GameContentProvider.getUri("player_actions"), null, null);
        resolver.delete(GameContentProvider.getUri("player_progress"), null, null);
        resolver.delete(GameContentProvider.getUri("player"), null, null);
        currentPlayer = null;
    }

    /**
     * Loads the player of the event as the current player, first creating the player row (score
     * 0) and a progress row for each achievement that has none.
     */
    public static synchronized Player loadCurrentPlayer(ContentResolver resolver, String eventOid) {
        String[] eventArgs = {eventOid};
        Integer score = null;
        Cursor player = resolver.query(GameContentProvider.getUri("player"), new String[]{"score"}, "event_oid = ?", eventArgs, null);
        try {
            // Only the first matching player row is read; any further rows for the event are not
            // looked at.
            if (player != null && player.moveToFirst()) {
                score = player.getInt(0);
            }
        }
        finally {
            if (player != null) {
                player.close();
            }
        }
        // A null score means no row was found, or the provider returned no cursor. The player then
        // starts at 0, and a row is written with that score.
        if (score == null) {
            ContentValues values = new ContentValues();
            values.put("event_oid", eventOid);
            values.put("score", 0);
            resolver.insert(GameContentProvider.getUri("player"), values);
            score = 0;
        }

        // Runs on every load, not only when the player row is first created, so achievements added
        // by a later settings download also get progress rows.
        addMissingProgress(resolver, eventOid);

        currentPlayer = new Player(score);
        return currentPlayer;
    }

    private static void addMissingProgress(ContentResolver resolver, String eventOid) {
        String[] eventArgs = {eventOid};
        Uri progressUri = GameContentProvider.getUri("player_progress");
        // Holds the oids of achievements that already have a progress row for this event, so they
        // can be skipped below.
        Set<String> started = new HashSet<String>();
        Cursor progress = resolver.query(progressUri, new String[]{"achievement_oid"}, "event_oid = ?", eventArgs, null);
        try {
            while (progress != null && progress.moveToNext()) {
                started.add(progress.getString(0));
            }
        }
        finally {
            if (progress != null) {
                progress.close();
            }
        }

        Cursor achievements = resolver.query(GameContentProvider.getUri("achievements"), new String[]{"oid", "total"}, "event_oid = ?", eventArgs, null);
        try {
            while (achievements != null && achievements.moveToNext()) {
                // For example, take achievements a1 (total 3) and a2 (total 1), where a1 already
                // has a row. Only a2 gets a new row, with completed 0 and total 1 copied from the
                // achievement.
                if (!started.contains(achievements.getString(0))) {
                    ContentValues values = new ContentValues();
                    values.put("event_oid", eventOid);
                    values.put("achievement_oid", achievements.getString(0));
                    values.put("completed", 0);
                    values.put("total", achievements.getInt(1));
                    resolver.insert(progressUri, values);
                }
            }
        }
        finally {
            if (achievements != null) {
                achievements.close();
            }
        }
    }

    /** @return the score when the player was loaded */
    public int getScore() {
        return score;
    }
}

/*
 * Turns a reported trigger into game progress. register first loads the current player, which
 * makes sure the player row and the progress rows exist. It then finds every rule action of the
 * event with the trigger's name and calls completeStep for the achievement each one names.
 * completeStep sends an update through the provider's update URI for the matching progress row.
 * Only when that update reports a changed row does it add the achievement's points to the player
 * and write a player_actions row.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.game.content.GameContentProvider;

/**
 * An action of the player that the game's rule actions reward. Recording one completes a step of
 * each achievement whose rule names its trigger, adds the achievement's points to the player's
 * score and logs it in player_actions for the next upload to the hub.
 */
public class PlayerAction {

    /** The triggers the app reports; the rule actions name them by their names. */
    public enum TriggerName {
        VIEW_SCHEDULE
    }

    /**
     * Records the trigger for the player of the event. An achievement already completed its total
     * times earns nothing more.
     */
    public static void register(ContentResolver resolver, String eventOid, TriggerName trigger) {
        // Runs before the rule query so that the progress update below has a row to match; the
        // returned Player is not used here.
        Player.loadCurrentPlayer(resolver, eventOid);

        // Rules are matched by the enum constant's name, such as VIEW_SCHEDULE, so renaming a
        // constant stops it from matching the stored rule rows.
        Cursor rules = resolver.query(GameContentProvider.getUri("rule_actions"), new String[]{"achievement_oid"},
                "event_oid = ? AND trigger_name = ?", new String[]{eventOid, trigger.name()}, null);
        try {
            while (rules != null && rules.moveToNext()) {
                completeStep(resolver, eventOid, rules.getString(0), trigger);
            }
        }
        finally {
            if (rules != null) {
                rules.close();
            }
        }
    }

    private static void completeStep(ContentResolver resolver, String eventOid, String achievementOid, TriggerName trigger) {
        String[] args = {eventOid, achievementOid};
        // The values are empty, so the change itself is left to the provider's update URI. A count
        // of 0 returns before any points or log row are written.
        if (resolver.update(GameContentProvider.getUpdateUri("player_progress"), new ContentValues(), "event_oid = ? AND achievement_oid = ?", args) == 0) {
            return;
        }

        // Stays 0 when the achievement row is missing, so the step is still logged but adds
        // nothing to the score.
        int points = 0;
        Cursor achievement = resolver.query(GameContentProvider.getUri("achievements"), new String[]{"points"}, "event_oid = ? AND oid = ?", args, null);
        try {
            if (achievement != null && achievement.moveToFirst()) {
                points = achievement.getInt(0);
            }
        }
        finally {
            if (achievement != null) {
                achievement.close();
            }
        }

        ContentValues score = new ContentValues();
        score.put("pointsToAdd", points);
        // The points go under pointsToAdd through the update URI rather than as a value for the
        // score column.
        resolver.update(GameContentProvider.getUpdateUri("player"), score, "event_oid = ?", new String[]{eventOid});

        ContentValues action = new ContentValues();
        action.put("event_oid", eventOid);
        action.put("achievement_oid", achievementOid);
        action.put("trigger_name", trigger.name());
        action.put("points", points);
        // uploaded is left out, so the row gets the column default 0.
        resolver.insert(GameContentProvider.getUri("player_actions"), action);
    }
}

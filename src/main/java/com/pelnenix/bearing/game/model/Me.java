/*
 * Extends a leaderboard line with the opted_out flag, read from the same JSON object as the name,
 * score and rank.
 */
package com.pelnenix.bearing.game.model;

import org.json.JSONObject;

/**
 * The user's own line of the hub's leaderboard (its "me" object).
 */
public class Me extends LeaderboardPlayer {

    private final boolean optedOut;

    private Me(JSONObject json) {
        super(json);
        // A missing opted_out reads as false.
        optedOut = json.optBoolean("opted_out");
    }

    public static Me loadForLeaderboard(JSONObject me) {
        return new Me(me);
    }

    /** @return whether the user has left the game */
    public boolean isOptedOut() {
        return optedOut;
    }
}

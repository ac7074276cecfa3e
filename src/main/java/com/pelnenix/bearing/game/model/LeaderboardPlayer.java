/*
 * Holds one leaderboard entry read from a JSON object. loadForLeaderboard turns the players array
 * into a list of these, and Me reuses the constructor for the user's own entry.
 */
package com.pelnenix.bearing.game.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of the hub's leaderboard: a player's name, score and rank.
 */
public class LeaderboardPlayer {

    private final String name;
    private final int score;
    private final int rank;

    /**
     * The opt getters never throw: a missing name becomes an empty string, and a missing score or
     * rank becomes 0.
     */
    LeaderboardPlayer(JSONObject json) {
        name = json.optString("name");
        score = json.optInt("score");
        rank = json.optInt("rank");
    }

    /**
     * @return the players of the leaderboard's "players" array, in its order
     */
    public static List<LeaderboardPlayer> loadForLeaderboard(JSONArray players) throws JSONException {
        List<LeaderboardPlayer> list = new ArrayList<LeaderboardPlayer>();
        for (int i = 0; i < players.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which aborts
            // the whole list.
            list.add(new LeaderboardPlayer(players.getJSONObject(i)));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }
}

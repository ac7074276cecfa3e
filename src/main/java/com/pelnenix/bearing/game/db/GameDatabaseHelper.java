/*
 * Defines the SQLite file game.sqlite3 at version 1 and creates its seven tables in one pass when
 * the database is first opened. Rows refer to each other by text oids plus event_oid rather than
 * by _id, so every table can hold the rows of several events side by side.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The game database behind GameContentProvider: the game settings of each event (game_info,
 * categories, achievements, rule_actions) and the player's state (player, player_progress,
 * player_actions).
 */
public class GameDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "game.sqlite3";
    private static final int DATABASE_VERSION = 1;

    /**
     * No table declares a foreign key or a unique constraint. Links such as
     * achievements.category_oid or player_progress.achievement_oid hold only because the writing
     * code keeps them. Column defaults apply whenever a value is left out: for example, a progress
     * row inserted without a total counts one step.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE game_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, name TEXT, rules_page TEXT, leaderboard_url TEXT, pages_url TEXT, player_actions_url TEXT)",
            "CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, oid TEXT, name TEXT)",
            "CREATE TABLE achievements (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, oid TEXT, category_oid TEXT, name TEXT, points INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE rule_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, oid TEXT, achievement_oid TEXT, trigger_name TEXT)",
            "CREATE TABLE player (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, score INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE player_progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, achievement_oid TEXT, completed INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE player_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, achievement_oid TEXT, trigger_name TEXT, points INTEGER NOT NULL DEFAULT 0, uploaded INTEGER NOT NULL DEFAULT 0)"
    };

    public GameDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The statements run in array order. SQLiteOpenHelper calls onCreate only when the
        // database file does not exist yet.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only version 1.
    }
}

/*
 * GameContentProvider is a content provider over the game's SQLite tables. It maps URIs under one
 * authority to table names through a UriMatcher. Base and item URIs reach the same table, and the
 * selection alone chooses the rows. Two extra "update" URIs get a custom MIME type, which makes
 * update() run increment SQL instead of a plain ContentValues update. This covers progress
 * counters capped at their total and player score additions. Every call opens the shared helper's
 * writable database, goes either directly or through SQLiteInstrumentation depending on an
 * instanceof test, and notifies observers of the incoming URI only when rows changed.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {

    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Static and shared by every instance, and replaced whenever a provider instance is created.
     */
    private static GameDatabaseHelper database;

    /**
     * getUri and getUpdateUri build URIs on this authority, and uriMatcher only matches URIs under
     * it.
     */
    private static final String AUTHORITY = "com.pelnenix.app0V0rELgfuM.game.provider";

    /**
     * In the codes, 1xx is a table path, 2xx an item path for the same table (100 and 200 for
     * achievements, for example), and 3xx an update path.
     */
    private static final int ACHIEVEMENTS = 100;
    private static final int ACHIEVEMENTS_ID = 200;
    private static final int CATEGORIES = 101;
    private static final int CATEGORIES_ID = 201;
    private static final int GAME_INFO = 102;
    private static final int GAME_INFO_ID = 202;
    private static final int RULE_ACTIONS = 103;
    private static final int RULE_ACTIONS_ID = 203;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER_PROGRESS_ID = 204;
    private static final int PLAYER = 105;
    private static final int PLAYER_ID = 205;
    private static final int PLAYER_ACTION_LOGS = 106;
    private static final int PLAYER_ACTION_LOGS_ID = 206;
    private static final int PLAYER_PROGRESS_UPDATE = 304;
    /**
     * Returned by getType for the progress update URI. update() compares against this string to
     * choose the capped increment.
     */
    private static final String playerProgressUpdateType = "playerProgressUpdateType";
    private static final int PLAYER_UPDATE = 305;
    private static final String playerUpdateType = "playerUpdateType";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static String getBasePath(String tablePath) {
        // For example, "player" becomes "game/player/".
        return "game/" + tablePath + "/";
    }

    private static String getItemBasePath(String tablePath) {
        // The "#" segment makes UriMatcher accept a numeric id, as in "game/player/#".
        return getBasePath(tablePath) + "#";
    }

    private static String getUpdateBasePath(String tablePath) {
        // For example, "player" becomes "game/update/player/". This path matches PLAYER_UPDATE,
        // not the item pattern.
        return "game/update/" + tablePath + "/";
    }

    static {
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENTS_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORIES_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTIONS_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTION_LOGS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTION_LOGS_ID);
    }

    public static Uri getUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(tableName));
    }

    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(tableName));
    }

    @Override public boolean onCreate() {
        // Only builds the helper here. The database is opened lazily by getWritableDatabase in
        // each call.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // getTableName throws IllegalArgumentException for any unmatched URI, so no query runs
        // against an unknown table.
        String tableName = getTableName(uri);
        Cursor cursor;

        SQLiteDatabase db = database.getWritableDatabase();

        if (!(db instanceof SQLiteDatabase))
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        else
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, projection, selection, selectionArgs, null, null, sortOrder);

        if (cursor != null) {
            ContentResolver resolver = getContentResolver();
            if (resolver != null) {
                // Registers the cursor on the queried URI, so a later notifyChange for that URI
                // reaches observers of this cursor.
                cursor.setNotificationUri(resolver, uri);
            }
        }

        return cursor;
    }

    @Override public String getType(Uri uri) {
        int uriType = uriMatcher.match(uri);
        String type = null;
        // Only the two update URIs have a type. Every other URI, including the table paths,
        // returns null.
        switch (uriType) {
            case PLAYER_PROGRESS_UPDATE:
                type = playerProgressUpdateType;
                break;
            case PLAYER_UPDATE:
                type = playerUpdateType;
                break;
        }
        return type;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        long id;

        SQLiteDatabase db = database.getWritableDatabase();
        if (!(db instanceof SQLiteDatabase))
            id = db.insert(tableName, null, values);
        else
            id = SQLiteInstrumentation.insert((SQLiteDatabase) db, tableName, null, values);

        // When the insert fails and returns -1, Uri.EMPTY comes back instead of null and no
        // notification is sent.
        Uri newUri = Uri.EMPTY;

        if (id >= 0) {
            // The returned URI is built from the table's base path, for example .../game/player/7,
            // while the notification goes to the caller's URI.
            newUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }

        return newUri;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        int rowsDeleted = 0;

        // SQLite errors are logged and swallowed, so the caller sees 0 rows deleted and observers
        // are not notified.
        try {
            if (!(db instanceof SQLiteDatabase)) {
                rowsDeleted = db.delete(tableName, selection, selectionArgs);
            }
            else {
                rowsDeleted = SQLiteInstrumentation.delete((SQLiteDatabase) db, tableName, selection, selectionArgs);
            }
        }
        catch (SQLiteException e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        // The type chooses one of three modes: the progress increment, the score addition, or a
        // plain update.
        String type = getType(uri);
        int rowsUpdated;
        String execSQL;

        // Any "completed" value passed in is ignored. Each call raises completed by one only while
        // it is below total. With completed=2 and total=3, one call gives 3 and a second call
        // changes nothing.
        if (playerProgressUpdateType.equals(type)) {
            // be sure to over-write the incoming value for 'completed'
            String newCompleted = "completed = completed + 1";
            // The caller's selection is wrapped in parentheses, so an OR inside it still stays
            // under the completed < total cap.
            execSQL = "UPDATE " + tableName + " SET " + newCompleted + " WHERE (" + selection + ") AND completed < total";
            if (!(db instanceof SQLiteDatabase))
                db.execSQL(execSQL, toBindArgs(selectionArgs));
            else
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, execSQL, toBindArgs(selectionArgs));

            // execSQL returns no row count, so changes() is queried right afterwards on the same
            // database.
            rowsUpdated = getUpdated(db);
        }
        else if (playerUpdateType.equals(type)) {
            if (values != null) {
                // Adds pointsToAdd to the stored score. A score of 40 with pointsToAdd=5 becomes
                // 45.
                String newScore = "score = score + " + values.getAsInteger("pointsToAdd");
                execSQL = "UPDATE " + tableName + " SET " + newScore + " WHERE " + selection;
                if (!(db instanceof SQLiteDatabase))
                    db.execSQL(execSQL, toBindArgs(selectionArgs));
                else
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) db, execSQL, toBindArgs(selectionArgs));

                rowsUpdated = getUpdated(db);
            }
            else
                rowsUpdated = 0;
        }
        else {
            // Any other URI gets an ordinary ContentValues update on its table.
            if (!(db instanceof SQLiteDatabase))
                rowsUpdated = db.update(tableName, values, selection, selectionArgs);
            else
                rowsUpdated = SQLiteInstrumentation.update((SQLiteDatabase) db, tableName, values, selection, selectionArgs);
        }

        if (rowsUpdated > 0) {
            notifyChange(uri);
        }

        return rowsUpdated;
    }

    private static Object[] toBindArgs(String[] selectionArgs) {
        // SQLiteDatabase.execSQL(String, Object[]) rejects a null argument array, so a missing
        // selectionArgs becomes an empty array.
        return selectionArgs == null ? new Object[0] : selectionArgs;
    }

    /**
     * SQLite's changes() reports the rows changed by the most recent statement on the connection.
     * It is only accurate if called immediately after the execSQL it is counting.
     */
    private int getUpdated(SQLiteDatabase db) {
        int rowsUpdated = 0;
        Cursor cursor = null;

        try {
            // finding the rows affected by the last statement using the changes() method
            String query = "select changes()";
            if (!(db instanceof SQLiteDatabase))
                cursor = db.rawQuery(query, null);
            else
                cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) db, query, null);

            if (cursor != null && cursor.moveToFirst()) {
                // changes() yields a single row with a single integer column, which is read as a
                // long and narrowed.
                rowsUpdated = (int) cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rowsUpdated;
    }

    @Override public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getTableName(uri);
        long numInserted = 0;
        SQLiteDatabase db = database.getWritableDatabase();
        // All rows go in one transaction, which is also faster than one transaction per row.
        db.beginTransaction();

        long id;

        try {
            for (ContentValues cv : values) {
                if (!(db instanceof SQLiteDatabase))
                    id = db.insertOrThrow(tableName, null, cv);
                else
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) db, tableName, null, cv);

                if (id <= -1) break;
                numInserted++;
            }

            // This commits the rows inserted before the loop ended and sends one notification for
            // the whole batch.
            if (numInserted >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
        }
        finally {
            // endTransaction commits only when setTransactionSuccessful was called first, and
            // otherwise rolls back.
            db.endTransaction();
        }

        return (int) numInserted;
    }

    private String getTableName(Uri uri) {
        String tableName;

        // Item and update URIs map to the same table as their base path. An id in an item URI is
        // not applied to any query.
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS:
            case ACHIEVEMENTS_ID:
                tableName = "achievements";
                break;
            case CATEGORIES:
            case CATEGORIES_ID:
                tableName = "categories";
                break;
            case GAME_INFO:
            case GAME_INFO_ID:
                tableName = "game_info";
                break;
            case RULE_ACTIONS:
            case RULE_ACTIONS_ID:
                tableName = "rule_actions";
                break;
            case PLAYER_PROGRESS:
            case PLAYER_PROGRESS_ID:
            case PLAYER_PROGRESS_UPDATE:
                tableName = "player_progress";
                break;
            case PLAYER:
            case PLAYER_ID:
            case PLAYER_UPDATE:
                tableName = "player";
                break;
            case PLAYER_ACTION_LOGS:
            case PLAYER_ACTION_LOGS_ID:
                tableName = "player_actions";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return tableName;
    }

    private ContentResolver getContentResolver() {
        // getContext() can be null before the provider is attached, so callers must handle a null
        // resolver.
        return getContext() == null ? null : getContext().getContentResolver();
    }

    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContentResolver();

        if (resolver != null) {
            try {
                // Passing a null observer notifies every observer registered for this URI,
                // including the cursors from query().
                resolver.notifyChange(uri, null);
            }
            // A failed notification is ignored; the database write itself has already happened.
            catch (ConcurrentModificationException ignored) {
            }
        }
    }
}

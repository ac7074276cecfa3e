/*
 * Gives every game tab one process-wide sync task: a tab starts it, then reads the settings,
 * leaderboard and page map the task holds. A sync loads the selected event's game_info row on the
 * calling thread. When online, it then uses the AsyncTask pool to post unsent player actions and
 * to fetch the leaderboard and pages as JSON, with the access token added to each URL.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab of the game screen. All tabs share one sync task, which holds the game's settings, the
 * leaderboard and the pages downloaded by the last sync.
 */
public abstract class BaseGameFragment extends Fragment {

    /**
     * Every tab instance holds the same object, so results survive a tab being recreated and are
     * seen by all tabs.
     */
    protected final GameSyncTask currentSyncTask = GameSyncTask.INSTANCE;

    /** @return the title of the tab */
    abstract String getTitle();

    /**
     * The game's sync: reads the selected event's game settings from the game provider, then
     * (online) uploads the player actions not sent yet, downloads the leaderboard and the game's
     * pages (page id to HTML) from the URLs the settings give.
     */
    static class GameSyncTask {

        private static final String TAG = GameSyncTask.class.getSimpleName();
        static final GameSyncTask INSTANCE = new GameSyncTask();

        private final ValueStore valueStore = new ValueStore();
        /**
         * These fields are volatile because the pool thread writes them and the tabs read them
         * without taking the task's lock.
         */
        private volatile boolean syncRunning;
        private volatile boolean offline;
        private volatile JSONObject leaderboardData;
        private volatile Map<String, String> syncDataMap;

        /**
         * Unless a sync runs, loads the settings and, when online, starts a sync in the background;
         * the task counts as running from before this returns until the sync is done.
         */
        synchronized void startLeaderboardSync() {
            // The method is synchronized and sets the flag before queuing the runnable, so a
            // second call can't start a parallel sync. Only the runnable's finally clears the
            // flag.
            if (syncRunning) {
                return;
            }
            // Captured once, so the upload uses the event selected when the sync began, even if
            // the selection changes while it runs.
            final String eventOid = Event.getSelectedEventOid();
            // Settings are reloaded even when offline, while the last leaderboard and pages are
            // kept.
            loadSettings(eventOid);
            offline = !NetworkAvailabilityCheck.isOnline();
            if (offline) {
                return;
            }
            syncRunning = true;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override public void run() {
                    try {
                        uploadPlayerActions(eventOid);
                        // Overwritten with null when the fetch fails, whereas the page map below
                        // keeps its previous value on failure.
                        leaderboardData = get(valueStore.getAsString("game_info.leaderboard_url"));
                        JSONObject pages = get(valueStore.getAsString("game_info.pages_url"));
                        if (pages != null) {
                            Map<String, String> map = new HashMap<String, String>();
                            // Each top-level key is a page id, and optString stores a value that
                            // is not a string in its string form.
                            for (Iterator<String> ids = pages.keys(); ids.hasNext(); ) {
                                String id = ids.next();
                                map.put(id, pages.optString(id));
                            }
                            syncDataMap = map;
                        }
                    }
                    finally {
                        // Placed in finally so that a thrown error still frees the task for the
                        // next start.
                        syncRunning = false;
                    }
                }
            });
        }

        boolean isSyncRunning() {
            return syncRunning;
        }

        boolean isOffline() {
            return offline;
        }

        /** @return the leaderboard of the last sync ("players" and "me"), or null */
        JSONObject getLeaderboardData() {
            return leaderboardData;
        }

        /** @return the game_info settings, keyed "game_info.&lt;column&gt;" */
        ValueStore getValueStore() {
            return valueStore;
        }

        /** @return the game's pages by id, or null before the first sync */
        Map<String, String> getSyncDataMap() {
            return syncDataMap;
        }

        private void loadSettings(String eventOid) {
            ContentValues values = null;
            // Only the first matching row is read; when there is no row, the store is given null.
            Cursor info = getResolver().query(GameContentProvider.getUri("game_info"), null, "event_oid = ?", new String[]{eventOid}, null);
            try {
                if (info != null && info.moveToFirst()) {
                    values = new ContentValues();
                    for (int i = 0; i < info.getColumnCount(); i++) {
                        // Every column is read as a string under the "game_info." prefix, so the
                        // column leaderboard_url becomes game_info.leaderboard_url.
                        values.put("game_info." + info.getColumnName(i), info.getString(i));
                    }
                }
            }
            finally {
                if (info != null) {
                    info.close();
                }
            }
            valueStore.setValues(values);
        }

        /** Sends the player actions not uploaded yet and marks them uploaded when the hub took them. */
        private void uploadPlayerActions(String eventOid) {
            String url = valueStore.getAsString("game_info.player_actions_url");
            if (TextUtils.isEmpty(url)) {
                return;
            }
            JSONArray actions = new JSONArray();
            long lastId = 0;
            Cursor cursor = getResolver().query(GameContentProvider.getUri("player_actions"), new String[]{"_id", "achievement_oid", "trigger_name", "points"},
                    "event_oid = ? AND uploaded = 0", new String[]{eventOid}, "_id");
            try {
                while (cursor != null && cursor.moveToNext()) {
                    // Rows come sorted by _id, so lastId ends as the highest id sent.
                    lastId = cursor.getLong(0);
                    actions.put(new JSONObject().put("achievement_oid", cursor.getString(1)).put("trigger_name", cursor.getString(2)).put("points", cursor.getInt(3)));
                }
            }
            catch (JSONException e) {
                CCLogger.error(TAG, "uploadPlayerActions", "Unable to build the player actions", e);
                // When building the payload fails, nothing is sent and every row stays unsent for
                // the next sync.
                return;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (actions.length() == 0) {
                return;
            }

            try {
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(withAccessToken(url), new JSONObject().put("actions", actions));
                if (result != null && result.getError() == null) {
                    ContentValues uploaded = new ContentValues();
                    uploaded.put("uploaded", 1);
                    // The _id bound marks only the rows that were sent: if ids 4, 7 and 9 were
                    // posted, a row 10 written during the post stays unsent.
                    getResolver().update(GameContentProvider.getUri("player_actions"), uploaded, "event_oid = ? AND uploaded = 0 AND _id <= ?",
                            new String[]{eventOid, String.valueOf(lastId)});
                }
                else {
                    CCLogger.warn(TAG, "uploadPlayerActions", "Player actions not uploaded, status " + (result == null ? "none" : result.getStatusCode()));
                }
            }
            catch (JSONException e) {
                CCLogger.error(TAG, "uploadPlayerActions", "Unable to build the player actions", e);
            }
        }

        /** @return the JSON object at the URL, or null */
        private JSONObject get(String url) {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(withAccessToken(url));
            Object body = result == null || result.getResult() == null ? null : result.getResult().getObject();
            // A null result gives a null body, so the instanceof test short-circuits before
            // getError is reached; an error or a body that is not an object both give null.
            if (!(body instanceof JSONObject) || result.getError() != null) {
                CCLogger.warn(TAG, "get", "No JSON object from " + url + ", status " + (result == null ? "none" : result.getStatusCode()));
                return null;
            }
            return (JSONObject) body;
        }

        private static String withAccessToken(String url) {
            String token = AuthenticationHelper.getLocalAccessToken();
            // The token is added as an encoded access_token query parameter; without a local token
            // the URL is used unchanged.
            return TextUtils.isEmpty(token) ? url : Uri.parse(url).buildUpon().appendQueryParameter("access_token", token).build().toString();
        }

        private static ContentResolver getResolver() {
            // Uses the application context, so the resolver works from the pool thread without a
            // fragment.
            return ApplicationDelegate.getContext().getContentResolver();
        }
    }
}

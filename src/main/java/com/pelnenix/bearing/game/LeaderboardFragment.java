/*
 * LeaderboardFragment is a tab that shows the top-players list along with the current player's own
 * entry. Each time it starts, loadLeaderboard chooses among three paths: it shows an offline
 * message, redraws from the cached JSON, or starts a background sync and waits for its data. The
 * cached JSON survives recreation through the instance-state bundle. A local broadcast receiver is
 * active between onStart and onStop, and on a user-update or network-change broadcast it drops the
 * cache and loads again. Only one of four views is meant to be visible at a time: the progress
 * bar, the list, the offline message or the game-disabled view.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends BaseGameFragment {

    private static final String TAG = LeaderboardFragment.class.getSimpleName();
    /**
     * Resolved once, when the class is first loaded, from the application context's resources
     * rather than from any activity.
     */
    public static String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_title);

    /**
     * Cached leaderboard response holding a "players" array and a "me" object. A null value means
     * the next load must fetch from the sync task.
     */
    JSONObject leaderboardJSON;

    private RecyclerView recyclerView;

    private View messageView;
    private ProgressBar progressBar;
    /** The view to display when the user is opted out of the game. **/
    private View gameDisabledView;

    private BroadcastReceiver receiver;

    /**
     * Fade-in animation for the list. It is created on the first successful populate and reused
     * after that.
     */
    private Animation in;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If we have previously saved data, attempt to retrieve it.  Otherwise, don't bother, we
        // will retrieve it via the API.
        if (savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState.
            String leaderboardJSONString = savedInstanceState.getString("leaderboardJSON");

            if (!TextUtils.isEmpty(leaderboardJSONString)) {
                try {
                    leaderboardJSON = new JSONObject(leaderboardJSONString);
                }
                catch (JSONException e) {
                    // leaderboardJSON stays null, so the first loadLeaderboard goes to the network
                    // path instead of the cached one.
                    CCLogger.warn(TAG, "onCreate", "Unable to parse json from bundle, will attempt to retrieve json from the server.");
                }
            }
        }

        // The receiver is built once per fragment instance but registered in every onStart and
        // unregistered in every onStop. Broadcasts therefore arrive only while the fragment is
        // started.
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                refreshLeaderboard();
            }
        };
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.pelnenix.app0V0rELgfuM.R.layout.game_leaderboard_layout, container, false);
    }

    /**
     * Views are looked up only here. Before this call the fields are null, which is why every
     * visibility helper checks each one.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = (ProgressBar) view.findViewById(com.pelnenix.app0V0rELgfuM.R.id.leaderboard_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(com.pelnenix.app0V0rELgfuM.R.id.leaderboard_view);
        messageView = view.findViewById(com.pelnenix.app0V0rELgfuM.R.id.leaderboard_offline_message);
        gameDisabledView = view.findViewById(com.pelnenix.app0V0rELgfuM.R.id.game_disabled_content);
    }

    @Override public void onStart() {
        super.onStart();
        // Runs on every start. When the cache is filled and the device is online, this only
        // redraws and no sync starts.
        loadLeaderboard();
        registerReceiver(receiver);
    }

    @Override public void onStop() {
        super.onStop();
        if (receiver != null) {
            // Unregisters from the same application-context LocalBroadcastManager used in
            // registerReceiver. Registration and removal must use the same instance.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (leaderboardJSON != null) {
            // Stores the JSON as a string so that onCreate can parse it back after recreation.
            outState.putString("leaderboardJSON", leaderboardJSON.toString());
        }
    }

    @Override String getTitle() {
        return TITLE;
    }

    /** Show the offline message view.  Hide everything else. */
    private void showOfflineMessage() {
        // Does nothing once the view is gone, for example when a late sync result or broadcast
        // arrives after the fragment's view has been destroyed.
        if (getView() != null) {
            if (messageView != null) {
                messageView.setVisibility(View.VISIBLE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (gameDisabledView != null) {
                gameDisabledView.setVisibility(View.GONE);
            }
        }
    }

    /** Show the game disabled view.  Hide everything else. */
    private void showGameDisabledView() {
        // Unlike showOfflineMessage, this has no getView() guard. Its only caller,
        // populateTop10List, has already checked the view.
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.VISIBLE);
        }
    }

    /** This method is called from the onReceive method of our Broadcast Receiver.  It will be
     * invoked when a user update or network change is broadcast. */
    public void refreshLeaderboard() {
        // Clearing the cache forces loadLeaderboard past its cached branch, so a new sync is
        // started even when data exists.
        leaderboardJSON = null;
        loadLeaderboard();
    }

    private void loadLeaderboard() {
        // Offline is checked before the cache, so cached data is not shown while the device
        // reports no network.
        if (!NetworkAvailabilityCheck.isOnline()) {
            setLoading(false);
            showOfflineMessage();
        }
        else if (leaderboardJSON != null) {
            setLoading(false);
            populateTop10List();
        }
        else {
            //noinspection ResourceType
            new AsyncTask<Void, Void, JSONObject>() {
                // Runs on a pool thread. It returns null when the sync reports offline before
                // starting. Otherwise it returns whatever the sync task holds once it stops
                // running.
                @Override protected JSONObject doInBackground(Void... params) {
                    JSONObject responseJson = null;

                    // onPreExecute() is run on the UI thread, so the sync won't actually start
                    // until it completes; poll until the sync has started, then until it is done.
                    currentSyncTask.startLeaderboardSync();
                    // The loop polls continuously, with no sleep, until the sync is running. Going
                    // offline first ends the task with a null result.
                    while (!currentSyncTask.isSyncRunning()) {
                        if (currentSyncTask.isOffline()) {
                            return responseJson;
                        }
                    }

                    // Waits for the sync to finish. Going offline mid-sync breaks out, but the
                    // current leaderboard data is still read below.
                    while (currentSyncTask.isSyncRunning()) {
                        if (currentSyncTask.isOffline()) {
                            break;
                        }
                    }

                    responseJson = currentSyncTask.getLeaderboardData();

                    return responseJson;
                }

                @Override protected void onPreExecute() {
                    super.onPreExecute();
                    // Shows the progress bar and hides the list before the background work begins.
                    setLoading(true);
                }

                @Override protected void onPostExecute(JSONObject responseJson) {
                    super.onPostExecute(responseJson);

                    // A null result leaves the cache empty. populateTop10List then takes its
                    // warning branch and shows the offline message.
                    leaderboardJSON = responseJson;

                    setLoading(false);
                    populateTop10List();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * setLoading(true) shows the bar and hides the other three views. setLoading(false) hides the
     * bar, the message and the disabled view but leaves the list as it was, so the caller's next
     * step decides what appears. On the cached path, for example, populateTop10List then makes the
     * list visible.
     */
    final void setLoading(boolean loading) {
        if (getView() != null) {
            if (progressBar != null) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
            if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }
            if (gameDisabledView != null) {
                gameDisabledView.setVisibility(View.GONE);
            }
            if (recyclerView != null && loading) {
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /** Adds the fetched player data into the top 10 list */
    @SuppressWarnings("ConstantConditions") final void populateTop10List() {
        // All three checks are needed: the view may be gone after an async return, the JSON may be
        // null after a failed sync, and the list may be unbound before onViewCreated.
        View view = getView();

        if (view != null && leaderboardJSON != null && recyclerView != null) {
            try {
                // A missing "players" or "me" key throws JSONException, which leads to the offline
                // message below.
                List<LeaderboardPlayer> players = LeaderboardPlayer.loadForLeaderboard(leaderboardJSON.getJSONArray("players"));
                Me player = Me.loadForLeaderboard(leaderboardJSON.getJSONObject("me"));

                // An opted-out player sees the disabled view instead of the list, even though the
                // players were parsed.
                if (player.isOptedOut()) {
                    showGameDisabledView();
                }
                else if (recyclerView != null) {
                    LeaderboardAdapter adapter = new LeaderboardAdapter(players, player);
                    // A new layout manager and adapter are set on every populate, so a refresh
                    // replaces the list contents entirely.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Alpha goes from 0 to 1 over 500 ms. The same Animation object replays on
                    // each later populate.
                    if (in == null) {
                        in = new AlphaAnimation(0, 1);
                        in.setDuration(500);
                    }

                    recyclerView.startAnimation(in);
                }
            }
            catch (JSONException e) {
                CCLogger.error(TAG, "populateTop10List", "Unable to populate top 10 list due to error parsing json - " + leaderboardJSON, e);
                showOfflineMessage();
            }
        }
        else {
            // Reached when the view is gone, the sync produced no data, or onViewCreated has not
            // run. Each case falls back to the offline message.
            CCLogger.warn(TAG, "populateTop10List", "Skipping populate top 10 list - view = " + view + ", leaderboardJSON = " + leaderboardJSON + ", recyclerView = " + recyclerView);
            showOfflineMessage();
        }
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        // Both actions lead to the same refreshLeaderboard call in the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.networkChanged");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }
}

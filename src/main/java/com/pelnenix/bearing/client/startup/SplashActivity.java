/*
 * The launcher screen. It listens on local broadcasts for the start task's messages, then either
 * starts StartupService or goes straight on when there is nothing to do. Progress and message
 * broadcasts update the bar and the text, and the finished broadcast opens the event directory.
 * Opening the directory always ends this activity.
 */
package com.pelnenix.bearing.client.startup;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

/**
 * The launcher screen: runs the start's work in StartupService when it is needed, shows its
 * progress, then opens the event directory.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    private ProgressBar progressBar;
    private TextView messageView;

    /**
     * Anything other than the finished action is treated as a progress update, which covers the
     * started and progress actions alike.
     */
    private final BroadcastReceiver startupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(intent.getAction())) {
                openEventDirectory();
                return;
            }
            // A broadcast without "progress" keeps the bar where it was.
            progressBar.setProgress(intent.getIntExtra("progress", progressBar.getProgress()));
            String message = intent.getStringExtra("message");
            if (message != null) {
                messageView.setText(message);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        messageView = (TextView) findViewById(R.id.splash_message);

        // The receiver is registered before the service is started, so no early broadcast is
        // missed.
        IntentFilter filter = new IntentFilter("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(startupReceiver, filter);

        if (StartupService.startupTaskNeeded()) {
            startService(new Intent(this, StartupService.class));
        } else {
            openEventDirectory();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startupReceiver);
        super.onDestroy();
    }

    private void openEventDirectory() {
        // A missing directory screen is logged instead of crashing the app.
        try {
            startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
        } catch (ActivityNotFoundException e) {
            CCLogger.error(TAG, "openEventDirectory", "No screen shows the event directory", e);
        }
        // Runs even when the directory could not be opened, so the splash screen never stays open.
        finish();
    }
}

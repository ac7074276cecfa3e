/*
 * buildEventDownloadingIntent packs the event's oid, name, URLs, directory event and metric
 * context into extras. On first creation the screen queues an EventDownloadRequest with
 * EventDownloadManager. It listens to local download broadcasts through a DownloadReceiver for the
 * EventDownloadTask download type, registered from onCreate to onDestroy, so a result is heard
 * even while the screen is paused. A completion for this oid opens EventOpeningActivity and closes
 * the screen. An error closes it with a toast only if EventCache marks this oid failed. Cancel
 * stops the download, reports it and closes.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadManager;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadTask;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONObject;

/**
 * Downloads an event: hands the request to the download queue, shows its progress and opens the
 * event once it is downloaded. Cancel stops the download.
 */
public class EventDownloadingActivity extends AppCompatActivity implements DownloadReceiver.DownloadReceiverDelegate {
    private static final String TAG = EventDownloadingActivity.class.getSimpleName();
    private static final String EXTRA_OID = "oid";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_DIRECTORY_INFO_URL = "directoryInfoUrl";
    private static final String EXTRA_DATABASE_URL = "databaseUrl";
    private static final String EXTRA_EVENT = "event";
    private static final String EXTRA_METRIC_CONTEXT = "metricContext";

    /**
     * Registered in onCreate and unregistered in onDestroy; it delivers broadcasts to the
     * DownloadReceiverDelegate methods below.
     */
    private DownloadReceiver receiver;
    /**
     * The event being downloaded, read from the intent; completion and error broadcasts are
     * matched against it.
     */
    private String oid;

    /**
     * @param directoryInfoUrl the event's directory entry, which names its archives
     * @param databaseUrl the event's database archive, or null for the one its entry names
     * @param metricContext the directory list the download started from
     */
    public static Intent buildEventDownloadingIntent(Context context, String oid, String name, String directoryInfoUrl,
            String databaseUrl, LightWeightEvent event, TrackedParameterContext metricContext) {
        // The event goes in as a Parcelable and the metric context as a Serializable. The cancel
        // handler reads them back with the matching getters.
        return new Intent(context, EventDownloadingActivity.class).putExtra(EXTRA_OID, oid).putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_DIRECTORY_INFO_URL, directoryInfoUrl).putExtra(EXTRA_DATABASE_URL, databaseUrl)
                .putExtra(EXTRA_EVENT, event).putExtra(EXTRA_METRIC_CONTEXT, metricContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_downloading);
        oid = getIntent().getStringExtra(EXTRA_OID);
        setTitle(getIntent().getStringExtra(EXTRA_NAME));
        ((DownloadProgressBar) findViewById(R.id.event_downloading_progress)).setOid(oid);
        findViewById(R.id.event_downloading_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager cancels the download before the report and finish, so the download
                // stops even though this screen goes away.
                EventDownloadManager.getInstance().cancelDownload(oid);
                AnalyticsEngine.logEventDirectoryMetrics(
                        (TrackedParameterContext) getIntent().getSerializableExtra(EXTRA_METRIC_CONTEXT),
                        TrackedActionType.EVENT_DIRECTORY_ACTION, getIntent().getParcelableExtra(EXTRA_EVENT),
                        TrackedParameterValue.EVENT_ACTION_CANCEL);
                finish();
            }
        });

        receiver = new DownloadReceiver(this, EventDownloadTask.DOWNLOAD_TYPE);
        // Registered before the request is queued, so no broadcast from the new download can
        // arrive before the receiver is in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        // Only on a fresh start. A screen recreated after, for example, rotation does not queue
        // the download a second time; it only registers its receiver again.
        if (savedInstanceState == null) {
            EventDownloadManager.getInstance().executeTask(new EventDownloadRequest.Builder()
                    .eventOid(oid)
                    .directoryInfoUrl(getIntent().getStringExtra(EXTRA_DIRECTORY_INFO_URL))
                    .databaseUrl(getIntent().getStringExtra(EXTRA_DATABASE_URL))
                    .isUserInitiated(true)
                    .taskType(3)
                    .build());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Start and progress broadcasts need no action here.
     */
    @Override
    public void onDownloadStart(JSONObject downloadObject) {
    }

    @Override
    public void onDownloadUpdate(JSONObject downloadObject, int progress) {
    }

    @Override
    public void onDownloadComplete(JSONObject downloadObject) {
        // Completions of other events' downloads arrive on the same receiver and are ignored.
        if (oid.equals(downloadObject.optString("oid"))) {
            startActivity(EventOpeningActivity.buildEventOpeningIntent(this, oid, getIntent().getStringExtra(EXTRA_NAME)));
            finish();
        }
    }

    /** An error broadcast names no event, so the queue's flag tells whether it was this one. */
    @Override
    public void onDownloadError(JSONObject downloadObject, String errorMsg, Exception e) {
        // When another event's download fails, this oid is not flagged, so the screen stays open.
        if (EventCache.getInstance().isFailed(oid)) {
            Toast.makeText(this, R.string.directory_event_download_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}

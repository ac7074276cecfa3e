/*
 * A ProgressBar that follows one event's download. It reads a download type and an oid from its
 * XML attributes and lazily builds a DownloadReceiver that listens only for the receiver's update
 * action. The receiver is registered with LocalBroadcastManager on attach and unregistered on
 * detach. Start and update callbacks set the progress only when the broadcast's "oid" matches this
 * bar's oid; complete and error callbacks do nothing.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * General use for updating the progress of an event download across screens, if the event's oid is set.
 * Knows when to register and unregister its DownloadReceiver with the LocalBroadcastManager.
 *
 * Xml params: download type and oid
 *
 */
public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate {

    private static final String TAG = DownloadProgressBar.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DOWNLOADER;

    /**
     * While this is null, every callback is skipped. It can be set with setOid after inflation.
     */
    private String oid;

    private DownloadReceiver receiver;
    /**
     * This is handed to the receiver when it is first built, so it has to be set before the first
     * attach.
     */
    private String downloadType;

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * This constructor skips init, so downloadType and oid stay null. No progress is shown until
     * setOid is called.
     */
    public DownloadProgressBar(Context context) {
        super(context);
    }

    protected void init(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadProgressBar);
            // Values are read by position in the styleable array: index 0 is the download type and
            // index 1 is the oid.
            downloadType = a.getString(0);
            oid = a.getString(1);

            a.recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering stops broadcasts from reaching a bar that is no longer on screen. It works
        // on the same lazily created receiver that onAttachedToWindow registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(getDownloadReceiver());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(getDownloadReceiver(), getDownloadReceiver().getIntentFilter());
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    /**
     * The receiver is created once and reused, so register and unregister always refer to the same
     * instance.
     */
    protected DownloadReceiver getDownloadReceiver() {
        if (receiver == null) {
            receiver = new DownloadReceiver(this, downloadType);
            receiver.setIntentActionFilters(receiver.getUpdateAction());
        }
        return receiver;
    }

    @Override
    public void onDownloadStart(JSONObject event) throws JSONException {
        // getString throws JSONException when "oid" is missing, and that exception reaches the
        // caller. optInt returns 0 when "progress" is absent, which resets the bar.
        if (oid != null && oid.equals(event.getString("oid"))) {
            final int progress = event.optInt("progress");
            setProgress((progress));
        }
    }

    @Override
    public void onDownloadUpdate(JSONObject jsonObject, int progress) throws JSONException {
        if (DEBUG) CCLogger.log(TAG, "onDownloadUpdate: progress! " +
                (JSONObjectInstrumentation.toString(jsonObject)));

        // The update callback uses the progress argument rather than a field of the JSON.
        if (oid != null && oid.equals(jsonObject.getString("oid"))) {
            setProgress(progress);
        }
    }

    @Override
    public void onDownloadComplete(JSONObject event) throws JSONException {
        // ignore JSONObject.  We only care about the overall progress.
    }

    @Override
    public void onDownloadError(JSONObject event, String errorMsg, Exception exception) throws JSONException {
        // ignore
    }
}

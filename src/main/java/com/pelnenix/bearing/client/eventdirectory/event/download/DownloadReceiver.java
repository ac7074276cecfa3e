/*
 * Turns local broadcast intents about one kind of download into calls on a delegate. Each action
 * name is built from a fixed prefix, the download type and a suffix. getIntentFilter registers the
 * four names unless setIntentActionFilters replaced the list. onReceive parses the JSON payload
 * from the extras and picks the delegate method by comparing the action against those names. The
 * delegate is held weakly, so once it is collected every broadcast is dropped.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {
    /*============================================================
                               PROPERTIES
    ============================================================*/
    private String _downloadType;
    /**
     * Defaults to the four instance action names computed in the constructor. getIntentFilter
     * reads whatever array is set here at the time it is called.
     */
    private String[] _intentFilters;

    /**
     * Weak so the receiver does not keep its delegate alive; getDelegate may therefore return null
     * on any call.
     */
    private WeakReference<DownloadReceiverDelegate> _delegate;

    /*============================================================
                               INTERFACES
    ============================================================*/

    public interface DownloadReceiverDelegate {
        public void onDownloadStart(JSONObject downloadObject) throws JSONException;

        public void onDownloadUpdate(JSONObject downloadObject, int progress) throws JSONException;

        public void onDownloadComplete(JSONObject downloadObject) throws JSONException;

        public void onDownloadError(JSONObject downloadObject, String errorMsg, Exception e) throws JSONException;
    }

    /*============================================================
                                PUBLIC
    ============================================================*/

    public DownloadReceiver(DownloadReceiverDelegate delegate, String type) {
        _delegate = new WeakReference<>(delegate);
        // Must be assigned before the filter array below, because those action names read this
        // field; otherwise every name would take the null-type form.
        _downloadType = type;
        _intentFilters = new String[]{getStartAction(), getCompleteAction(), getUpdateAction(), getErrorAction()};
    }

    /**
     * Replaces the default filters rather than adding to them. onReceive still dispatches only on
     * the four instance action names, so any other action registered here never reaches the
     * delegate.
     */
    public void setIntentActionFilters(String... action) {
        _intentFilters = action;
    }

    protected DownloadReceiverDelegate getDelegate() {
        return _delegate == null ? null : _delegate.get();
    }


    public String getStartAction() {
        // A null type yields "com.pelnenix..DownloadStart", which matches the static
        // getStartAction(null) only if that call is given an empty string rather than null. The
        // static form would write "null" into the name.
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadStart" : "com.pelnenix..DownloadStart";
    }

    public String getUpdateAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadUpdate" : "com.pelnenix..DownloadUpdate";
    }

    public String getCompleteAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadComplete" : "com.pelnenix..DownloadComplete";
    }

    public String getErrorAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadError" : "com.pelnenix..DownloadError";
    }

    public IntentFilter getIntentFilter() {

        IntentFilter intentFilter = new IntentFilter();
        for (String anIntentFilters : _intentFilters) {
            intentFilter.addAction(anIntentFilters);
        }
        return intentFilter;
    }

    /*============================================================
                                STATIC
    ============================================================*/

    public static String getStartAction(String downloadType) {
        // The static forms let senders build matching action names without a receiver. For a
        // non-null type they equal the instance getters.
        return "com.pelnenix." + downloadType + ".DownloadStart";
    }

    public static String getUpdateAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadUpdate";
    }

    public static String getCompleteAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadComplete";
    }

    public static String getErrorAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadError";
    }

    /*============================================================
                          OVERRIDDEN METHODS
    ============================================================*/
    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without extras are dropped before anything is read, since every field comes from
        // the extras bundle.
        if (getDelegate() == null || intent == null || intent.getExtras() == null) {
            return;
        }

        // Bundle.getInt gives 0 when no progress extra is present.
        int progInt = intent.getExtras().getInt("progress");
        String jsonObject = intent.getExtras().getString("downloadJSONObject");

        try {
            JSONObject downloadObject = null;
            if (jsonObject != null) {
                // A malformed payload throws JSONException, which the catch below logs, so no
                // delegate method runs.
                downloadObject = new JSONObject(jsonObject);
            }

            if (intent.getAction() == null) {
                return;
            }

            // Start, complete and update are dispatched only when a payload was parsed; with a
            // payload, any other action is ignored. Without a payload only the error action is
            // handled, so onDownloadError receives a null object, and every other action is logged
            // as unhandled.
            if (downloadObject != null) {
                if (intent.getAction().contentEquals(getStartAction())) {
                    getDelegate().onDownloadStart(downloadObject);
                } else if (intent.getAction().contentEquals(getCompleteAction())) {

                    if (getDelegate() != null) {
                        getDelegate().onDownloadComplete(downloadObject);
                    }

                } else if (intent.getAction().contentEquals(getUpdateAction())) {
                    getDelegate().onDownloadUpdate(downloadObject, progInt);
                }
            } else {
                if (intent.getAction().contentEquals(getErrorAction())) {
                    String errorMsg = intent.getExtras().getString("error");

                    Exception exception = null;
                    // The instanceof test also rejects a missing extra, which leaves exception
                    // null.
                    if (intent.getExtras().get("exception") instanceof Exception) {
                        exception = (Exception) intent.getExtras().get("exception");
                    }

                    getDelegate().onDownloadError(downloadObject, errorMsg, exception);
                } else {
                    CCLogger.warn("DownloadReceiver:onReceive not implemented for action type " + intent.getAction());
                }
            }

        } catch (JSONException e) {
            // Also catches JSONException thrown by the delegate methods, which their signatures
            // allow.
            CCLogger.error("DownloadReceiver:onReceive failed to parse JSON event " + e.getMessage());
        }
    }
}

/*
 * Asks for the access code of a locked directory event and checks it with the hub before the event
 * can be downloaded. The event and the metric context travel in the fragment's arguments;
 * newInstance writes them, and getEvent and grantAccess read them back. A tap on the positive
 * button sends the trimmed code in a background task. On success, grantAccess stores the code as
 * the event's secret, starts the download screen and the dialog closes. On failure, an error is
 * set on the field and the dialog stays open for another try.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.CompassSyncVolleyClient;
import com.pelnenix.util.Environment;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Asks for the access code of a locked event of the directory and checks it with the hub. An
 * accepted code is stored as the event's secret and the event's download starts; a refused one
 * is said so under the field, so the user can correct it.
 */
public class CheckEventAccessDialog extends DialogFragment {

    private static final String TAG = CheckEventAccessDialog.class.getSimpleName();
    /**
     * Argument keys, written only by newInstance and read back by getEvent and grantAccess.
     */
    private static final String ARG_EVENT = "event";
    private static final String ARG_METRIC_CONTEXT = "metricContext";

    /**
     * Made in onCreateDialog and read by the positive button's listener, so it is set before any
     * click can happen.
     */
    private EditText secretView;

    /**
     * @param event         the locked event
     * @param metricContext the directory list it was chosen in
     */
    public static CheckEventAccessDialog newInstance(LightWeightEvent event, TrackedParameterContext metricContext) {
        CheckEventAccessDialog dialog = new CheckEventAccessDialog();
        // Fragment arguments are kept when the framework recreates the fragment, so the event and
        // the context outlive a rotation; plain fields would not.
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        args.putSerializable(ARG_METRIC_CONTEXT, metricContext);
        dialog.setArguments(args);
        return dialog;
    }

    private LightWeightEvent getEvent() {
        return getArguments().getParcelable(ARG_EVENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        secretView = new EditText(getActivity());
        secretView.setSingleLine();
        secretView.setHint(R.string.check_event_access_hint);
        // The positive button gets a null listener here and its real one in onStart; the negative
        // one just closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getEvent().getName())
                .setMessage(R.string.check_event_access_message)
                .setView(secretView)
                .setPositiveButton(R.string.check_event_access_button, null)
                .setNegativeButton(R.string.universal_close, null)
                .create();
    }

    @Override
    public void onStart() {
        // The super call shows the dialog, and only after that does getButton return the button.
        super.onStart();
        // Set here rather than on the builder, so that the dialog stays open while the code is
        // checked and after it is refused.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped; an empty code is still sent as is.
                checkSecret(secretView.getText().toString().trim());
            }
        });
    }

    private void checkSecret(final String secret) {
        // Read once on the main thread, so the request and its result handling use the same event.
        final LightWeightEvent event = getEvent();
        new NamedAsyncTask<Void, Void, CompassHttpResult>() {
            @Override
            protected CompassHttpResult doNamedInBackground(Void... params) {
                // The request body is a single field, e.g. {"event_secret":"abc"}.
                JSONObject body = new JSONObject(Collections.singletonMap("event_secret", secret));
                return new CompassSyncVolleyClient().postWithResult(getAccessUrl(event.getOid()), body);
            }

            @Override
            protected void onPostExecute(CompassHttpResult result) {
                // The request can outlast the dialog; when the fragment is no longer attached,
                // getString, dismiss and startActivity cannot be used, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                // Any answer without an error counts as accepted, whatever its body.
                if (result.getError() == null) {
                    grantAccess(event, secret);
                    dismiss();
                } else {
                    // A 4xx status, e.g. 403, means the code was refused; any other status, e.g.
                    // 503, is reported as a connectivity problem.
                    int status = result.getStatusCode();
                    secretView.setError(getString(status >= 400 && status < 500
                            ? R.string.check_event_access_refused : R.string.universal_check_connectivity));
                }
            }
        }.execute();
    }

    /**
     * Stores the secret on the event's row (made from the directory's entry if the device has
     * none yet) and starts the event's download.
     */
    private void grantAccess(LightWeightEvent event, String secret) {
        // The device may already hold a row for the event; only when it has none is one built from
        // the directory entry's name, type and info URL.
        Event stored = Event.findFirstByOid(Event.class, event.getOid());
        if (stored == null) {
            stored = new Event();
            stored.setOid(event.getOid());
            stored.put("name", event.getName());
            stored.put("event_type", event.getType());
            stored.put("directory_info_url", event.getDirectoryInfoUrl());
        }
        // Replaces any secret the row had before; the row is then saved, whether it is new or old.
        stored.setEventSecret(secret);
        stored.save();

        // The context from newInstance is passed on, so the download is counted against the list
        // the event was picked in.
        TrackedParameterContext metricContext = (TrackedParameterContext) getArguments().getSerializable(ARG_METRIC_CONTEXT);
        startActivity(EventDownloadingActivity.buildEventDownloadingIntent(getContext(), event.getOid(), event.getName(),
                event.getDirectoryInfoUrl(), null, event, metricContext));
    }

    /**
     * @return the directory's URL that checks an access code of the event, on the host of the
     * app's environment
     */
    private static String getAccessUrl(String eventOid) {
        // The production environment adds nothing to the host; any other environment adds a dot
        // and the resource's environment name right after "events".
        String environment = ApplicationDelegate.getEnvironment() == Environment.PRODUCTION ? ""
                : "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return "https://events" + environment + ".eventservice.example/api/client/event_directory/" + appOid
                + "/events/" + eventOid + "/access";
    }
}

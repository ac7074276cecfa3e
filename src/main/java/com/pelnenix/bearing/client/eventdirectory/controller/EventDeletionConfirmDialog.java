/*
 * Shows an alert naming the event passed in its arguments. The delete button runs
 * EventRemovalTask.removeEvent for the event's oid and then tells the deletion listener, passing
 * the event's hidden flag. The dismissal listener hears every dismissal, whether the user deleted
 * or cancelled. Both listeners are plain fields and are not saved with the fragment, so after the
 * fragment is recreated they stay null until they are set again, and the null checks skip them.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * Asks whether to delete a downloaded event from the device, and deletes it (EventRemovalTask).
 */
public class EventDeletionConfirmDialog extends DialogFragment {
    public static final String TAG = EventDeletionConfirmDialog.class.getSimpleName();
    private static final String ARG_EVENT = "event";

    /** Told that the event was deleted; hidden tells whether the directory lists it only when asked. */
    public interface OnDeletedListener {
        void onEventDeleted(LightWeightEvent event, boolean hidden);
    }

    /** Told that the dialog went away, whether or not the event was deleted. */
    public interface OnDismissedListener {
        void onDialogDismissed();
    }

    private OnDeletedListener onDeletedListener;
    private OnDismissedListener onDismissedListener;

    public static EventDeletionConfirmDialog newInstance(LightWeightEvent event) {
        EventDeletionConfirmDialog dialog = new EventDeletionConfirmDialog();
        Bundle args = new Bundle();
        // The event travels as a Parcelable in the arguments, so unlike the listeners it survives
        // the fragment being recreated.
        args.putParcelable(ARG_EVENT, event);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    public void setOnDismissedListener(OnDismissedListener onDismissedListener) {
        this.onDismissedListener = onDismissedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LightWeightEvent event = getArguments().getParcelable(ARG_EVENT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.directory_delete_event_title)
                .setMessage(getString(R.string.directory_delete_event_message, event.getName()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.directory_event_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // removeEvent is called on the main thread from the click, and the
                        // listener is told only after it returns.
                        new EventRemovalTask(event.getOid()).removeEvent();
                        if (onDeletedListener != null) {
                            onDeletedListener.onEventDeleted(event, event.getIsHidden());
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismissal listener runs on every dismissal, and after a delete it runs in addition
        // to the deletion listener.
        super.onDismiss(dialog);
        if (onDismissedListener != null) {
            onDismissedListener.onDialogDismissed();
        }
    }
}

/*
 * Shows an alert whose texts are string resource ids kept in the fragment's arguments Bundle. A
 * builder stores the delegate and the ids, show() adds the fragment, and onCreateDialog later
 * reads the ids back to build the dialog. One click listener serves both buttons and sends each
 * click to the delegate. The value -1 as the negative id means no negative button.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * An alert of string resources: title, message, a positive and an optional negative button, whose
 * clicks go to a delegate.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG = AlertDialogFragment.class.getSimpleName();
    /**
     * These are the keys of the arguments Bundle; setArguments writes them and onCreateDialog
     * reads them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Told which button was clicked; the dialog closes afterwards.
     */
    public interface DialogOnClickListener {
        void doPositiveClick(AlertDialogFragment dialog);

        void doNegativeClick(AlertDialogFragment dialog);
    }

    /**
     * This is held in a field, not in the Bundle; when it is null, a button click only closes the
     * dialog.
     */
    private DialogOnClickListener delegate;

    /**
     * @return a dialog without texts; set them with setArguments(int, int, int, int)
     */
    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    /**
     * @param negativeButtonResId -1 for no negative button
     * @param delegate            told of the clicks, or null
     */
    public static AlertDialogFragment buildDialog(int titleResId, int messageResId, int positiveButtonResId,
            int negativeButtonResId, DialogOnClickListener delegate) {
        AlertDialogFragment dialog = newInstance();
        dialog.setDelegate(delegate);
        dialog.setArguments(titleResId, messageResId, positiveButtonResId, negativeButtonResId);
        return dialog;
    }

    /**
     * @return a dialog with a positive button only
     */
    public static AlertDialogFragment buildDialog(int titleResId, int messageResId, int positiveButtonResId,
            DialogOnClickListener delegate) {
        // Passing -1 makes onCreateDialog skip the negative button.
        return buildDialog(titleResId, messageResId, positiveButtonResId, -1, delegate);
    }

    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the texts by string resource id; -1 as the negative button leaves it out.
     */
    public void setArguments(int titleResId, int messageResId, int positiveButtonResId, int negativeButtonResId) {
        // A fresh Bundle replaces any earlier arguments, so all four ids are always written
        // together.
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_MESSAGE, messageResId);
        args.putInt(ARG_POSITIVE, positiveButtonResId);
        args.putInt(ARG_NEGATIVE, negativeButtonResId);
        setArguments(args);
    }

    /**
     * Shows the dialog under its class name.
     */
    public void show(FragmentManager manager) {
        // The tag is the runtime class name, so an AccessDialog is shown under "AccessDialog", not
        // "AlertDialogFragment".
        show(manager, getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // With no delegate, the click has no effect beyond the dialog closing.
                if (delegate == null) {
                    return;
                }
                // Any button other than positive goes to doNegativeClick; only a negative button
                // can be added here, so that is the only other case.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    delegate.doPositiveClick(AlertDialogFragment.this);
                } else {
                    delegate.doNegativeClick(AlertDialogFragment.this);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(args.getInt(ARG_POSITIVE), onClick);
        // Only -1 leaves out the button; any other value is used as a string resource id.
        if (args.getInt(ARG_NEGATIVE) != -1) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), onClick);
        }
        return builder.create();
    }
}

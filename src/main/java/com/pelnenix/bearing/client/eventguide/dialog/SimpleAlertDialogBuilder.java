/*
 * Builds and shows one-button alert dialogs from string resources. Each public method picks a
 * title and message pair and passes it to show, which creates the dialog on the given context.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.pelnenix.bearing.R;

/**
 * Shows the app's plain information alerts, with an OK button, in any activity.
 */
public class SimpleAlertDialogBuilder {

    /**
     * Tells the user that the network is needed.
     */
    public static void showCheckConnectivityDialog(Context context) {
        show(context, R.string.universal_connection_failure, R.string.universal_check_connectivity);
    }

    /**
     * Tells the user that a link can't be opened.
     */
    public static void showInvalidURLDialog(Context context) {
        show(context, R.string.invalid_link_dialog_title, R.string.invalid_link_dialog_message);
    }

    /**
     * The dialog is built and shown at once and is not kept. The null listener on the OK button
     * means tapping it only dismisses the dialog.
     */
    private static void show(Context context, int titleResId, int messageResId) {
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.universal_ok, null)
                .show();
    }
}

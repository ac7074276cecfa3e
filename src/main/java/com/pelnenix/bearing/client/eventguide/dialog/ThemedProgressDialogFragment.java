/*
 * Keeps the text in a field so it can be set before the dialog is made. onCreateDialog puts it
 * into an indeterminate ProgressDialog, and later setTitle calls update the shown dialog.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinning progress dialog with a title, for work whose end is told from outside (dismiss).
 */
public class ThemedProgressDialogFragment extends DialogFragment {

    private String title;

    public ThemedProgressDialogFragment() {
    }

    /**
     * Sets the text shown beside the spinner.
     */
    public void setTitle(String title) {
        // The text goes into the dialog's message, not its window title.
        this.title = title;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(title);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(title);
        return dialog;
    }
}

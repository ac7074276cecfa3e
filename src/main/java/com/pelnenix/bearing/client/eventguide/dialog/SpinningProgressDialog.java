/*
 * Keeps the title, the mode and the progress in fields, so they can be set before the dialog
 * exists. onCreateDialog builds a ProgressDialog from them. setTitle and setProgress also update a
 * dialog that is already shown, while the mode is read only at creation.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a title, that shows either a spinner (indefinite) or a bar of percent.
 */
public class SpinningProgressDialog extends DialogFragment {

    private boolean indefinite = true;
    private String title;
    private float progress;

    public SpinningProgressDialog() {
    }

    /**
     * Chooses a spinner (true) or a bar; takes effect when the dialog is created.
     */
    public void setIndefinite(boolean indefinite) {
        this.indefinite = indefinite;
    }

    public void setTitle(String title) {
        this.title = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    /**
     * @param progress the percent done, 0 to 100
     */
    public void setProgress(float progress) {
        // The float is kept so that a dialog created later starts at the same value. When passed
        // to a shown dialog it is truncated, so 99.9 shows as 99.
        this.progress = progress;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress((int) progress);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(indefinite ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(indefinite);
        // A max of 100 matches setProgress taking a percent, so a value of 42.7 draws the bar at
        // 42 of 100.
        dialog.setMax(100);
        dialog.setProgress((int) progress);
        dialog.setTitle(title);
        return dialog;
    }
}

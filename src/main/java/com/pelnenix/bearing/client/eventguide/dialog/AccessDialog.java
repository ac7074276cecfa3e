/*
 * Builds an alert the same way as AlertDialogFragment but also sets whether it can be cancelled,
 * and carries an AccessDialogBuilder type in a plain field rather than in the arguments Bundle.
 * The click callbacks receive the dialog itself, so a delegate can read getType() there.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * An alert that tells the user what they must do to reach a page, of one AccessDialogBuilder type.
 */
public class AccessDialog extends AlertDialogFragment {

    private AccessDialogBuilder.Type type;

    /**
     * @param negativeButtonResId -1 for no negative button
     * @param cancelable          whether back or a tap outside closes it without an answer
     */
    public static AccessDialog buildDialog(int titleResId, int messageResId, int positiveButtonResId,
            int negativeButtonResId, DialogOnClickListener delegate, boolean cancelable) {
        // The delegate and the texts are set before the dialog is shown, because onCreateDialog
        // reads both.
        AccessDialog dialog = new AccessDialog();
        dialog.setDelegate(delegate);
        dialog.setArguments(titleResId, messageResId, positiveButtonResId, negativeButtonResId);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public AccessDialogBuilder.Type getType() {
        return type;
    }

    public void setType(AccessDialogBuilder.Type type) {
        this.type = type;
    }
}

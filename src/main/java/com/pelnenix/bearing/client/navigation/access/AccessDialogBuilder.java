/*
 * Builds the dialogs used on the way to a destination URL. Each subclass implements build(), and
 * all three here map a Type onto a title, a message and button strings through the static
 * buildDialog switch. They pass in the click listener that the builder holds at that moment. The
 * builder also carries a destination URL, an arguments Bundle and a FinishAction, which package
 * code reads through the getters. LoginToSync adds a check, stored in AppSetting under a key, so
 * that its dialog is produced only once per sync key.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment.DialogOnClickListener;
import com.pelnenix.bearing.client.model.AppSetting;

/**
 * Base class for builders that create an access dialog with messages, buttons and callbacks
 * depending on the type of the dialog.
 * <p/>
 * Subclasses must supply implementation for the build() method
 */
public abstract class AccessDialogBuilder {

    /**
     * Each value selects one fixed set of title, message and button strings in the static
     * buildDialog switch, and the value is then stored on the resulting AccessDialog.
     */
    public enum Type {
        LOGIN,
        LOGIN_TO_SYNC,
        WAS_INVITED_OR_REQUEST_ACCESS,
        SIGN_UP_OR_LOGIN_WITH_CC_USER,
        OPTIONALLY_REGISTER,
        ACCESS_REVOKED_PREVIEW,
        ACCESS_REVOKED_RESTRICTED_ACCESS,
        ACCESS_REVOKED,
        NETWORK_CONNECTION_FAILURE
    }

    private final static String TAG = AccessDialogBuilder.class.getSimpleName();

    public interface SyncableActionHandler {
        boolean onPositiveButtonClick();
    }

    /**
     * Final and set only by the public constructors; the no-argument constructor used by Simple
     * leaves it null, as it does finishAction.
     */
    private final Bundle arguments;
    private final FinishAction finishAction;

    /**
     * Not final so that subclasses can replace the destination through setUrl after construction;
     * it stays null for Simple builders.
     */
    private String destinationUrl;
    /**
     * Each build() reads this through getOnClickDelegate, so a listener set after construction
     * still reaches the dialog if it is set before build() runs.
     */
    private AlertDialogFragment.DialogOnClickListener listener;

    public AccessDialogBuilder(String destinationUrl, Bundle arguments, FinishAction finishAction) {
        this(destinationUrl, arguments, finishAction, null);
    }

    public AccessDialogBuilder(String destinationUrl,
                               Bundle arguments,
                               FinishAction finishAction,
                               AlertDialogFragment.DialogOnClickListener listener) {
        this.destinationUrl = destinationUrl;
        this.arguments = arguments;
        this.finishAction = finishAction;
        // A null listener skips the setter and leaves the field at its default null; a later
        // setOnClickDelegate call can still supply one.
        if (listener != null) {
            setOnClickDelegate(listener);
        }
    }

    /**
     * Private, so only the nested classes can reach it; it also leaves destinationUrl and the
     * listener null, so a Simple builder has no destination and no listener until
     * setOnClickDelegate is called.
     */
    private AccessDialogBuilder() {
        arguments = null;
        finishAction = null;
    }

    /**
     * What to do when the user doesn't get to their destination.
     */
    /* package */FinishAction getFinishAction() {
        return finishAction;
    }

    /**
     * The destination URL the dialog may continue to.
     */
    /* package */String getDestinationUrl() {
        return destinationUrl;
    }

    protected void setUrl(String url) {
        this.destinationUrl = url;
    }

    /* package */void startProgressDialog() {
        // Only broadcasts an action inside the app's process; any progress UI is whatever receiver
        // is registered for it, and stopProgressDialog sends the matching finished action.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
    }

    /* package */void stopProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
    }

	/**
	 * Instance overload for plain alert dialogs: unlike the static version it takes raw resource
	 * ids, sets no Type and returns an AlertDialogFragment instead of an AccessDialog.
	 */
	protected AlertDialogFragment buildDialog(int titleResId, int messageResId,
            int positiveButtonResId, int negativeButtonResId,
            AlertDialogFragment.DialogOnClickListener delegate) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setDelegate(delegate);
        dialog.setArguments(titleResId, messageResId, positiveButtonResId, negativeButtonResId);
        return dialog;
    }


    /**
     * Static, so it uses no builder state beyond the listener passed in; a null type throws
     * NullPointerException at the switch, and the default branch returns null only for a Type with
     * no case here.
     */
    protected static AccessDialog buildDialog(Type type, AlertDialogFragment.DialogOnClickListener listener) {
        AccessDialog dialog = null;
        switch (type) {
            case LOGIN:
                dialog = AccessDialog.buildDialog(R.string.universal_must_be_logged_in, R.string.universal_log_in_to_continue,
                        R.string.must_login_dialog_positive_button,
                        R.string.universal_close,
                        listener,
                        true);
                break;
            case LOGIN_TO_SYNC:
                dialog = AccessDialog.buildDialog(R.string.optionally_login_dialog_title, R.string.optionally_login_dialog_message,
                        R.string.optionally_login_dialog_positive_button,
                        R.string.universal_continue,
                        listener,
                        true);
                break;
            case WAS_INVITED_OR_REQUEST_ACCESS:
                dialog = AccessDialog.buildDialog(R.string.not_registered_for_event_dialog_title, R.string.not_registered_for_event_dialog_message,
                        R.string.not_registered_for_event_dialog_positive_button,
                        R.string.not_registered_for_event_dialog_negative_button,
                        listener,
                        true);
                break;
            case SIGN_UP_OR_LOGIN_WITH_CC_USER:
                dialog = AccessDialog.buildDialog(R.string.login_or_signup_dialog_title, R.string.login_or_signup_dialog_message,
                        R.string.login_or_signup_dialog_positive_button,
                        R.string.login_or_signup_dialog_negative_button,
                        listener,
                        true);
                break;
            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                // One-button dialogs such as this one pass -1 in the negative-button slot in place
                // of a string resource.
                dialog = AccessDialog.buildDialog(R.string.restricted_access_dialog_title, R.string.access_removed_contact_planner_dialog_message,
                        R.string.universal_close, -1,
                        listener,
                        true);
                break;
            case ACCESS_REVOKED:
                // This case and ACCESS_REVOKED_PREVIEW share the same title and button and differ
                // only in the message; they are the only cases that pass false as the last
                // argument.
                dialog = AccessDialog.buildDialog(
                        R.string.notify_user_update_title,
                        R.string.notify_user_update_for_published_event,
                        R.string.universal_continue,
                        -1,
                        listener,
                        false);
                break;
            case ACCESS_REVOKED_PREVIEW:
                dialog = AccessDialog.buildDialog(
                        R.string.notify_user_update_title,
                        R.string.notify_user_update_for_preview_event,
                        R.string.universal_continue, -1,
                        listener,
                        false);
                break;
            case OPTIONALLY_REGISTER:
                dialog = AccessDialog.buildDialog(
                        R.string.attendees_join_dialog_title,
                        R.string.attendees_join_dialog_message,
                        R.string.attendees_join_dialog_affirmative_button,
                        R.string.universal_no_thank_you,
                        listener,
                        true);
                break;
            case NETWORK_CONNECTION_FAILURE:
                dialog = AccessDialog.buildDialog(
                        R.string.universal_connection_failure,
                        R.string.universal_check_connectivity,
                        R.string.universal_ok,
                        -1
                        , listener,
                        true);
                break;
            default:
                return null;
        }

        // Guards setType in case AccessDialog.buildDialog returns null, and records on the dialog
        // which Type produced it.
        if (dialog != null) {
            dialog.setType(type);
        }
        return dialog;
    }

    public DialogOnClickListener getOnClickDelegate() {
        return listener;
    }

    /**
     * Replaces any listener given to the constructor; it affects only dialogs built afterwards,
     * since build() reads the field at call time.
     */
    public void setOnClickDelegate(DialogOnClickListener listener) {
        this.listener = listener;
    }


    /**
     * Generates the dialog described by the builder.
     *
     * @return the dialog to show
     */
    public abstract DialogFragment build();

    /**
     * Builds the dialog of a fixed type without a destination URL.
     */
    public static class Simple extends AccessDialogBuilder {

        private final Type type;

        /**
         * The Type is fixed at construction; build() maps it through the static switch together
         * with whatever listener is set by then.
         */
        public Simple(Type type) {
            super();
            this.type = type;
        }

        @Override
        public DialogFragment build() {
            DialogOnClickListener listener = getOnClickDelegate();
            return buildDialog(type, listener);
        }
    }

    public static class Login extends AccessDialogBuilder {

        public Login(String urlString, Bundle arguments) {
            // No FinishAction is passed, so getFinishAction returns null for login builders, as it
            // does for LoginToSync.
            super(urlString, arguments, null);
        }

        @Override
        public DialogFragment build() {
            DialogOnClickListener listener = getOnClickDelegate();
            return buildDialog(Type.LOGIN, listener);
        }
    }

    /**
     * Asks the user to log in to sync only once per sync key.
     */
    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {

        private String syncKey;

        public LoginToSync(String syncKey, String urlString, Bundle arguments, DialogOnClickListener listener) {
            super(urlString, arguments, null, listener);
            this.syncKey = syncKey;
        }

        /**
         * @return the dialog, or null if the user was already asked for this sync key
         */
        @Override
        public DialogFragment build() {
            // Example: the first build() for key "k" finds the setting not enabled, saves "true"
            // under "k" and returns a dialog. A later build() for "k" returns null, provided
            // AppSetting reads the saved value as enabled.
            boolean alreadyAsked = AppSetting.settingEnabledForKey(syncKey);
            AccessDialog dialog = null;
            if (!alreadyAsked) {
                // The key is marked before the dialog is built and returned, so it counts as asked
                // even if the caller never shows the dialog.
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncKey);
                DialogOnClickListener delegate = getOnClickDelegate();

                dialog = buildDialog(Type.LOGIN_TO_SYNC, delegate);
            }
            return dialog;
        }
    }
}

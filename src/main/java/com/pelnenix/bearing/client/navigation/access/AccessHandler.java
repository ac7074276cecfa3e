/*
 * handleNavigation asks NavigationAccessController for an AuthenticationAction, then either opens
 * the URL or shows an AccessDialogBuilder dialog. onClick maps each dialog button to an Outcome,
 * and run carries it out: sign in through the hosting GuideActivity, open the URL, or do nothing.
 * onResume shows a one-time access-revoked dialog while a stored app setting asks for it. open
 * chooses the kind of Intent from the URL's NavigationType.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment.DialogOnClickListener;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

/**
 * Headless fragment of every event screen (tag "access_handler") that takes the user to a page
 * when the access rules let them in, and otherwise shows the access dialog that tells them what
 * to do: sign in, register, or nothing at all.
 */
public class AccessHandler extends Fragment {

    private static final String TAG = AccessHandler.class.getSimpleName();

    /** The tag the handler is added under. */
    public static final String FRAGMENT_TAG = "access_handler";

    /**
     * Stored as the string "true" or "false" under this name in AppSetting.
     */
    private static final String SHOW_RIGHTS_CHANGE_DIALOG = "showRightsChangeDialog";

    /** What a button of an access dialog does. */
    private enum Outcome {
        LOG_IN,
        OPEN,
        NOTHING
    }

    /**
     * Sets whether the next event screen tells the user that their access to the selected event
     * changed.
     */
    public static void setShowRightsChangeDialogSetting(boolean show) {
        AppSetting.saveSettingValueForName(Boolean.toString(show), SHOW_RIGHTS_CHANGE_DIALOG);
    }

    @Override
    public void onResume() {
        super.onResume();
        Event event = Event.getSelectedEvent();
        if (event != null && AppSetting.settingEnabledForKey(SHOW_RIGHTS_CHANGE_DIALOG)) {
            // Cleared before the dialog is shown, so a later resume, after a rotation for example,
            // does not show it again.
            setShowRightsChangeDialogSetting(false);
            // Preview events get their own text; both buttons do nothing, since there is no URL to
            // go on to.
            show(new AccessDialogBuilder.Simple(event.isPreview() ? AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW
                    : AccessDialogBuilder.Type.ACCESS_REVOKED), onClick(null, Outcome.NOTHING, Outcome.NOTHING));
        }
    }

    /**
     * Opens the page of the URL if the access rules let the user in, or shows the access dialog.
     *
     * @param launchItem the launch item of the URL, or null to look it up
     */
    public void handleNavigation(String url, LaunchItem launchItem) {
        // A null launchItem is passed on for the controller to look up from the URL.
        AuthenticationAction action = new NavigationAccessController().getAuthenticationAction(url, getActivity(), launchItem);
        switch (action) {
            case MUST_LOGIN_TO_PROCEED:
                show(new AccessDialogBuilder.Login(url, null), onClick(url, Outcome.LOG_IN, Outcome.NOTHING));
                break;
            case MUST_REGISTER_TO_PROCEED:
            // Registration and invitation share one dialog, whose positive button starts sign-in.
            case MUST_BE_INVITED_TO_PROCEED:
                show(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.WAS_INVITED_OR_REQUEST_ACCESS),
                        onClick(url, Outcome.LOG_IN, Outcome.NOTHING));
                break;
            case SIGN_UP_TO_PROCEED:
                // Both buttons start sign-in: either way the user must have an account to go on.
                show(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.SIGN_UP_OR_LOGIN_WITH_CC_USER),
                        onClick(url, Outcome.LOG_IN, Outcome.LOG_IN));
                break;
            case OPTIONALLY_REGISTER_TO_PROCEED:
                // A signed-in user can open the page from either button; anyone else is offered
                // sign-in on the positive button, while the negative button still opens the page,
                // because registering is optional here.
                show(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.OPTIONALLY_REGISTER),
                        onClick(url, AuthenticationHelper.isAuthenticated() ? Outcome.OPEN : Outcome.LOG_IN, Outcome.OPEN));
                break;
            case REMOVED_FROM_EVENT:
                show(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS),
                        onClick(url, Outcome.NOTHING, Outcome.NOTHING));
                break;
            // Unknown actions fall through to open, so they never block navigation.
            case PROCEED_TO_CONTENT:
            default:
                open(url);
                break;
        }
    }

    /**
     * Opens the account settings of the URL for a signed-in user; asks anyone else to sign in.
     */
    public void handleAccessToAccountSettings(String url, Context context) {
        if (AuthenticationHelper.isAuthenticated()) {
            // Skips the access controller; only authentication matters for account settings.
            context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url));
        } else {
            show(new AccessDialogBuilder.Login(url, null), onClick(url, Outcome.LOG_IN, Outcome.NOTHING));
        }
    }

    /**
     * Asks a user who is not signed in to sign in.
     *
     * @param optional  true: the user may go on without signing in and is asked only once for the
     *                  sync key; false: the user must sign in
     * @param syncKey   the app setting that records that the user was asked
     * @param destinationUrl the page the user is on the way to, or null
     * @param arguments the page's arguments, or null
     */
    @SuppressWarnings("deprecation")
    public void redirectToLoginPage(boolean optional, String syncKey, String destinationUrl, Bundle arguments) {
        // Nothing is shown to a user who is already signed in.
        if (AuthenticationHelper.isAuthenticated()) {
            return;
        }
        // An optional prompt uses LoginToSync, whose build may return null; show skips the dialog
        // in that case.
        AccessDialogBuilder builder = optional
                ? new AccessDialogBuilder.LoginToSync(syncKey, destinationUrl, arguments, null)
                : new AccessDialogBuilder.Login(destinationUrl, arguments);
        show(builder, onClick(destinationUrl, Outcome.LOG_IN, Outcome.NOTHING));
    }

    private void show(AccessDialogBuilder builder, DialogOnClickListener listener) {
        builder.setOnClickDelegate(listener);
        DialogFragment dialog = builder.build();
        // LoginToSync builds nothing for a key the user was already asked about.
        if (dialog != null) {
            // Every access dialog uses the same tag "access_dialog" in the fragment manager.
            dialog.show(getFragmentManager(), "access_dialog");
        }
    }

    /**
     * Captures the URL for both buttons; with a null URL only NOTHING or LOG_IN outcomes are used,
     * so the URL is never read.
     */
    private DialogOnClickListener onClick(final String url, final Outcome positive, final Outcome negative) {
        return new DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                run(positive, url);
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                run(negative, url);
            }
        };
    }

    private void run(Outcome outcome, String url) {
        // LOG_IN depends on the hosting activity being a GuideActivity, since its logIn method
        // starts the sign-in.
        if (outcome == Outcome.LOG_IN) {
            ((GuideActivity) getActivity()).logIn();
        } else if (outcome == Outcome.OPEN) {
            // Opens without checking access again; the dialog's choice already decided it.
            open(url);
        }
    }

    /**
     * Starts the screen of the URL: web, PDF, mail and phone URLs in the app that takes them, nx://
     * URLs in this app's screen for their host; a URL no screen takes shows the invalid-link
     * dialog.
     */
    private void open(String url) {
        FragmentActivity activity = getActivity();
        IntentBuilder builder = new IntentBuilder();
        NavigationType type = NavigationType.typeForUrl(url);
        try {
            if (type == NavigationType.WEB || type == NavigationType.PDF || type == NavigationType.EMAIL
                    || type == NavigationType.TEL) {
                activity.startActivity(builder.buildIntentFromUrl(activity, url));
            } else if (type == NavigationType.INVALID && !IntentBuilder.isFlaggedOff(url)) {
                SimpleAlertDialogBuilder.showInvalidURLDialog(activity);
            } else {
                activity.startActivity(builder.buildBaseActivityIntentFromNxUrl(activity, url));
            }
        } catch (NullIntentException e) {
            // A PDF opens once downloaded; any other URL here has no app to take it.
            CCLogger.log(TAG, "open", "No intent for " + url);
        }
    }
}

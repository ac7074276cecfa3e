/*
 * Decides what a user must do before opening a navigation URL for the selected event.
 * getAuthenticationAction gathers the current facts (invite-only event, locked content, login
 * state, attendee membership, whether the URL targets the attendee list). It packs them into an
 * AccessMask and looks the mask up in a static table filled when the class loads. Combinations
 * missing from the table mean PROCEED_TO_CONTENT. The locked flag comes from the caller's
 * LaunchItem, a LockedContentVerifier context, or a database lookup by URL, and a blocked user
 * asked to register is told REMOVED_FROM_EVENT instead.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.Map;

public class NavigationAccessController {
    private static final String TAG = NavigationAccessController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /**
     * Shared by all instances; keys compare by their packed mask, so two AccessMasks built from
     * the same six flags find the same entry, and putting a key again overwrites its action.
     */
    private static Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<AccessMask, AuthenticationAction>();

    private AuthenticationFactors authenticationFactors = new AuthenticationFactors();

    /**
     * REMOVED_FROM_EVENT and SIGN_UP_TO_PROCEED appear in no table entry; REMOVED_FROM_EVENT only
     * arises from the blocked-user check after the lookup.
     */
    public static enum AuthenticationAction {
        PROCEED_TO_CONTENT,
        MUST_LOGIN_TO_PROCEED,
        MUST_REGISTER_TO_PROCEED,
        OPTIONALLY_REGISTER_TO_PROCEED,
        MUST_BE_INVITED_TO_PROCEED,
        SIGN_UP_TO_PROCEED,
        REMOVED_FROM_EVENT
    }

    static {
        initAccessConditions();
    }

    /**
     * Get the authentication action based on current conditions.
     *
     * @param urlString - the url to check.
     * @param launchItem The launch item for the given urlString.  If null, one will be retrieved directly.
     * @return The authentication action based on all relevant factors.
     */
    public final AuthenticationAction getAuthenticationAction(String urlString, Context theContext, LaunchItem launchItem){

        if (DEBUG) {
            CCLogger.log(TAG, "getAuthenticationAction", String.format("urlString = %s", urlString));
        }

        // Stays the answer when no event is active, so access control is skipped entirely without
        // a selected event.
        AuthenticationAction action = AuthenticationAction.PROCEED_TO_CONTENT;

        if( ActiveEventHelper.getActiveEvent( theContext ) != null ){

            final boolean isInviteOnly = isEventInviteOnly();
            boolean isLocked = false;
            final boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
            final boolean isAttendeeUser = isUserOnAttendeeList();
            // Stays false, so every lookup made from this method has the organizer bit clear.
            boolean isOrganizerOrAdmin = false;

	        final User user = User.getInstance();
            // Read up front but used only after the table lookup, to turn MUST_REGISTER_TO_PROCEED
            // into REMOVED_FROM_EVENT.
            final boolean isBlockedFromEvent = user.isBlockedFromEvent( Event.getSelectedEventOid() );

            // Without a launch item, the URL passed through NavigatorUrl.strip with "context" is
            // used to find the locked state: a verifier context is asked first, the database is
            // the fallback.
            if( launchItem == null ){
                final String urlStringToFind = NavigatorUrl.strip(urlString, "context");
                if (theContext instanceof LockedContentService.LockedContentVerifier) {
                    try {
                        isLocked = ((LockedContentService.LockedContentVerifier) theContext).isLocked(urlStringToFind);
                    } catch (LockedContentService.InitializationError initializationError) {
                        CCLogger.warn(TAG, "getAuthenticationAction",
                                "Unable to verify locked content from the LockedContentService, falling back to database access - "
                                        + initializationError.getMessage());
                        // If the verifier cannot answer, the database lookup decides; isLocked
                        // stays false unless a launch item is found.
                        launchItem = getLaunchItem(urlStringToFind);
                    }
                } else {
                    launchItem = getLaunchItem(urlStringToFind);
                }
            }

            // A launch item, passed in or found by URL, overrides any verifier answer; when the
            // verifier answered, launchItem is still null here and its result stands.
            if( launchItem != null ){
                isLocked = launchItem.isLocked();
            }

            action = authenticationFactors.getAuthenticationAction( isInviteOnly, isLocked, isAuthenticated, isAttendeeUser, isOrganizerOrAdmin, urlString );

            switch( action ){

                case MUST_REGISTER_TO_PROCEED:

                    if( isBlockedFromEvent ){
                        action = AuthenticationAction.REMOVED_FROM_EVENT;
                    }
                    break;

                case MUST_LOGIN_TO_PROCEED:
                    // fall-through deliberately
                case REMOVED_FROM_EVENT:
                    // fall-through deliberately
                case SIGN_UP_TO_PROCEED:
                    // fall-through deliberately
                case PROCEED_TO_CONTENT:
                    // fall-through deliberately
                case MUST_BE_INVITED_TO_PROCEED:
                    // fall-through deliberately
                case OPTIONALLY_REGISTER_TO_PROCEED:
                    // fall-through deliberately
                default:
                    break;
            }

            if (DEBUG) {
                CCLogger.log(TAG, "getAuthenticationAction", String.format("urlString = %s, authentication action = %s", urlString, action));
            }

        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "getAuthenticationAction", "Skipping access control since no event is selected currently");
            }
        }

        return action;
    }

    /**
     * Retrieves the launch item for the given navigator URL.
     * @param urlStringToFind The URL to search for a corresponding cd launch item.
     * @return Null if no corresponding launch item is found.
     */
    private LaunchItem getLaunchItem(String urlStringToFind) {
        LaunchItem launchItem;
        launchItem = LaunchItem.findFirstByField(LaunchItem.class, "url", urlStringToFind);
        return launchItem;
    }

    public static boolean isEventInviteOnly(){
        Event event = Event.getSelectedEvent();
        return event != null && event.isInviteOnly();
    }

    public static boolean canUserJoinAttendeeList(){

        Event event = Event.getSelectedEvent();
        return (event == null) ? false : !(!AuthenticationHelper.isAuthenticated() && Event.getSelectedEvent().isInviteOnly()) && !isUserOnAttendeeList() && !Event.getSelectedEvent().isInviteOnly();
    }

    public static boolean isUserOnAttendeeList(){

        boolean isAttendee = false;

        final Event selectedEvent = Event.getSelectedEvent();
        if( selectedEvent != null ) {
            final User user = User.getInstance();
            // Needs a user instance, a logged-in session and a link to the selected event's oid,
            // so an unauthenticated user is never an attendee; that is why every unauthenticated
            // table row has attendee false.
            isAttendee = ( user != null && AuthenticationHelper.isAuthenticated() && user.isAssociatedWithEvent(selectedEvent.getOid()));
        }

	    return isAttendee;
    }

    /**
     * Public and re-runnable; since put overwrites, a second call rebuilds the same entries rather
     * than adding more.
     */
    public static void initAccessConditions(){
        initAuthenticated();
        initUnauthenticated();
    }

    /**
     * Unauthenticated rows: locked content always needs login; otherwise content opens, except the
     * attendee list of an open event, which offers optional registration, e.g.
     * (false,false,false,false,false,true) packs to 0x000001 and maps to
     * OPTIONALLY_REGISTER_TO_PROCEED.
     */
    private static void initUnauthenticated(){
        //unauth cases                 loggedIn  inviteOnly  lockedContent  attendee  organizerOrAdmin  isAttendeeList
        accessConditionMap.put(new AccessMask(false,   false,    false,        false,     false,         false),                        AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(false,   false,    false,        false,     false,         true),                         AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);
        accessConditionMap.put(new AccessMask(false,   false,    true,         false,     false,         false),                        AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        accessConditionMap.put(new AccessMask(false,   false,    true,         false,     false,         true),                         AuthenticationAction.MUST_LOGIN_TO_PROCEED);

        accessConditionMap.put(new AccessMask(false,   true,     false,        false,     false,         false),                        AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(false,   true,     false,        false,     false,         true),                         AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(false,   true,     true,         false,     false,         false),                        AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        accessConditionMap.put(new AccessMask(false,   true,     true,         false,     false,         true),                         AuthenticationAction.MUST_LOGIN_TO_PROCEED);
    }

    /**
     * Authenticated non-attendees need registration for locked content of an open event and an
     * invitation for locked content of an invite-only one; only the attendee-list URL of an open,
     * unlocked event offers optional registration. Attendee rows cover only open, unlocked events.
     */
    private static void initAuthenticated(){
        //auth cases                   loggedIn  inviteOnly  lockedContent  attendee  organizerOrAdmin  isAttendeeList
        accessConditionMap.put(new AccessMask(true,    false,    false,        false,     false,         false),                        AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(true,    false,    false,        false,     false,         true),                         AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);

        accessConditionMap.put(new AccessMask(true,    false,    false,        true,      false,         false),                        AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(true,    false,    false,        true,      false,         true),                         AuthenticationAction.PROCEED_TO_CONTENT); 

        accessConditionMap.put(new AccessMask(true,    false,    true,         false,     false,         false),                        AuthenticationAction.MUST_REGISTER_TO_PROCEED); 
        accessConditionMap.put(new AccessMask(true,    false,    true,         false,     false,         true),                         AuthenticationAction.MUST_REGISTER_TO_PROCEED);         

        accessConditionMap.put(new AccessMask(true,    true,     false,        false,     false,         false),                        AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(true,    true,     false,        false,     false,         true),                         AuthenticationAction.PROCEED_TO_CONTENT);

        accessConditionMap.put(new AccessMask(true,    true,     true,         false,     false,         false),                        AuthenticationAction.MUST_BE_INVITED_TO_PROCEED); 
        accessConditionMap.put(new AccessMask(true,    true,     true,         false,     false,         true),                         AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);         
    }

    /**
     * Packs the six access flags into one int so they can serve as a HashMap key; both equality
     * and hash come from that int.
     */
    private static class AccessMask {
        private int mask;

        /**
         * Callers must pass flags in this order; the table columns and AuthenticationFactors
         * follow it.
         */
        public AccessMask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer, boolean isAttendeeList) {
            mask = generateBitmask(isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer, isAttendeeList);
        }

        protected int getMask() {
            return mask;
        }

        @Override
        public int hashCode() {
            // Hash equals the mask, which keeps it consistent with equals.
            return mask;
        }

        public String toString() {
            return maskToString(mask);
        }

        /**
         * Each flag sets a 1 in its own hex digit, so flags never overlap and the mask reads as
         * six 0/1 digits in parameter order: logged in, invite-only and locked give 0x111000.
         */
        private Integer generateBitmask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer, boolean isAttendeeList) {
            int bitmask = 0;

            if (isLoggedIn) {
                bitmask |= 0x100000;
            }
            if (isInviteOnly) {
                bitmask |= 0x10000;
            }
            if (isLocked) {
                bitmask |= 0x1000;
            }
            if (isAttendee) {
                bitmask |= 0x100;
            }
            if (isOrganizer) {
                bitmask |= 0x10;
            }
            if (isAttendeeList) {
                bitmask |= 0x1;
            }

            return bitmask;
        }

        private String maskToString(int mask) {
            return "isLoggedIn=" + isLoggedIn(mask) +
                    " isInviteOnly=" + isInviteOnly(mask) +
                    " isLocked=" + isLocked(mask) +
                    " isAttendee=" + isAttendee(mask) +
                    " isOrganizer=" + isOrganizer(mask) +
                    " isAttendeeList=" + isAttendeeList(mask);
        }

        private boolean isLoggedIn(int mask) {
            int result = mask & 0x100000;
            return result == 0x100000;
        }

        private boolean isInviteOnly(int mask) {
            int result = mask & 0x10000;
            return result == 0x10000;
        }

        private boolean isLocked(int mask) {
            return (mask & 0x1000) == 0x1000;
        }

        private boolean isAttendee(int mask) {
            return (mask & 0x100) == 0x100;
        }

        private boolean isOrganizer(int mask) {
            return (mask & 0x10) == 0x10;
        }

        private boolean isAttendeeList(int mask) {
            int result = mask &= 0x1;
            return result == 0x1;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual;

            // Anything that is not an AccessMask falls back to Object identity, which is false for
            // a different object.
            if (o instanceof AccessMask) {
                AccessMask that = (AccessMask) o;
                isEqual = (that.getMask() == this.getMask());
            } else {
                isEqual = super.equals(o);
            }

            return isEqual;
        }
    }

    private class AuthenticationFactors {
        public AuthenticationAction getAuthenticationAction(boolean inviteOnlyEvent, boolean lockedContent, boolean isAuthenticated, boolean isOnAttendeeList, boolean isOrganizerOrAdmin, String urlString) {
            AuthenticationAction action;
            AccessMask currentConditions = new AccessMask(isAuthenticated, inviteOnlyEvent, lockedContent, isOnAttendeeList, isOrganizerOrAdmin, (urlString != null && urlString.startsWith("nx://attendees")));

            action = accessConditionMap.get(currentConditions);

            // Any combination absent from the table, such as an authenticated attendee viewing
            // locked content (0x101100), lets the user through.
            if (action == null) {
                action = AuthenticationAction.PROCEED_TO_CONTENT;
            }

            if (DEBUG) {
                CCLogger.log(TAG, "AuthenticationFactors.getAuthenticationAction: ", String.format("action = %s, conditions=[%s]", action, currentConditions));
            }

            return action;
        }
    }
}

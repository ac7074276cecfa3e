/*
 * Declares the contract that a Context implements to say whether a page URL is locked, and the
 * checked exception it throws until that is known. Callers must therefore handle "not known yet"
 * apart from locked and unlocked.
 */
package com.pelnenix.bearing.client.navigation;

/**
 * The source of which pages are locked, that a screen may offer in place of the launch items'
 * auth_required (see NavigationAccessController).
 */
public class LockedContentService {

    /**
     * Implemented by a Context that knows which of its pages are locked.
     */
    public interface LockedContentVerifier {
        /**
         * @return whether the page of the URL needs the user to sign in
         * @throws InitializationError when the answer is not known yet
         */
        boolean isLocked(String url) throws InitializationError;
    }

    /**
     * Thrown while the locked pages are not known yet.
     */
    public static class InitializationError extends Exception {
        public InitializationError(String message) {
            super(message);
        }
    }
}

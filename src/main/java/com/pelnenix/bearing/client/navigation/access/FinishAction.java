package com.pelnenix.bearing.client.navigation.access;

/**
 * What to do when the user doesn't get to their destination; an access dialog builder may carry
 * one (none is given anywhere yet).
 */
public interface FinishAction {
}

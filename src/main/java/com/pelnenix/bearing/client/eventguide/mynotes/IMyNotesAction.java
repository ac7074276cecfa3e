/*
 * Two callbacks: one requests a login, the other signals that notes were deleted.
 */
package com.pelnenix.bearing.client.eventguide.mynotes;

public interface IMyNotesAction {
    void login();

    void onNotesDeleted();
}

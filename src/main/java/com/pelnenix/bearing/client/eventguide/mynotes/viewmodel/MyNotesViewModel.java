/*
 * Owns the selection of notes the screen may delete and carries out their deletion, reporting back
 * through the IMyNotesAction given at construction. The fragment and the adapter work on this one
 * shared deletion handler.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.viewmodel;

import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;

/**
 * The state of the notes screen: the notes selected for deletion, and their deletion.
 */
public class MyNotesViewModel {

    private final ListItemSelectionHandler<CompassItem> deletionHandler = new ListItemSelectionHandler<CompassItem>();
    private final IMyNotesAction action;

    /**
     * @param action told when the selected notes were deleted
     */
    public MyNotesViewModel(IMyNotesAction action) {
        this.action = action;
    }

    /** @return the notes selected for deletion */
    public ListItemSelectionHandler<CompassItem> getDeletionHandler() {
        return deletionHandler;
    }

    /**
     * Marks the selected notes deleted (a change of the user, for the sync to send), clears the
     * selection and tells the screen.
     */
    public void deleteSelectedNotes() {
        for (CompassItem note : deletionHandler.getSelectedItems()) {
            // Deletion only sets the status field and saves the note.
            note.put("status", CompassItem.Status.deleted.name());
            note.setUpdatedBy("C");
            note.save();
        }
        // Cleared only after the loop has gone through getSelectedItems.
        deletionHandler.clear();
        action.onNotesDeleted();
    }
}

/*
 * Loads one note, shows its message in a text box and, on Save, writes the edited text back, tags
 * the change, stores it and broadcasts ACTION_NOTE_SAVED locally so the notes list reloads. The
 * note comes from the parcelable extra first and from the oid extra second; with neither, the
 * activity finishes at once. save relies on onCreate having set both note and noteText.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The note editor (nx://editNote?oid=): edits the text of the note handed over in the extra
 * compass_item_tag (or, without one, the note with the oid) and saves it.
 */
public class NoteEditActivity extends GuideActivity {

    /** Broadcast (local) after a note was saved. */
    public static final String ACTION_NOTE_SAVED = "com.pelnenix.NOTE_SAVED";
    /** The extra holding the note to edit. */
    public static final String EXTRA_NOTE = "compass_item_tag";

    private CompassItem note;
    private EditText noteText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        note = getIntent().getParcelableExtra(EXTRA_NOTE);
        if (note == null) {
            note = SyncObject.findFirstByOid(CompassItem.class, getIntent().getStringExtra("oid"));
        }
        // Neither source gave a note: close before inflating anything, so the Save button never
        // exists with a null note.
        if (note == null) {
            finish();
            return;
        }
        setTitle(R.string.my_notes_edit_title);
        getLayoutInflater().inflate(R.layout.my_notes_edit_layout, (ViewGroup) findViewById(R.id.container));
        noteText = (EditText) findViewById(R.id.my_notes_edit_text);
        noteText.setText(note.getMessage());
        findViewById(R.id.my_notes_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Saves the text as the note's message (a change of the user, for the sync to send), tells the
     * notes list and closes the editor.
     */
    void save() {
        note.put("message", noteText.getText().toString());
        // The "C" marker is set before save() so the stored change carries it.
        note.setUpdatedBy("C");
        note.save();
        // Sent before finish so the list fragment, which listens for this action from its onCreate
        // on, reloads while the editor closes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_NOTE_SAVED));
        finish();
    }
}

/*
 * Drives the My Notes screen through an AppHost. Setup opens the event, saves two notes in local
 * storage (one active, one with status "deleted"), opens the screen by deep link and waits until
 * exactly two rows show, so the deleted note is expected to be left out. The keynote note that the
 * tests read back is not created in this class; it must already exist once AppFixture.openEvent
 * has run. Tests check row order and text, open either the linked item or the editor, select and
 * delete notes through the action menu, and share by e-mail. They confirm saves and deletes by
 * reading the stored CompassItem records.
 */
package com.pelnenix.bearing.client.eventguide.mynotes;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.NoteEditActivity;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My Notes (nx://myNotes) with the sample note on the keynote, a newer note on Hall A and a
 * deleted note.
 */
@RunWith(RobolectricTestRunner.class)
public class MyNotesTest {

    /**
     * Field initialisers run for each test, because JUnit builds a new instance per test method,
     * so no host state carries over between tests.
     */
    private final AppHost host = new AppHost();
    private Activity notes;
    private RecyclerView list;

    @Before
    public void openNotes() {
        // Runs before the notes are saved and the screen is opened; the list later expects the
        // keynote note, which only this call can provide.
        AppFixture.openEvent();
        note("note-hall", "Bring a jacket.", null);
        // The deleted note is saved so the two-row wait below proves that deleted notes are
        // filtered from the list.
        note("note-gone", "Deleted long ago.", "deleted");
        notes = host.open("nx://myNotes");
        list = (RecyclerView) notes.findViewById(android.R.id.list);
        // The list loads asynchronously; two rows means the Hall A note plus the keynote note,
        // with the deleted one excluded.
        AppFixture.waitFor(() -> texts(R.id.cc_my_notes_text).size() == 2);
    }

    /** The notes, newest first; the context line opens the item, the rest of a card the editor, which saves. */
    @Test
    public void listsNotesAndOpensTheirItemOrEditor() {
        // The note saved during setup is the newer one, so it comes first.
        assertEquals(List.of("Bring a jacket.", "Ask about the workshop rules."), texts(R.id.cc_my_notes_text));
        // The context line shows the linked entity's name; both notes saved here point at location
        // loc-hall-a.
        assertEquals(List.of("Hall A", "Opening Keynote"), texts(R.id.cc_my_notes_context));

        // Row 1 is the keynote note; tapping its context line opens the detail screen of the
        // activity it is attached to.
        AppHost.rows(list).get(1).findViewById(R.id.cc_my_notes_context).performClick();
        host.runUntilIdle();
        assertEquals("nx://detail?tableName=activities&oid=act-keynote", host.currentActivity().getIntent().getDataString());

        // Tapping the note text on the same row opens NoteEditActivity instead of the item.
        AppHost.rows(list).get(1).findViewById(R.id.cc_my_notes_text).performClick();
        host.runUntilIdle();
        Activity editor = host.currentActivity();
        assertTrue(editor instanceof NoteEditActivity);
        ((EditText) editor.findViewById(R.id.my_notes_edit_text)).setText("Ask about the prizes.");
        editor.findViewById(R.id.my_notes_edit_save).performClick();
        assertTrue(editor.isFinishing());
        // The list refreshes asynchronously after the editor finishes, so the test waits before
        // checking the stored message.
        AppFixture.waitFor(() -> texts(R.id.cc_my_notes_text).contains("Ask about the prizes."));
        assertEquals("Ask about the prizes.", SyncObject.findFirstByOid(CompassItem.class, "note-keynote").getMessage());
    }

    /** A long press selects a note; then a tap selects another instead of opening it; the menu deletes both. */
    @Test
    public void deletesSelectedNotes() {
        // A long press on row 0 starts selection; the following tap on another view of row 1 adds
        // that note to the selection instead of opening anything, as the unchanged current
        // activity shows.
        AppHost.rows(list).get(0).findViewById(R.id.cc_my_notes_text).performLongClick();
        AppHost.rows(list).get(1).findViewById(R.id.cc_my_notes_time_elapsed).performClick();
        host.runUntilIdle();
        assertSame(notes, host.currentActivity());
        assertTrue(AppHost.rows(list).get(1).findViewById(R.id.cc_my_notes_card_container).isSelected());

        shadowOf(notes).clickMenuItem(R.id.action_my_notes_delete);
        // Deleting both notes empties the list, but the stored keynote record is kept with status
        // "deleted" rather than removed.
        AppFixture.waitFor(() -> AppHost.rows(list).isEmpty());
        assertEquals("deleted", SyncObject.findFirstByOid(CompassItem.class, "note-keynote").getAsString("status"));
    }

    /** The menu's share puts the notes' subject and HTML body into an e-mail intent. */
    @Test
    public void sharesNotesByEmail() {
        shadowOf(notes).clickMenuItem(R.id.action_my_notes_share);
        // The started activity carries the real e-mail intent in EXTRA_INTENT, the way
        // Intent.createChooser wraps its target.
        Intent email = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("My notes from Winter Summit 2027", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The body is HTML: each note sits between double line breaks, and a note's item is
        // written as an anchor to its page in the web guide.
        assertTrue(body, body.contains("<br><br>Bring a jacket.<br><br>") && body.contains(
                "<a href=\"https://guide.eventservice.example/Summit/activity/act-keynote\">Opening Keynote</a>"));
    }

    /**
     * Saves a note attached to location loc-hall-a with share type NOTE; a null status leaves the
     * note listed, as the two-row wait in setup shows.
     */
    private static void note(String oid, String message, String status) {
        CompassItem note = new CompassItem();
        note.setOid(oid);
        note.put("entity_table_name", "locations");
        note.put("entity_record_oid", "loc-hall-a");
        note.put("share_type", "NOTE");
        note.put("status", status);
        note.put("message", message);
        note.save();
    }

    /**
     * Reads the text of one view id from every row in row order; a row without that id would throw
     * a NullPointerException.
     */
    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View row : AppHost.rows(list)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}

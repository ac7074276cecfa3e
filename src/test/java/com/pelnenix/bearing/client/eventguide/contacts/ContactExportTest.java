/*
 * Checks the export from My Contacts into the phone's contacts. PhoneContacts is registered under
 * the contacts authority as the phone's provider, so the exporter's reads and writes land in an
 * in-memory SQLite database. The test opens the contacts screen, picks export from its menu,
 * selects rows and presses the export button, and phoneNames reads the written names back through
 * the content resolver. The provider keeps its tables for the whole test, so the second export
 * finds the first one's row, and that is what brings up the duplicate dialog.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import hub.ContactEndpoints;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactExportTest {

    /**
     * Exporting Ben writes him to the phone's contacts; exporting Ben and Dora then offers Ben as
     * a duplicate, and only Dora is written when he is not picked again.
     */
    @Test
    public void exportsSelectedContactsOnceEach() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        ContactEndpoints.reset();
        Contact dora = new Contact();
        dora.setFirstName("Dora");
        dora.setLastName("Extra");
        dora.setDisplayEmail("dora@air.example");
        dora.setStatus(Contact.Status.accepted);
        dora.save();
        // Registering under ContactsContract.AUTHORITY routes every contacts URI the exporter uses
        // to PhoneContacts; both permissions are granted so that the export's permission checks
        // pass.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        AppHost host = new AppHost();
        Activity activity = host.open("nx://contacts");
        shadowOf(activity).clickMenuItem(R.id.action_contacts_export);
        // Runs the work the menu click posted, which brings up the list of contacts to export.
        host.runUntilIdle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Two rows: Ben from the event's data and Dora saved above.
        AppFixture.waitFor(() -> list.getCount() == 2);
        assertEquals("Ben Sample", list.getItemAtPosition(0));

        // Tapping row 0 selects Ben; the selection stays, so the later tap on row 1 adds Dora to
        // it.
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.contacts_export_button).performClick();
        AppFixture.waitFor(() -> "1 contacts exported.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Ben Sample"), phoneNames());

        // Both exports show the same toast text, so the old toast is cleared first; otherwise the
        // second wait would pass at once.
        ShadowToast.reset();
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.contacts_export_button).performClick();
        AppFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog duplicates = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ben is the only duplicate because the first export wrote him; Dora is new.
        assertEquals(1, duplicates.getListView().getCount());
        assertEquals("Ben Sample", duplicates.getListView().getItemAtPosition(0));
        // Confirming without ticking Ben in the dialog leaves him out, so only Dora is written and
        // the toast counts 1 again.
        duplicates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitFor(() -> "1 contacts exported.".equals(ShadowToast.getTextOfLatestToast()));
        // phoneNames sorts by _id, so Ben, written first, comes before Dora.
        assertEquals(List.of("Ben Sample", "Dora Extra"), phoneNames());
    }

    /** @return the names of the phone's contacts, in the order they were written */
    private static List<String> phoneNames() {
        List<String> names = new ArrayList<>();
        // Reads data1 of the name rows, which for StructuredName holds the display name; sorting
        // by _id gives insertion order because SQLite assigns the ids.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"data1"}, "mimetype = ?",
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, "_id")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * The phone's contacts: groups, raw contacts and their data rows (each raw contact its own
     * contact), in a database in memory.
     */
    public static class PhoneContacts extends ContentProvider {

        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens a database in memory that lives as long as this provider, so rows
            // written by the first export are still there for the second.
            db = SQLiteDatabase.create(null);
            // The tables have only the columns listed here, and queries go to SQLite unchanged, so
            // a query naming any other column fails.
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
            // data1 to data15 as TEXT are the generic columns that ContactsContract data rows use
            // for every mimetype.
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(")").toString());
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment names the table, so a URI ending in /data reads the data
            // table; no group by or having is passed.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only data rows carry raw_contact_id. Copying it into contact_id makes each raw
            // contact its own contact, so a name row of raw contact 3 gets contact 3.
            if (values.containsKey("raw_contact_id")) {
                values.put("contact_id", values.getAsLong("raw_contact_id"));
            }
            // The row id SQLite assigns is appended to the given URI as the new row's URI.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }
}

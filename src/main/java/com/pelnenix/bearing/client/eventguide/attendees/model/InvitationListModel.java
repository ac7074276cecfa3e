/*
 * Queries the attendee list one page at a time and turns every page into rows and section headers
 * that extend one list. loadWithMore builds the selection and the page URI, adds the page cursor
 * to mergeCursor and hands it to initPositionTracker. That method appends rows to rows and header
 * strings to the section headers, and records both sets of indexes in the position tracker, which
 * getItem reads back. hasMore decides from the state and lastPageFull whether another page
 * follows. cleanDuplicate gives a copy with the same filters but nothing loaded.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attendees on the attendee list, read page by page from AttendeeContentProvider in sort_index
 * order, optionally narrowed by a search term and without some attendees. Each row is a
 * JSONObject of the attendee's columns plus "ordered_display_name" (the name in the event's
 * attendee order); rows are grouped under the first letter of their sort_index. A next page is a
 * shallow clone sharing the cursor, tracker and rows, so it extends the same list.
 */
public class InvitationListModel extends CursorModel<List<JSONObject>>
        implements ISectionedModel, PagedListLoader.PagedModel, Cloneable {

    private static final String TAG = InvitationListModel.class.getSimpleName();
    /**
     * Rows per page; a page that returns exactly this many is taken to mean more may follow.
     */
    private static final int PAGE_SIZE = 25;
    private static final String[] COLUMNS = {"oid", "contact_id", "first_name", "last_name", "suffix", "display_name",
            "job_title", "organization_name", "city", "avatar_url", "is_public"};
    /**
     * COALESCE keeps a missing first or last name from turning the whole concatenation into NULL,
     * so a search across both names, such as "Ann Smith", can still match.
     */
    private static final String[] SEARCH_FIELDS = {"COALESCE(a.first_name, '') || ' ' || COALESCE(a.last_name, '')",
            "a.display_name", "a.job_title", "a.organization_name"};

    /**
     * Maps a regular expression to its replacement header; sectionHeader tries the entries in
     * insertion order.
     */
    private final Map<String, String> headerReplacements = new LinkedHashMap<String, String>();
    private String query;
    /**
     * Never null, because setExclusions turns null into an empty list, so loadWithMore can call
     * isEmpty on it.
     */
    private List<String> exclusions = new ArrayList<String>();
    /**
     * Holds every page cursor added so far; isClosed and hasCursor report its state.
     */
    private MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
    /**
     * Rows of all loaded pages; the tracker's data entries are indexes into this list.
     */
    private List<JSONObject> rows = new ArrayList<JSONObject>();
    /**
     * Set by each loadWithMore; it becomes false once a page comes back short or the query fails.
     */
    private boolean lastPageFull;

    /**
     * Shows the header instead of a section header matching the regular expression.
     */
    public void replaceHeader(String regex, String header) {
        headerReplacements.put(regex, header);
    }

    /**
     * Narrows the list to the attendees whose name, job or organization contains the text.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Leaves the attendees with these oids out.
     */
    public void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions == null ? new ArrayList<String>() : exclusions;
    }

    @Override
    public void loadWithMore(boolean more) {
        List<String> args = new ArrayList<String>();
        // Attendees with no visibility value are shown; only an explicit 'f' hides one.
        StringBuilder selection = new StringBuilder("COALESCE(a.visible_on_attendee_list, 't') != 'f'");
        if (!TextUtils.isEmpty(query)) {
            selection.append(" AND (");
            for (int i = 0; i < SEARCH_FIELDS.length; i++) {
                // One argument is added per search field in the same order, so the four search
                // arguments come first in args and line up with the four statements before any
                // exclusion oids.
                selection.append(i > 0 ? " OR " : "").append(SEARCH_FIELDS[i]).append(DatabaseQueryHelper.getBoundedLikeStatement());
                args.add(DatabaseQueryHelper.getBoundedLikeValue(query));
            }
            selection.append(")");
        }
        // Adds one placeholder per excluded oid, bound from the args that follow the search
        // arguments.
        if (!exclusions.isEmpty()) {
            selection.append(" AND a.oid NOT IN (")
                    .append(StringUtility.questionMarksSeperatedByDelimiter(exclusions.size(), ",")).append(")");
            args.addAll(exclusions);
        }
        // The limit is fixed, and the offset comes from getRecordCount(), so each request
        // continues after the records already counted.
        Uri uri = AttendeeContentProvider.getUri("list").buildUpon()
                .appendQueryParameter("limit", String.valueOf(PAGE_SIZE))
                .appendQueryParameter("offset", String.valueOf(getRecordCount())).build();
        // Ordering by oid after sort_index gives attendees with equal sort_index a fixed order, so
        // LIMIT/OFFSET pages neither repeat nor skip one.
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(uri,
                AttendeeContentProvider.getProjection(COLUMNS), selection.toString(), args.toArray(new String[0]),
                "a.sort_index, a.oid");
        // Example with 60 matches: pages of 25, 25 and 10 rows, and the third sets this to false.
        // With exactly 50 matches, a third, empty page is needed before paging stops.
        lastPageFull = cursor != null && cursor.getCount() == PAGE_SIZE;
        mergeCursor.add(cursor);
        initPositionTracker(cursor);
        // A null cursor sets the error state, which also makes hasMore false.
        setState(cursor == null ? ModelState.error : ModelState.loaded);
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {
        PositionTracker positions = getPositionTracker();
        // A failed query adds nothing to the rows or the tracker.
        if (cursor == null) {
            return;
        }
        // Read once per page, so a change of sort order shows only in pages loaded afterwards.
        boolean lastNameFirst = Attendee.AttendeeSortOrder.get() == Attendee.AttendeeSortOrder.LAST_NAME;
        List<String> headers = getSectionHeaders();
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            try {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Null columns are left out, so optString below yields "" for them.
                    if (!cursor.isNull(i)) {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                String first = row.optString("first_name");
                String last = row.optString("last_name");
                // Example: first "Ann" and last "Smith" give "Smith, Ann" in last-name order and
                // "Ann Smith" otherwise. With only "Ann", the result is "Ann" in either order,
                // because the last-name form needs both names and trim drops the space.
                row.put("ordered_display_name", lastNameFirst && !first.isEmpty() && !last.isEmpty()
                        ? last + ", " + first : (first + " " + last).trim());
            } catch (JSONException e) {
                // A row that fails keeps the columns put so far and is still added.
                CCLogger.error(TAG, "initPositionTracker", "Unable to read attendee row", e);
            }
            String header = sectionHeader(row.optString("sort_index"));
            // A header is added only when it differs from the last one. Rows arrive sorted and the
            // headers persist across pages, so a letter that continues from the previous page gets
            // no second header.
            if (headers.isEmpty() || !headers.get(headers.size() - 1).equals(header)) {
                // The tracker stores the header's index into headers here and the row's index into
                // rows below; getItem resolves positions through these same indexes.
                positions.addHeader(headers.size());
                headers.add(header);
            }
            positions.addData(rows.size());
            rows.add(row);
        }
    }

    private String sectionHeader(String sortIndex) {
        // An empty or missing sort_index gives the empty header; any other value gives its first
        // character, upper-cased in the default locale.
        String header = sortIndex.isEmpty() ? "" : sortIndex.substring(0, 1).toUpperCase(Locale.getDefault());
        for (Map.Entry<String, String> replacement : headerReplacements.entrySet()) {
            // String.matches tests the whole header, and each later entry sees the header as
            // already replaced; with ("[0-9]", "#") a "7" becomes "#".
            if (header.matches(replacement.getKey())) {
                header = replacement.getValue();
            }
        }
        return header;
    }

    @Override
    public Object getItem(int position) {
        // Before the first page the tracker is null, and every position gives null.
        if (tracker == null || position >= tracker.size()) {
            return null;
        }
        // Header positions give a String and data positions give a JSONObject;
        // getHeaderStringForPosition relies on that difference.
        return tracker.isHeader(position) ? getSectionHeaders().get(tracker.get(position)) : rows.get(tracker.get(position));
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Object item = getItem(position);
        return item instanceof String ? (String) item : null;
    }

    @Override
    public boolean hasMore() {
        // A page not yet loaded, or still loading, counts as more; after a load, only a full last
        // page does.
        return getState() == ModelState.needsReload || getState() == ModelState.loading
                || (getState() == ModelState.loaded && lastPageFull);
    }

    @Override
    public void broadcastPageLoad() {
        // One broadcast per page: the state is loading until the page is in.
        if (getState() != ModelState.loading) {
            setState(ModelState.loading);
            Intent intent = new Intent("com.pelnenix.listPageFired");
            intent.setData(getDetailListUri());
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void broadcastPageEnd() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.listFullyLoaded"));
    }

    @Override
    public Uri getDetailListUri() {
        return AttendeeContentProvider.getUri("list");
    }

    @Override
    public PagedListLoader.PagedModel getNextPage() {
        try {
            // Null ends paging, both when hasMore is false and when cloning fails.
            return hasMore() ? (PagedListLoader.PagedModel) clone() : null;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        InvitationListModel model = (InvitationListModel) clone();
        // The copy keeps the query, exclusions and header replacements but gets its own empty
        // cursor, rows and tracker, so loading it leaves this model's list untouched. needsReload
        // makes its hasMore true until it loads.
        model.mergeCursor = new MutableMergeCursor(null);
        model.rows = new ArrayList<JSONObject>();
        model.tracker = null;
        model.sectionHeaders = null;
        model.setState(ModelState.needsReload);
        return model;
    }

    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }

    @Override
    public boolean isClosed() {
        return mergeCursor.isClosed();
    }

    @Override
    public boolean hasCursor() {
        // True while the merge cursor is open, the inverse of isClosed.
        return !mergeCursor.isClosed();
    }

    @Override
    public void closeCursor() {
        mergeCursor.close();
    }

    /**
     * @return the URI the attendee sync and the sort index update notify
     */
    @Override
    public Uri getContentUri() {
        // Built from whichever event is selected at the time of the call.
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
    }
}

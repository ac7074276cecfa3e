/*
 * Reads the event's tracks, then its tags, into one list of checkable rows. rows holds each row's
 * filter key and oid at the same position as its label. On a first start the ticks are set from
 * the incoming filter string; after a restart the ListView restores them itself. Apply builds a
 * new filter from the ticked rows only, so anything in the incoming filter that is not a listed
 * track or tag is dropped.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule's filter screen: the event's tracks and tags to tick. It is started for result with
 * the extra "filterQueryString" (the current filter) and returns the new filter in the same extra.
 */
public class ScheduleFilterActivity extends AppCompatActivity {

    private static final String TAG = ScheduleFilterActivity.class.getSimpleName();

    /** Per row: the filter key (ScheduleFilterHelper.TRACK or TAG_KEY) and the oid. */
    private final List<String[]> rows = new ArrayList<String[]>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.schedule_schedule_filter_button);
        List<String> labels = new ArrayList<String>();
        addRows(ScheduleFilterHelper.TRACK, "SELECT oid, name FROM tracks ORDER BY sequence_number, name",
                R.string.schedule_filter_track, labels);
        addRows(ScheduleFilterHelper.TAG_KEY, "SELECT oid, name FROM tags ORDER BY name", R.string.schedule_filter_tag, labels);

        list = new ListView(this);
        // The ListView needs an id to save and restore its checked rows across a restart, which is
        // why onCreate sets ticks only when savedInstanceState is null.
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        setContentView(list);
        if (savedInstanceState == null) {
            ScheduleFilterHelper current = new ScheduleFilterHelper(getIntent().getStringExtra("filterQueryString"));
            for (int i = 0; i < rows.size(); i++) {
                // Position i in rows matches position i in the shown labels, because addRows
                // always appends to both together.
                list.setItemChecked(i, current.isSelected(rows.get(i)[0], rows.get(i)[1]));
            }
        }
    }

    private void addRows(String key, String sql, int labelRes, List<String> labels) {
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql);
        // A null cursor adds no rows of that kind. Column 0 is the oid and column 1 the name, as
        // the query selects them.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                rows.add(new String[] {key, cursor.getString(0)});
                // The name is formatted into the kind's label string, so tracks and tags can be
                // told apart in the one list.
                labels.add(getString(labelRes, cursor.getString(1)));
            }
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added in code with a resource id, which onOptionsItemSelected matches.
        menu.add(Menu.NONE, R.id.schedule_filter_apply, Menu.NONE, R.string.schedule_filter_apply)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /** Apply returns the ticked tracks and tags as the new filter. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, such as home, goes to the superclass.
        if (item.getItemId() != R.id.schedule_filter_apply) {
            return super.onOptionsItemSelected(item);
        }
        ScheduleFilterHelper filter = new ScheduleFilterHelper(null);
        for (int i = 0; i < rows.size(); i++) {
            if (list.isItemChecked(i)) {
                filter.select(rows.get(i)[0], rows.get(i)[1]);
            }
        }
        // Returns RESULT_OK even when nothing is ticked, carrying the string of a filter with no
        // selections.
        setResult(RESULT_OK, new Intent().putExtra("filterQueryString", filter.getFilterQueryString()));
        finish();
        return true;
    }
}

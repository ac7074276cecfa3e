/*
 * Shows the event's sponsor organisations in a list with their level, read by one content provider
 * query made when the activity is created. A tap on a row reads the row's oid and navigates to the
 * detail of that organisation. The adapter holds the cursor until onDestroy, where it is closed.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The sponsors of the event (nx://sponsors, while the feature "sponsorship" is on): each sponsor
 * organisation the user's groups may see, with its sponsorship level, by level and name. A tap
 * opens the organisation's detail.
 */
public class SponsorsActivity extends GuideActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = SponsorsActivity.class.getSimpleName();

    private SimpleCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sponsors_title);
        // With attach set to true, inflate returns the container, so the list and the empty view
        // are looked up inside it.
        View content = getLayoutInflater().inflate(R.layout.view_extras_list, (ViewGroup) findViewById(R.id.container), true);
        ListView list = (ListView) content.findViewById(android.R.id.list);
        TextView empty = (TextView) content.findViewById(android.R.id.empty);
        empty.setText(R.string.sponsors_empty);
        // The empty text is shown in place of the list whenever the cursor has no rows.
        list.setEmptyView(empty);

        // Sponsors without a level come last.
        Cursor cursor = getContentResolver().query(SponsorsContentProvider.getUri(), null, null, null,
                "s.position IS NULL, s.position, o.organization_name COLLATE NOCASE");
        // Flags 0 means the adapter does not requery on its own, so the list shows the rows as
        // they were at creation.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] {"organization_name", "sponsorship_level"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is the adapter's cursor, already moved to the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String oid = cursor.getString(cursor.getColumnIndexOrThrow("oid"));
        handleNavigation(NavigatorUrl.detailUrlWithTableNameAndOid("organizations", oid), null);
    }

    @Override
    protected void onDestroy() {
        // Changing to null makes the adapter close the old cursor, which it was given at creation.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}

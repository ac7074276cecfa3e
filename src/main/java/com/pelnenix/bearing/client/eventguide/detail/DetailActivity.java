/*
 * Adds the fragment chosen for the tableName extra, only on first creation, and gives it the
 * intent's extras as arguments. After a recreation the fragment manager restores the fragment
 * itself, so adding it again would stack a duplicate.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.eventguide.map.CustomMapFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The detail screen (nx://detail?tableName=&lt;table&gt;&amp;oid=&lt;oid&gt;): the fragment of
 * the row's table, given the link's parameters as arguments. Sessions ("activities"), my
 * schedule items ("schedule_items") and rows of "organizations", "people" and "locations" are
 * shown by {@link DetailFragment}, a map ("maps") by the map screen's {@link CustomMapFragment}.
 */
public class DetailActivity extends GuideActivity {

    private static final String TAG = DetailActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = fragmentForTable(getIntent().getStringExtra("tableName"));
            // The whole extras bundle is passed on, so the fragment reads tableName, oid and any
            // other link parameter from its arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(com.pelnenix.app0V0rELgfuM.R.id.container, fragment).commit();
        }
    }

    /** @return the fragment that shows a row of the table */
    protected Fragment fragmentForTable(String tableName) {
        // Any table other than "maps", including a null tableName, gets DetailFragment.
        return "maps".equals(tableName) ? new CustomMapFragment() : new DetailFragment();
    }
}

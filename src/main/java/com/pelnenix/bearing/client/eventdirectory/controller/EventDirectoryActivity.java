/*
 * Builds three tabs in a ViewPager with a FragmentPagerAdapter titled from TAB_TITLES. The order
 * of TAB_TITLES (current, past, search) must match the positions in getItem's switch. A search
 * action in the box moves the pager to the search tab and passes the text to every
 * SearchEventsListFragment the fragment manager holds.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.SearchEventsListFragment;

/**
 * The event directory (nx://eventDirectory): tabs of current and upcoming, past and searched
 * events. The search box's text goes to the search tab.
 */
public class EventDirectoryActivity extends AppCompatActivity {
    private static final String TAG = EventDirectoryActivity.class.getSimpleName();
    private static final int[] TAB_TITLES = {R.string.directory_tab_current, R.string.directory_tab_past, R.string.directory_tab_search};
    /**
     * Index into both TAB_TITLES and getItem; it must stay the position whose case returns the
     * search fragment.
     */
    private static final int SEARCH_TAB = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_directory);

        final ViewPager pager = (ViewPager) findViewById(R.id.directory_pager);
        // every tab is kept, so the search tab is there to take a search
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new CurrentAndFutureEventsListFragment();
                    case 1:
                        return new PastEventsListFragment();
                    // Default covers position 2, the search tab, since getCount limits positions
                    // to 0 through 2.
                    default:
                        return new SearchEventsListFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.directory_tabs)).setupWithViewPager(pager);

        ((TextView) findViewById(R.id.directory_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                pager.setCurrentItem(SEARCH_TAB);
                // The fragment is looked up through the manager because the adapter creates it and
                // no field holds it. The manager can also hold other fragments, hence the type
                // check.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof SearchEventsListFragment) {
                        ((SearchEventsListFragment) fragment).onSearch(view.getText().toString());
                    }
                }
                // Returning true consumes every editor action, because actionId is not checked,
                // including an Enter key event.
                return true;
            }
        });
    }
}

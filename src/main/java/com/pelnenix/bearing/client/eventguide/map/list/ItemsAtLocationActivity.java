/*
 * Screen listing what is at one or more locations: it places an ItemsAtLocationFragment in its
 * container with the launching intent's extras as its arguments, so the location and map oids
 * reach the fragment unchanged.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The list of what is at one or more locations (nx://itemsAtLocation?location_oid=...&amp;map_oid=...
 * or ?location_oids=a,b&amp;map_oid=...): hosts an ItemsAtLocationFragment, whose arguments are the
 * intent's extras.
 */
public class ItemsAtLocationActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new ItemsAtLocationFragment();
            fragment.setArguments(getIntent().getExtras());
            // replace swaps out anything already in the container rather than stacking on top of
            // it.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}

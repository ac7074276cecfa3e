/*
 * Screen that shows a map by placing a CustomMapFragment in its container, passing the launching
 * intent's extras through unchanged as the fragment's arguments.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The map screen (nx://map?tableName=maps&amp;oid=...): hosts a CustomMapFragment, whose arguments
 * are the intent's extras ("oid" of the map, optionally "locationOids").
 */
public class MapActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new CustomMapFragment();
            // getExtras is null when the intent carries no extras, and the fragment then gets no
            // arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}

/*
 * A thin GuideActivity host whose only work is placing the attendee list fragment in its container
 * on first creation.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.os.Bundle;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The attendee list screen (nx://attendees), hosting AttendeeListFragment.
 */
public class AttendeeListActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Uses replace rather than add, so the container holds only this fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new AttendeeListFragment()).commit();
        }
    }
}

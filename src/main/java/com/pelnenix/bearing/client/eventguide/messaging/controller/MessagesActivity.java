/*
 * Hosts InboxFragment in the container and hands it the launching intent's extras as its
 * arguments. The fragment is added only on first creation.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The messages inbox screen (nx://messages), hosting InboxFragment.
 */
public class MessagesActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            Fragment fragment = new InboxFragment();
            // An intent without extras gives the fragment null arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "inbox_fragment_tag").commit();
        }
    }
}

/*
 * Hosts the My Contacts list: on a first creation it puts a MyContactsFragment into the container,
 * and on a recreation it adds nothing.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.activity;

import android.os.Bundle;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.MyContactsFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The My Contacts screen (nx://contacts). Its container starts with MyContactsFragment; the
 * pending contacts and the export are put over it on the back stack.
 */
public class MyContactsActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            // replace removes any fragment already in the container before adding the new one.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MyContactsFragment()).commit();
        }
    }
}

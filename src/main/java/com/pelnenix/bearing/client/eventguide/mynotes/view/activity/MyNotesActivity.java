/*
 * Hosts the notes list screen. On first creation, and on each new intent, it builds a new list
 * fragment. The fragment gets the intent URL's query parameters as string arguments, plus any
 * intent extras nested under a single key. It then replaces whatever is in the container.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesRecyclerFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Hashtable;

public class MyNotesActivity extends GuideActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the fragment that already
        // exists.
        if (savedInstanceState == null)
            openFragment();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes openFragment read the new URL and extras rather than
        // those from creation.
        setIntent(intent);
        openFragment();
    }

    private void openFragment() {
        Fragment fragment = new MyNotesRecyclerFragment();
        String urlString = getIntent().getDataString();
        Hashtable<String, String> params = NavigatorUrl.parseQueryParameters(urlString);
        Bundle bundle = new Bundle();

        for (String key : params.keySet()) {
            bundle.putString(key, params.get(key));
        }

        if (getIntent().getExtras() != null) {
            bundle.putBundle("com.pelnenix.extraData", getIntent().getExtras());
        }

        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "my_notes_fragment_tag").commit();
    }
}

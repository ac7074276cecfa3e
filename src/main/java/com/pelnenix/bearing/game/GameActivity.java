/*
 * GameActivity is a screen that places a GameFragment in the container on first creation and
 * passes the launching intent's extras to it. It also forwards a button click to login.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.widget.GuideActivity;

public class GameActivity extends GuideActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation. After a configuration change, the fragment
        // manager restores the existing fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment frag = new GameFragment();
            Bundle bundle = getIntent().getExtras();
            frag.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, frag, "game_fragment_tag").commit();
        }
    }

    /**
     * Takes a View only so that a click-handler binding can call it. The button is ignored, and
     * the call goes to the no-argument logIn().
     */
    public void logIn(View button) {
        logIn();
    }
}

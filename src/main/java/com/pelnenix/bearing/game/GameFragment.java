/*
 * Builds the game screen from game_fragment_layout. When the feature flag "game" is off, it hides
 * the tab strip and pager and shows the disabled message instead. Otherwise it fills the pager
 * with a leaderboard tab and a rules tab and ties the TabLayout to it. Each instance owns one
 * GameFragmentScreen, an inner helper that swaps another fragment into this fragment's own
 * container and records the swap on the back stack, so going back brings the pager back.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.ApplicationSettings;

/**
 * The game screen: the leaderboard and rules tabs, or the game-disabled message when the feature
 * "game" is off. Further screens (such as the rules page) are pushed over it.
 */
public class GameFragment extends Fragment {

    /** Argument of a pushed screen: its content. */
    public static final String ARGUMENT_URL_CONTENT = "url_content";
    /** Argument of a pushed screen: its title. */
    public static final String ARGUMENT_TITLE = "title";

    /**
     * Created with the fragment and handed out by getGameFragmentScreen, so every caller pushes
     * screens through the same inner instance, which is bound to this fragment.
     */
    private final GameFragmentScreen gameFragmentScreen = new GameFragmentScreen();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_fragment_layout, container, false);
        // The early return leaves the pager without an adapter; hiding the tabs and the pager
        // leaves only the disabled message on screen.
        if (!ApplicationSettings.isFeatureEnabled("game")) {
            view.findViewById(R.id.game_tabs).setVisibility(View.GONE);
            view.findViewById(R.id.game_pager).setVisibility(View.GONE);
            view.findViewById(R.id.game_disabled_content).setVisibility(View.VISIBLE);
            return view;
        }

        // The array order is the pager order: position 0 is the leaderboard and position 1 is the
        // rules. These instances are made once per view creation, and getItem returns the one at
        // the asked position.
        final BaseGameFragment[] tabs = {new LeaderboardFragment(), new RulesFragment()};
        ViewPager pager = (ViewPager) view.findViewById(R.id.game_pager);
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override public int getCount() {
                return tabs.length;
            }

            @Override public CharSequence getPageTitle(int position) {
                return tabs[position].getTitle();
            }
        });
        ((TabLayout) view.findViewById(R.id.game_tabs)).setupWithViewPager(pager);
        return view;
    }

    public GameFragmentScreen getGameFragmentScreen() {
        return gameFragmentScreen;
    }

    /** Pushes screens over the game screen; back returns to it. */
    public class GameFragmentScreen {
        public void addScreen(Fragment screen) {
            // Replacing the container that holds this fragment (getId()) takes the game screen out
            // of view, and addToBackStack(null) lets back undo the replace. This only works while
            // this fragment is added, because it relies on getFragmentManager and getId.
            getFragmentManager().beginTransaction().replace(getId(), screen).addToBackStack(null).commit();
        }
    }
}

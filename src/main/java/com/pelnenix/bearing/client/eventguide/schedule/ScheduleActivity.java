/*
 * The activity adds the host fragment only on its first start; after a restart the fragment
 * manager restores it. The host creates a FrameLayout with a fixed id as the list's container and
 * adds the list there as a child fragment once. It forwards every activity result to all its
 * children, because a result for a request started through the host arrives at the host.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The schedule screen (nx://schedule, and nx://filteredScheduleActivities?... for a filtered
 * schedule): a {@link ScheduleListFragment} inside a host fragment, which the list needs as parent.
 */
public class ScheduleActivity extends GuideActivity {

    private static final String TAG = ScheduleActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.schedule_title);
        // After a restart the fragment manager restores the host itself, and adding it again would
        // put a second host in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new HostFragment()).commit();
        }
    }

    /**
     * Holds the schedule list as its visible child and hands it the results of the screens the
     * list starts through it (the filter screen).
     */
    public static class HostFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(getActivity());
            // A fixed id lets the child fragment manager find and restore the list in this view
            // after a restart.
            view.setId(R.id.schedule_list_container);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Fragment list = getChildFragmentManager().findFragmentById(R.id.schedule_list_container);
            // Null only on the first creation; a restored list is reused, not replaced.
            if (list == null) {
                list = new ScheduleListFragment();
                getChildFragmentManager().beginTransaction().add(R.id.schedule_list_container, list).commit();
            }
            // Set on every view creation, whether the list is new or restored.
            list.setUserVisibleHint(true);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every child gets every result, whatever the request code, so each child has to
            // ignore request codes it did not start.
            for (Fragment child : getChildFragmentManager().getFragments()) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}

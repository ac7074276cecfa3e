/*
 * Screen that shows one schedule item. On creation it loads the invitee list on a background
 * thread; only after that finishes, back on the main thread, does it put a DetailFragment for the
 * item into the container. The item comes from the "schedule_item" parcelable in the launching
 * intent, so the detail view always follows the invitee loading.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class MyScheduleItemController extends MyScheduleBaseController implements InvitationListContainer {

    private static final String TAG = MyScheduleItemController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        showUpButton();

        // The task receives this activity, and onPostExecute runs on the main thread, where
        // fragment transactions are made.
        AsyncTask<Void, Void, Void> initInvitees = new CustomAsyncTask<Void, Void, Void>(this) {
            @Override
            protected Void doInBackground(Void... params) {
                initInviteesList();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showDetailFragment();
            }
        };
        Void[] varargs = new Void[0];
        // initInvitees is declared as a non-null AsyncTask, so the instrumented execute branch is
        // the one that runs.
        if (!(initInvitees instanceof AsyncTask)) {
            initInvitees.execute(varargs);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask)initInvitees, varargs);
        }
    }

    private void showDetailFragment() {
        // The background load can finish after the user has left, so no fragment is committed once
        // the activity is finishing.
        if(!isFinishing()) {
            Bundle bundle = getIntent().getExtras();
            // If there was no item in the Intent, it's a fatal error. Let the exception happen.
            ScheduleItem scheduleItem = bundle.getParcelable("schedule_item");

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle arguments = new Bundle();
            // The fragment loads the item itself from the schedule_items table by its oid.
            arguments.putString("tableName", "schedule_items");
            arguments.putString("oid", scheduleItem.getOid());
            DetailFragment detailFragment = new DetailFragment();
            detailFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.container, detailFragment);
            fragmentTransaction.commit();
        }
    }
}

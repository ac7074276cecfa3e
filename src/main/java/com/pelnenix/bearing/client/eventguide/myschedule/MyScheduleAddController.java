/*
 * Builds a new appointment from a form. onCreate works out a default start on the chosen day and
 * an end one hour later; FormFragment inflates the form and calls bindForm; pickTime changes start
 * or end and rebinds; the Save menu item calls save. The invitees button swaps the form for
 * AddInviteesFragment on the back stack, and onInvitationsAdded pops back, recreating the form's
 * view so it is bound again. save stores the item and one invitee per picked attendee, queues them
 * with MyScheduleSyncHelper and notifies the "my-schedule" URI so day pages reload; start and end
 * survive restarts through the saved state.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The screen that adds a custom appointment to my schedule: name, start and end time on the day
 * of the intent's "selectedDate" extra ("yyyy-MM-dd"), place, note, and the people invited (picked
 * with {@link AddInviteesFragment}, at most nine).
 */
public class MyScheduleAddController extends MyScheduleBaseController {

    private static final String TAG = MyScheduleAddController.class.getSimpleName();
    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000: the default length and the fallback
     * end.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Absolute instants; the wall-clock times shown and picked come from zone().
     */
    private Date start;
    private Date end;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(R.string.my_schedule_add_appointment);
        // On a fresh start the form is added once; after a restore the fragment manager brings it
        // back, and start and end come from the saved state.
        if (savedInstanceState == null) {
            // The selectedDate string is read in the selected event's zone; when getDate returns
            // null, the current date is used.
            Date day = SyncDateHelper.getDate(getIntent().getStringExtra("selectedDate"), Event.getSelectedEventTimeZone());
            start = DateUtility.getCustomActivityStartDateTime(day == null ? new Date() : day, zone());
            // For example, a start of 10:00 gives an end of 11:00.
            end = new Date(start.getTime() + HOUR);
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FormFragment()).commit();
        } else {
            start = new Date(savedInstanceState.getLong("start"));
            end = new Date(savedInstanceState.getLong("end"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as epoch millis and read back with getLong in onCreate; both are needed because a
        // restore skips the defaults.
        outState.putLong("start", start.getTime());
        outState.putLong("end", end.getTime());
    }

    /** Takes the people just picked and goes back to the form. */
    @Override
    public void onInvitationsAdded(Map<String, JSONObject> invitations) {
        super.onInvitationsAdded(invitations);
        // Pops the AddInviteesFragment transaction bindForm pushed, bringing back the form, then
        // sets the form's title again.
        getSupportFragmentManager().popBackStack();
        setTitle(R.string.my_schedule_add_appointment);
    }

    private static java.util.TimeZone zone() {
        // Uses the device zone when no event zone is selected, so calendars and formatting always
        // have a zone.
        return Event.getSelectedEventTimeZone() == null ? java.util.TimeZone.getDefault() : Event.getSelectedEventTimeZone();
    }

    /** Shows the times and the invitees on the form, and wires its buttons. */
    void bindForm(final View form) {
        Button startButton = (Button) form.findViewById(R.id.appointment_start);
        Button endButton = (Button) form.findViewById(R.id.appointment_end);
        startButton.setText(DateUtility.formatTimeOnly(start, zone()));
        endButton.setText(DateUtility.formatTimeOnly(end, zone()));
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(form, true);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(form, false);
            }
        });

        Button invitees = (Button) form.findViewById(R.id.appointment_invitees);
        // The label carries the count of invitations so far, e.g. 3 picked people give 3 in the
        // string.
        invitees.setText(getString(R.string.my_schedule_add_invitees, getInvitations().size()));
        invitees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With replace plus addToBackStack, Back or the pop in onInvitationsAdded restores
                // the form; its view is recreated, so bindForm runs again and shows the new
                // invitees.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new AddInviteesFragment())
                        .addToBackStack(null).commit();
            }
        });
        List<String> names = new ArrayList<String>();
        for (JSONObject invitation : getInvitations().values()) {
            names.add(invitation.optString("ordered_display_name"));
        }
        ((TextView) form.findViewById(R.id.appointment_invitee_names)).setText(TextUtils.join(", ", names));
    }

    /** Lets the user set the start (keeping the length) or the end (after the start) on the same day. */
    private void pickTime(final View form, final boolean isStart) {
        // Starts from the current start or end in zone(), so only the hour and minute change and
        // the day stays.
        final Calendar calendar = Calendar.getInstance(zone());
        calendar.setTime(isStart ? start : end);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                if (isStart) {
                    // Moves end by the same amount to keep the length, e.g. start 10:00, end 11:30
                    // and a new start of 14:00 give an end of 15:30; end is computed first because
                    // it needs the old start.
                    end = new Date(calendar.getTimeInMillis() + end.getTime() - start.getTime());
                    start = calendar.getTime();
                } else {
                    // An end at or before start is replaced by start plus one hour, e.g. start
                    // 10:00 and a picked end of 09:00 give 11:00.
                    end = calendar.getTime().after(start) ? calendar.getTime() : new Date(start.getTime() + HOUR);
                }
                // Rewrites both time labels and the invitee views from the new times.
                bindForm(form);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    /** Saves the appointment and its invitations, sends them to the hub and closes the screen. */
    void save(View form) {
        EditText name = (EditText) form.findViewById(R.id.appointment_name);
        // A blank or whitespace-only name sets an error on the field and stops before anything is
        // stored.
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            name.setError(getString(R.string.my_schedule_appointment_name_missing));
            return;
        }
        ScheduleItem item = new ScheduleItem();
        item.setName(name.getText().toString().trim());
        item.setLocation(((EditText) form.findViewById(R.id.appointment_location)).getText().toString().trim());
        item.setNote(((EditText) form.findViewById(R.id.appointment_note)).getText().toString().trim());
        item.setStartDatetime(start);
        item.setEndDatetime(end);
        item.setIsAllDay(false);
        item.setIsEditable(true);
        item.setIsUserUpdated(true);
        item.setOrganizer(User.getInstance().getIdent());
        // The item is stored and queued first; the invitees below point at it through getOid().
        item.saveWithStatus(ScheduleItem.Status.added);
        MyScheduleSyncHelper.getInstance().addToSchedule(item);
        AnalyticsEngine.logAppointment(item);

        for (String attendeeOid : getInvitations().keySet()) {
            // Picked oids with no stored Attendee are skipped, so fewer invitees than picked
            // people can be saved.
            Attendee attendee = SyncObject.findFirstByOid(Attendee.class, attendeeOid);
            if (attendee != null) {
                ScheduleItemInvitee invitee = new ScheduleItemInvitee();
                invitee.setScheduleItemOid(item.getOid());
                invitee.setIdent(attendee.getIdent());
                // Each invitee starts as PENDING and is queued with the same sync helper as the
                // item.
                invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
                MyScheduleSyncHelper.getInstance().updateInvitee(invitee);
            }
        }
        // Notifying the list URI wakes each DayFragment observer, so the day the user came from
        // reloads with the new appointment.
        getContentResolver().notifyChange(
                EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "my-schedule").build(), null);
        finish();
    }

    /**
     * The appointment's form, with a Save action.
     */
    public static class FormFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this, the Save item below is never added to the activity's menu.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.my_schedule_add_layout, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Binds once the view exists; this runs again whenever the view is recreated, such as
            // on return from the invitee picker.
            super.onViewCreated(view, savedInstanceState);
            ((MyScheduleAddController) getActivity()).bindForm(view);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // SHOW_AS_ACTION_ALWAYS keeps Save in the action bar; the item is there only while
            // this fragment is in place.
            menu.add(Menu.NONE, R.id.my_schedule_save, Menu.NONE, R.string.my_schedule_appointment_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // getView() is the form's root view, which save reads every field from.
            if (item.getItemId() == R.id.my_schedule_save) {
                ((MyScheduleAddController) getActivity()).save(getView());
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}

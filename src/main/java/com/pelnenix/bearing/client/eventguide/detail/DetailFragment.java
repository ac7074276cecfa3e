/*
 * Reads the row named by tableName and oid into a Content object on a background AsyncTask, using
 * readSession, readScheduleItem or readContactRow. bind() then pushes that Content into the views
 * on the main thread. Every user action (schedule, reminder, bookmark, invitation reply) writes
 * its change and calls load() again, so the screen is re-read from storage rather than patched;
 * rating alone updates content in place. Session photos arrive separately through the
 * SessionUserPhotosFetcher watcher callback. Sharing a photo writes a JPEG in the background,
 * uploads it, and fetches the photos again.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.detail.net.UserPhotosWatcher;
import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;
import com.pelnenix.bearing.client.eventguide.detail.view.CustomFieldsLayout;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.InvitationListContainer;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IAddress;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingCallback;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.ThreadSafeToast;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The detail of a session (arguments tableName "activities" and oid) or of a my schedule item
 * ("schedule_items"): name, time, place, text, presenters or invitees, custom fields and user
 * photos, with the schedule action, reminder, bookmark, rating and photo sharing of a session, and
 * the reply to an invitation. A row of "organizations", "people" or "locations" shows its name,
 * text, contact rows and address.
 */
public class DetailFragment extends Fragment implements SessionDetailMainCallback, UserPhotosWatcher {

    private static final String TAG = DetailFragment.class.getSimpleName();
    /** The tables whose rows are shown by name, text, contact rows and address. */
    private static final List<String> CONTACT_TABLES = Arrays.asList("organizations", "people", "locations");
    /**
     * Link kinds applied only to the phone, email and website rows; the address and people rows
     * get none.
     */
    private static final int CONTACT_LINKS = Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS;
    /**
     * Request code of the photo chooser, checked in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 1;

    /**
     * Used from the background reads to find the next schedule action, and from reply to update
     * the invitee.
     */
    private final MyScheduleHandler handler = new MyScheduleHandler();
    private String tableName;
    private String oid;
    /**
     * Null until the first load finishes, and null again when the row does not exist; bind then
     * does nothing. The button callbacks read it, and they can only fire after a bind.
     */
    private Content content;

    /**
     * What the screen shows, read off the main thread.
     */
    private static class Content {
        /**
         * Always set on a Content that was returned, so bind can use it without a check.
         */
        SessionDetailMainSection section;
        /**
         * Null for contact rows, which hides the reminder button.
         */
        IRemindable remindable;
        String description;
        String organizer;
        String trackColor;
        String peopleHeader;
        /**
         * Insertion order is display order, for example presenters by sequence_number. Entries are
         * keyed by display name, so two people with the same name show as one row.
         */
        LinkedHashMap<String, String> people = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> customFields = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> contacts = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> address = new LinkedHashMap<String, String>();
        /**
         * 0 when the user has not rated the session.
         */
        int rating;
        /**
         * Set only when the signed-in user is an invitee rather than the organizer; it decides
         * whether the reply buttons show.
         */
        ScheduleItemInvitee myInvitation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present; DetailActivity passes the intent extras.
        tableName = getArguments().getString("tableName");
        oid = getArguments().getString("oid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so a rebuilt view always re-reads the row.
        load();
        // Photos and photo sharing exist for sessions only.
        if ("activities".equals(tableName)) {
            fetchPhotos();
            View share = view.findViewById(R.id.detail_share_photo);
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser offers both camera and gallery; its result comes back to
                    // onActivityResult with REQUEST_PHOTO.
                    startActivityForResult(CameraHandler.getInstance(getActivity()).createFileChooserIntent(true, true), REQUEST_PHOTO);
                }
            });
        }
    }

    private void fetchPhotos() {
        SessionUserPhotosFetcher photosFetcher = new SessionUserPhotosFetcher();
        // A new fetcher on each call, with this fragment as its watcher, so every fetch reports to
        // photosFinishedDownloading.
        photosFetcher.addWatcher(this);
        photosFetcher.fetchPhotosFor(oid);
    }

    /**
     * Shares the photo taken (the camera's file) or picked (the result's data) to the session's
     * gallery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
            // A picked image returns its URI in the data; with no data, the file the camera wrote
            // is used.
            sharePhoto(data != null && data.getData() != null ? data.getData()
                    : CameraHandler.getInstance(getActivity()).getCameraFileUri());
        }
    }

    /** Writes the photo as a JPEG file in the background, posts it, then fetches the photos again. */
    private void sharePhoto(final Uri photo) {
        // The file name is fixed, so each share overwrites the previous file in the cache.
        final File file = new File(getActivity().getCacheDir(), "shared-photo.jpg");
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Decoding and compressing run off the main thread.
                Bitmap bitmap = CameraHandler.openCameraFileAsBitmap(photo);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Quality 90. The result is false when the decode returned null or compress
                    // failed, and the stream is closed either way.
                    return bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    CCLogger.error(TAG, "sharePhoto", "Cannot write " + file, e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean written) {
                // doInBackground never returns null, so the unboxing is safe from a null result.
                if (!written) {
                    new ThreadSafeToast(R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
                    return;
                }
                // Gallery endpoint of this session, with the user's access token appended.
                String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL).appendPath(oid)
                        .appendAccessToken().toString();
                new PhotoSharingHandler().uploadPhoto(url, new JSONObject(), file.getPath(), new PhotoSharingCallback() {
                    @Override
                    public void didStartRequest(PhotoSharingStage stage) {
                    }

                    @Override
                    public void didFinishWithError(HubError error, PhotoSharingStage stage) {
                        new ThreadSafeToast(R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, Object content, PhotoSharingStage stage) {
                        // Only the finalize stage refreshes the gallery; earlier stages ignore the
                        // result.
                        if (stage == PhotoSharingStage.FINALIZE_PHOTO_UPLOAD) {
                            fetchPhotos();
                        }
                    }
                });
            }
        };
        AsyncTaskInstrumentation.execute(task);
    }

    /** Reads the row in the background and shows it. */
    private void load() {
        // The context and invitations are read on the main thread before the task starts, so the
        // background code never calls getActivity().
        final Context context = getActivity().getApplicationContext();
        // Invitations kept by the hosting activity take the place of the item's own invitees in
        // readScheduleItem.
        final Map<String, JSONObject> invitations = getActivity() instanceof InvitationListContainer
                ? ((InvitationListContainer) getActivity()).getInvitations() : null;
        AsyncTask<Void, Void, Content> task = new AsyncTask<Void, Void, Content>() {
            @Override
            protected Content doInBackground(Void... params) {
                // Any table that is neither "schedule_items" nor a contact table, including null,
                // is read as a session.
                return "schedule_items".equals(tableName) ? readScheduleItem(context, invitations)
                        : CONTACT_TABLES.contains(tableName) ? readContactRow(context) : readSession(context);
            }

            @Override
            protected void onPostExecute(Content result) {
                content = result;
                // The task may finish after the view is gone; bind checks for that and returns.
                bind();
            }
        };
        AsyncTaskInstrumentation.execute(task);
    }

    private Content readSession(Context context) {
        // A missing session yields null, and the screen stays unfilled.
        Session session = SyncObject.findFirstByOid(Session.class, oid);
        if (session == null) {
            return null;
        }
        Content result = new Content();
        result.remindable = session;
        result.description = session.getSessionDescription();
        Track track = SyncObject.findFirstByOid(Track.class, session.getTrackOid());
        result.trackColor = track == null ? null : track.getColor();
        result.peopleHeader = context.getString(R.string.detail_presenters);
        // Presenter rows come in sequence_number order; a presenter whose person row is missing is
        // skipped.
        for (Person presenter : session.getRelatedObjectsForTable("presenters", Person.class, "sequence_number")) {
            Person person = SyncObject.findFirstByOid(Person.class, presenter.getAsString("person_oid"));
            if (person != null) {
                // Empty parts are dropped. For example, role "Chair", an empty job and
                // organization "Lab" give "Chair, Lab".
                result.people.put(join(" ", person.getFirstName(), person.getLastName()),
                        join(", ", presenter.getAsString("role"), person.getJobTitle(), person.getOrganizationName()));
            }
        }
        // putField skips empty values, so only the fields that are set appear.
        putField(result.customFields, context.getString(R.string.detail_code), session.getSessionCode());
        putField(result.customFields, context.getString(R.string.detail_track), track == null ? null : track.getName());
        String[] customs = {session.getColCustomOne(), session.getColCustomTwo(), session.getColCustomThree(),
                session.getColCustomFour(), session.getColCustomFive()};
        for (int i = 0; i < customs.length; i++) {
            // The label is formatted with 1 to 5, one per custom column.
            putField(result.customFields, context.getString(R.string.detail_custom_field, i + 1), customs[i]);
        }
        Rating rating = Rating.findRatingWithTableNameAndEntityOid("activities", oid);
        result.rating = rating == null ? 0 : rating.getRating();
        result.section = new SessionDetailMainSection.Builder().oid(oid).tableName(tableName)
                .sessionName(session.getName())
                .time(DateUtility.formatDisplayableStartAndEndDate(session.getStartDatetime(), session.getEndDatetime(),
                        Event.getSelectedEventTimeZone()))
                .locationName(session.getLocationName()).locationOid(session.getLocationOid())
                .trackName(track == null ? null : track.getName()).trackColor(result.trackColor)
                .codeName(session.getSessionCode())
                .hasReminder(new ReminderManager(context).hasReminder(session))
                .isBookmarked(Bookmark.findBookmark("activities", oid) != null).build();
        // The next action is looked up here, off the main thread, after the section is built.
        result.section.setAvailableScheduleAction(handler.getNextAvailableUserAction(tableName, oid));
        return result;
    }

    private Content readScheduleItem(Context context, Map<String, JSONObject> invitations) {
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        if (item == null) {
            return null;
        }
        Content result = new Content();
        result.remindable = item;
        result.description = item.getNote();
        // An organizer ident is looked up as an Attendee by "ident"; with an empty or unknown
        // ident no organizer line shows.
        Attendee organizer = TextUtils.isEmpty(item.getOrganizer()) ? null
                : SyncObject.findFirstByField(Attendee.class, "ident", item.getOrganizer());
        result.organizer = organizer == null ? null : organizer.fullNameWithSuffix();
        result.peopleHeader = context.getString(R.string.detail_invitees);
        // Keys are attendee oids; each value may hold a "schedule_item_invitee" object with the
        // state.
        for (Map.Entry<String, JSONObject> invitation : (invitations == null ? item.getInvitees() : invitations).entrySet()) {
            Attendee attendee = SyncObject.findFirstByOid(Attendee.class, invitation.getKey());
            JSONObject invitee = invitation.getValue().optJSONObject("schedule_item_invitee");
            if (attendee != null) {
                // An invitation without invitee details shows an empty status.
                result.people.put(attendee.fullNameWithSuffix(), invitee == null ? ""
                        : ScheduleItemInvitee.State.from(invitee.optString("state")).displayValue());
            }
        }
        String ident = User.getInstance().getIdent();
        // The organizer gets no reply buttons, and neither does a user without an ident.
        if (ident != null && !ident.equals(item.getOrganizer())) {
            result.myInvitation = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ident, oid);
        }
        result.section = new SessionDetailMainSection.Builder().oid(oid).tableName(tableName)
                .sessionName(item.getName())
                .time(DateUtility.formatDisplayableStartAndEndDate(item.getStartDatetime(), item.getEndDatetime(),
                        Event.getSelectedEventTimeZone()))
                .locationName(item.getLocation())
                .hasReminder(new ReminderManager(context).hasReminder(item)).build();
        result.section.setAvailableScheduleAction(handler.getNextAvailableUserAction(tableName, oid));
        return result;
    }

    /** Reads a row of organizations, people or locations; null when there is none with the oid. */
    private Content readContactRow(Context context) {
        // "people" maps to Person, "locations" to Location, and any other contact table to
        // Organization.
        Class<? extends SyncObject> type = "people".equals(tableName) ? Person.class
                : "locations".equals(tableName) ? Location.class : Organization.class;
        SyncObject row = SyncObject.findFirstByOid(type, oid);
        if (row == null) {
            return null;
        }
        Content result = new Content();
        SessionDetailMainSection.Builder section = new SessionDetailMainSection.Builder().oid(oid).tableName(tableName);
        if (row instanceof Person) {
            Person person = (Person) row;
            // The person's formatted subtitle fills the line that shows a location for sessions.
            section.sessionName(join(" ", person.getFirstName(), person.getLastName()))
                    .locationName(InformationFormatter.formatSubtitle(person));
            result.description = person.getBio();
        } else if (row instanceof Location) {
            section.sessionName(((Location) row).getName());
            result.description = row.getAsString("location_description");
        } else {
            section.sessionName(row.getAsString("organization_name")).locationName(row.getAsString("location_name"));
            result.description = row.getAsString("organization_description");
        }
        putField(result.contacts, context.getString(R.string.detail_phone), row.getAsString("phone_work"));
        putField(result.contacts, context.getString(R.string.detail_email), row.getAsString("display_email"));
        putField(result.contacts, context.getString(R.string.detail_website), row.getAsString("website"));
        // The address row appears only for rows that implement IAddress, and only when the
        // formatted address is not empty.
        if (row instanceof IAddress) {
            putField(result.address, context.getString(R.string.detail_address), InformationFormatter.formatAddress((IAddress) row));
        }
        result.section = section.build();
        return result;
    }

    /**
     * Null or empty values are skipped; a repeated label replaces the earlier value.
     */
    private static void putField(Map<String, String> fields, String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            fields.put(label, value);
        }
    }

    /**
     * Drops null and empty parts: join(" ", "x", null, "y") gives "x y", and all parts empty give
     * "".
     */
    private static String join(String separator, String... parts) {
        List<String> present = new ArrayList<String>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                present.add(part);
            }
        }
        return TextUtils.join(separator, present);
    }

    /** Shows the content read last. */
    private void bind() {
        View view = getView();
        // Nothing to show when the view is gone or the row was not found.
        if (view == null || content == null) {
            return;
        }
        final SessionDetailMainSection section = content.section;
        // The buttons below reach this fragment through the section's callback.
        section.setSessionDetailMainCallback(this);
        boolean isSession = "activities".equals(tableName);
        ((TextView) view.findViewById(R.id.detail_name)).setText(section.getSessionName());
        ((TextView) view.findViewById(R.id.detail_time)).setText(section.getTime());
        ((TextView) view.findViewById(R.id.detail_location)).setText(section.getLocationName());
        TextView description = (TextView) view.findViewById(R.id.detail_description);
        if ("schedule_items".equals(tableName)) {
            // the user's own note, plain text
            description.setText(content.description);
        } else {
            // HTML of the event's data, whose links open web, mail or nx:// targets
            NXLinkify.setDescription(content.description == null ? "" : content.description, description, getActivity());
            description.setMovementMethod(new SafeLinkMovementMethod());
        }
        // Only an empty color falls back to transparent; any other value must be a string
        // Color.parseColor accepts, such as "#RRGGBB".
        view.findViewById(R.id.detail_track_color).setBackgroundColor(
                TextUtils.isEmpty(content.trackColor) ? Color.TRANSPARENT : Color.parseColor(content.trackColor));
        TextView organizer = (TextView) view.findViewById(R.id.detail_organizer);
        organizer.setVisibility(content.organizer == null ? View.GONE : View.VISIBLE);
        organizer.setText(content.organizer == null ? null : getString(R.string.detail_organizer, content.organizer));

        Button schedule = (Button) view.findViewById(R.id.detail_schedule_button);
        AvailableAction action = section.getAvailableScheduleAction();
        // No action hides the button; CHECKED_IN shows it but disabled.
        schedule.setVisibility(action == AvailableAction.NO_AVAILABLE_ACTION ? View.GONE : View.VISIBLE);
        schedule.setEnabled(action != AvailableAction.CHECKED_IN && section.isScheduleButtonEnabled());
        schedule.setText(actionText(action));
        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is read from the section at click time, which is the state of the
                // last load.
                section.getSessionDetailMainCallback().onScheduleActionSelected(section, section.getAvailableScheduleAction());
            }
        });
        Button reminder = (Button) view.findViewById(R.id.detail_reminder_button);
        // Contact rows have nothing to remind, so the button is hidden for them.
        reminder.setVisibility(content.remindable == null ? View.GONE : View.VISIBLE);
        reminder.setText(section.hasReminder() ? R.string.detail_reminder_set : R.string.detail_set_reminder);
        reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                section.getSessionDetailMainCallback().onReminderSelected(section);
            }
        });
        Button bookmark = (Button) view.findViewById(R.id.detail_bookmark_button);
        // Bookmarks and ratings are offered for sessions only.
        bookmark.setVisibility(isSession ? View.VISIBLE : View.GONE);
        bookmark.setText(section.isBookmarked() ? R.string.detail_bookmarked : R.string.detail_bookmark);
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                section.getSessionDetailMainCallback().onBookmarkSelected(section);
            }
        });

        RatingBar rating = (RatingBar) view.findViewById(R.id.detail_rating);
        rating.setVisibility(isSession ? View.VISIBLE : View.GONE);
        // The listener is cleared while the stored value is set, so the previous bind's listener
        // does not see it.
        rating.setOnRatingBarChangeListener(null);
        rating.setRating(content.rating);
        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
                if (fromUser) {
                    // Only whole stars are stored: a value of 3.5 is saved as 3.
                    rate((int) value);
                }
            }
        });

        // The reply buttons show only while the user has an invitation to answer.
        view.findViewById(R.id.detail_reply_buttons).setVisibility(content.myInvitation == null ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.detail_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply(ScheduleItemInvitee.State.ACCEPTED);
            }
        });
        view.findViewById(R.id.detail_decline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply(ScheduleItemInvitee.State.DECLINED);
            }
        });

        TextView peopleHeader = (TextView) view.findViewById(R.id.detail_people_header);
        peopleHeader.setVisibility(content.people.isEmpty() ? View.GONE : View.VISIBLE);
        peopleHeader.setText(content.peopleHeader);
        LinearLayout people = (LinearLayout) view.findViewById(R.id.detail_people);
        // Cleared because bind runs after every reload; otherwise rows would pile up.
        people.removeAllViews();
        ContentFiller filler = new ContentFiller(getActivity());
        filler.populateKeyValueSection(content.people, people, -1, false);
        LinearLayout contacts = (LinearLayout) view.findViewById(R.id.detail_contacts);
        contacts.removeAllViews();
        // The contacts are filled first, and what that call returns is passed as the address
        // call's last argument; both land in the same layout, with the address after the contacts.
        filler.populateKeyValueSection(content.address, contacts, -1,
                filler.populateKeyValueSection(content.contacts, contacts, CONTACT_LINKS, false));
        ((CustomFieldsLayout) view.findViewById(R.id.detail_custom_fields)).setCustomFields(content.customFields);
    }

    /**
     * Every action not listed, including MARK_AS_ATTENDED, shows the mark-as-attended text.
     */
    private static int actionText(AvailableAction action) {
        switch (action) {
            case ADD_TO_SCHEDULE:
                return R.string.detail_add_to_schedule;
            case REMOVE_FROM_SCHEDULE:
                return R.string.detail_remove_from_schedule;
            case CHECKIN:
                return R.string.detail_check_in;
            case CHECKED_IN:
                return R.string.detail_checked_in;
            default:
                return R.string.detail_mark_as_attended;
        }
    }

    /**
     * Adds the row to my schedule, removes it (under the session rules, whose refusal shows its
     * dialog) or checks in to the session.
     */
    @Override
    public void onScheduleActionSelected(SessionDetailMainSection section, AvailableAction action) {
        // 0 means no policy refusal; a check-in always leaves it at 0.
        int code = 0;
        if (action == AvailableAction.ADD_TO_SCHEDULE) {
            code = MyScheduleHandler.addToSchedule(section.getTableName(), section.getOid());
        } else if (action == AvailableAction.REMOVE_FROM_SCHEDULE) {
            code = MyScheduleHandler.removeFromSchedule(section.getTableName(), section.getOid());
        } else if (action == AvailableAction.CHECKIN || action == AvailableAction.MARK_AS_ATTENDED) {
            // A check-in is stored as a local CompassItem with status added, updated by "C", for
            // both CHECKIN and MARK_AS_ATTENDED.
            CompassItem checkin = new CompassItem();
            checkin.put("entity_table_name", "activities");
            checkin.put("entity_record_oid", section.getOid());
            checkin.put("share_type", CompassItem.ShareType.CHECKIN.name());
            checkin.put("status", CompassItem.Status.added.name());
            checkin.setUpdatedBy("C");
            checkin.save();
        }
        if (code != 0) {
            // After a refusal the dialog shows and nothing is reloaded or notified.
            new EntityPolicyHelper().showPolicyErrorDialog(code, getActivity());
            return;
        }
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        // Notifying both lists makes any screen that observes them query again.
        getActivity().getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
        getActivity().getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        if ("schedule_items".equals(section.getTableName()) && action == AvailableAction.REMOVE_FROM_SCHEDULE) {
            // A removed schedule item no longer exists, so the screen closes instead of reloading
            // a row that would read as null.
            getActivity().finish();
        } else {
            load();
        }
    }

    /** Sets a reminder for the row, or clears the one set. */
    @Override
    public void onReminderSelected(SessionDetailMainSection section) {
        ReminderManager reminders = new ReminderManager(getActivity());
        if (section.hasReminder()) {
            // Uses content.remindable, which is non-null here because the button is hidden
            // otherwise.
            reminders.removeReminder(content.remindable);
        } else {
            reminders.setReminder(content.remindable);
        }
        load();
    }

    /** Bookmarks the session, or removes its bookmark. */
    @Override
    public void onBookmarkSelected(SessionDetailMainSection section) {
        // toggleBookmark returns the new state, which is what gets logged.
        boolean isBookmarked = new BookmarkHelper(getActivity(), section.getTableName(), 0).toggleBookmark(section.getOid());
        BookmarkHelper.logMetric(isBookmarked, TrackedParameterContext.ACTION_CONTEXT_DETAIL, section.getTableName(), section.getOid());
        load();
    }

    /** Stores the user's rating of the session and sends it to the hub. */
    private void rate(int value) {
        // Finds or creates the user's rating for this session.
        Rating rating = Rating.findRatingWithTableNameAndEntityOid("activities", oid);
        if (rating == null) {
            rating = Rating.createRatingWithTableNameAndEntityOid("activities", oid);
        }
        rating.setRating(value);
        rating.setUpdatedBy("C");
        // Saved locally before sending; a failed post is only logged and the local value stays.
        rating.save();
        final Rating sent = rating;
        rating.postToHub(new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "rate", "rating not sent: " + error.getHubErrorMessage());
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // On success the saved rating takes the hub's result.
                sent.onSyncSuccess(result);
            }
        });
        // content is patched instead of reloaded, so the next bind shows the new value.
        content.rating = value;
    }

    /** Answers the invitation to the item. */
    private void reply(ScheduleItemInvitee.State state) {
        handler.updateInvitee(content.myInvitation, state);
        // The my-schedule list is notified so other screens show the new state, and the screen
        // re-reads the item.
        getActivity().getContentResolver().notifyChange(EventContentProvider.buildListUri(
                ActiveEventHelper.getActiveEvent(getActivity()), "my-schedule").build(), null);
        load();
    }

    @Override
    public void photosFinishedDownloading(List<Asset> photos) {
        View view = getView();
        // Photos can arrive after the view is destroyed, and they are dropped then.
        if (view == null) {
            return;
        }
        view.findViewById(R.id.detail_photos_header).setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout gallery = (LinearLayout) view.findViewById(R.id.detail_photos);
        gallery.removeAllViews();
        // Each thumbnail is a square of this size, cropped to fill it.
        int size = getResources().getDimensionPixelSize(R.dimen.detail_photo_size);
        for (Asset photo : photos) {
            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(photo.getCaption());
            gallery.addView(image, new LinearLayout.LayoutParams(size, size));
            // Glide bound to the fragment ties each image load to the fragment's lifecycle.
            Glide.with(this).load(photo.getThumbnailUrl()).into(image);
        }
    }

    @Override
    public void photosFinishedDownloadingWithError(String errorMessage) {
        // An error is only logged; any photos already shown stay.
        CCLogger.warn(TAG, "photosFinishedDownloadingWithError", errorMessage);
    }
}

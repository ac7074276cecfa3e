/*
 * Tests the home dashboard against the fixture event. It checks which launch buttons the user's
 * groups may see and how they fill pages on a short screen. It checks where taps lead: a screen,
 * back to home when a feature is switched off, or a sign-in prompt. It also checks that the
 * theme's colours and images reach the buttons. Each test changes stored rows, flags or the theme
 * and puts them back in a finally block, so later tests see the fixture unchanged. The buttons
 * helper reads the dashboard's launch buttons; restrict and saveTheme write data through the app's
 * own model objects.
 */
package com.pelnenix.bearing.client.eventguide.home;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.view.PaginationLayout;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;
import com.pelnenix.view.StyledLaunchButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    // a short screen: two rows of buttons a page, so the nine take two pages
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void homeShowsTheButtonsTheUsersGroupsMaySeeInPages() {
        AppFixture.openEvent();
        DatabaseQueryHelper database = StorageManager.getInstance().getDatabaseQueryHelper();
        // My Notes is restricted to the speakers group and My Travel to the attendees group. Only
        // the attendees group is added to user_groups, so My Travel stays and My Notes drops out
        // of the expected labels.
        restrict("li-my-notes", "grp-speakers");
        restrict("li-travel", "grp-attendees");
        ContentValues group = new ContentValues();
        group.put("oid", "grp-attendees");
        // Replacing on conflict keeps the insert from failing when a row with this oid is already
        // there.
        database.insertWithOnConflict(DBContextType.EVENT, "user_groups", null, group, SQLiteDatabase.CONFLICT_REPLACE);
        try {
            Activity home = new AppHost().open("nx://home");

            List<StyledLaunchButton> buttons = buttons(home);
            List<String> labels = new ArrayList<>();
            for (StyledLaunchButton button : buttons) {
                labels.add(button.getText().toString());
                // A button with no themed image would fail here, naming its label.
                assertNotNull("icon of " + button.getText(), button.getThemedImage());
            }
            assertEquals(Arrays.asList("Schedule", "My Schedule", "Attendees", "My Contacts", "Messages",
                    "Venue Map", "Sponsors", "My Travel", "Game"), labels);
            PaginationLayout pager = (PaginationLayout) home.findViewById(R.id.home_pager);
            assertTrue(pager.getTotalPages() > 0);
            // The last button's cell starting at or past the pager's width means it was laid out
            // on the second page rather than the first.
            assertTrue(((ViewGroup) buttons.get(buttons.size() - 1).getParent()).getLeft() >= pager.getWidth());
        } finally {
            // Removes every launch_items restriction, which covers both added above, then the
            // user's membership of the attendees group.
            database.delete(DBContextType.EVENT, "group_restrictions", "entity_table_name = ?", new String[]{"launch_items"});
            database.delete(DBContextType.EVENT, "user_groups", "oid = ?", new String[]{"grp-attendees"});
        }
    }

    @Test
    public void tapOpensTheScreenOrHomeOrAsksToSignIn() {
        AppFixture.openEvent();
        LaunchItem attendees = SyncObject.findFirstByOid(LaunchItem.class, "li-attendees");
        // Marking Attendees as needing sign-in, and saving it, is what makes its tap show a dialog
        // instead of opening a screen.
        attendees.setAuthRequired(true);
        attendees.save();
        // Overrides must be switched on for the feature-flag override to count; both are switched
        // back in the finally block.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("sponsorship", false);
        try {
            AppHost host = new AppHost();
            FragmentActivity home = (FragmentActivity) host.open("nx://home");

            assertEquals("com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity", tap(home, "Schedule"));
            assertEquals("com.pelnenix.bearing.game.GameActivity", tap(home, "Game"));
            // With sponsorship switched off, the Sponsors button leads back to the home screen
            // instead of a sponsors screen.
            assertEquals(HomeActivity.class.getName(), tap(home, "Sponsors"));

            // No activity is started; the sign-in prompt shows as the dialog tagged access_dialog,
            // and its positive button leads to the sign-in screen.
            assertEquals(null, tap(home, "Attendees"));
            DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("access_dialog");
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.runUntilIdle();
            assertEquals("com.pelnenix.bearing.client.account.SignInActivity", host.currentActivity().getClass().getName());
        } finally {
            DebugApplicationSettings.overrideFeatureFlag("sponsorship", true);
            DebugApplicationSettings.setOverrideFlags(false);
            attendees.setAuthRequired(false);
            attendees.save();
        }
    }

    @Test
    public void homeShowsTheEventThemesColoursAndImages() throws Exception {
        AppFixture.openEvent();
        Bitmap gray = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A flat gray 8 by 8 image written as PNG makes the tinted result predictable at any
        // pixel.
        gray.eraseColor(0xFF808080);
        File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "schedule.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            gray.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Theme theme = Theme.getEventTheme();
        String sample = theme.getThemeJson();
        JSONObject json = new JSONObject(sample);
        // Points the theme's schedule image at the file just written, leaving the rest of the
        // theme JSON as it was.
        json.getJSONObject("theme").getJSONObject("images").put("schedule", new JSONObject().put("path", icon.getPath()));
        // The original JSON is kept in sample so the finally block can put it back.
        saveTheme(theme, json.toString());
        try {
            Activity home = new AppHost().open("nx://home");

            StyledLaunchButton schedule = buttons(home).get(0);
            // the theme's cc_dark_grey
            assertEquals(0xFF263238, schedule.getCurrentTextColor());
            // the theme's gray image, tinted with its event_icons_tint
            Drawable image = schedule.getThemedImage();
            // The drawable is drawn at its own bounds and sampled at the centre. The alpha is
            // masked off, and the RGB value is compared with the tint within the given delta.
            Bitmap drawn = Bitmap.createBitmap(image.getBounds().width(), image.getBounds().height(), Bitmap.Config.ARGB_8888);
            image.draw(new Canvas(drawn));
            int pixel = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
            assertEquals(0x2E7D32, pixel & 0xFFFFFF, 0x030303);
        } finally {
            // Restores the old theme and broadcasts again, so screens and the cache stop using the
            // deleted image.
            saveTheme(theme, sample);
            icon.delete();
        }
    }

    private static void restrict(String launchItemOid, String groupOid) {
        GroupRestriction restriction = new GroupRestriction();
        restriction.setGroupOid(groupOid);
        restriction.setEntityTableName("launch_items");
        restriction.setEntityRecordOid(launchItemOid);
        restriction.save();
    }

    /** Saves the theme as the theme sync does. */
    private static void saveTheme(Theme theme, String json) {
        // The cache is refreshed before the broadcast, so receivers reading the theme get the new
        // JSON. sendBroadcastSync runs them before this method returns.
        theme.setColThemeJson(json);
        theme.save();
        Theme.refreshCachedThemeJson();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent("com.pelnenix.themeUpdated"));
    }

    private static List<StyledLaunchButton> buttons(Activity home) {
        // Each dashboard child is a cell holding one launch button; a child without that id would
        // fail the cast or add null.
        ViewGroup dashboard = (ViewGroup) home.findViewById(R.id.home_dashboard);
        List<StyledLaunchButton> buttons = new ArrayList<>();
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            buttons.add((StyledLaunchButton) dashboard.getChildAt(i).findViewById(R.id.cc_event_guide_launch_button));
        }
        return buttons;
    }

    /** @return the activity the intent the tap started goes to, or null when none was started */
    private static String tap(Activity home, String label) {
        // Every button whose label matches is clicked; with no match nothing is clicked and the
        // method returns null.
        for (StyledLaunchButton button : buttons(home)) {
            if (label.contentEquals(button.getText())) {
                button.performClick();
            }
        }
        // Idling the main looper runs whatever the click posted, so a started intent is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The intent is resolved through the package manager, so explicit and implicit intents
        // both come back as a class name.
        return started == null ? null : home.getPackageManager().resolveActivity(started, 0).activityInfo.name;
    }
}

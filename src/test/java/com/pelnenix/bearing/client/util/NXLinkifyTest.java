package com.pelnenix.bearing.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.widget.TextView;

import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NXLinkifyTest {

    @Test
    public void linksOpenTheirTargetsAndAnInvalidOneSaysSo() {
        AppFixture.openEvent();
        Activity home = new AppHost().open("nx://home");
        // the phone's browser and mail app
        ShadowPackageManager packageManager = shadowOf(home.getPackageManager());
        // One activity registered for VIEW intents with the https and mailto schemes lets both the
        // web and the mail link resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(browser, filter);

        TextView text = new TextView(home);
        NXLinkify.setDescription("<p>Read <a href=\"https://events.example/faq\">the FAQ</a>, <a href=\"mailto:help@events.example\">write to us</a>, "
                + "see <a href=\"nx://schedule\">the schedule</a> or <a href=\"ftp://files.example/map\">the map</a>.</p>", text, home);
        // getSpans returns the spans in text order, so indexes 0 to 3 match the four anchors as
        // written.
        NXLink[] links = ((Spanned) text.getText()).getSpans(0, text.length(), NXLink.class);
        // The anchors' markup is gone, and zero-width spaces in the rendered text are ignored by
        // the comparison.
        assertEquals("Read the FAQ, write to us, see the schedule or the map.", text.getText().toString().replace("\u200B", ""));
        assertEquals(4, links.length);

        links[0].onClick(text);
        assertEquals("https://events.example/faq", shadowOf(home).getNextStartedActivity().getDataString());
        links[1].onClick(text);
        assertEquals("mailto:help@events.example", shadowOf(home).getNextStartedActivity().getDataString());
        links[2].onClick(text);
        assertEquals("com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity",
                home.getPackageManager().resolveActivity(shadowOf(home).getNextStartedActivity(), 0).activityInfo.name);

        assertTrue(links[3] instanceof InvalidLink);
        links[3].onClick(text);
        // No activity handles ftp, and the invalid link starts nothing; it only raises the dialog
        // checked below.
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid Link", shadowOf(dialog).getTitle().toString());
    }
}

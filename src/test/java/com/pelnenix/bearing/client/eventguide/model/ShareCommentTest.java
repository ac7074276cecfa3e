/*
 * Checks that a comment built from a JSON resource (type, id, attributes and links) keeps its
 * fields through a Parcel round trip. It also checks that whether the comment can be flagged
 * depends both on a flag link being present and on a feature flag. The after-hook resets the debug
 * overrides so the override switched on here cannot leak into later tests.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.os.Parcel;

import com.pelnenix.bearing.client.DebugApplicationSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareCommentTest {

    private static final String COMMENT = "{\"type\":\"comments\",\"id\":\"17\",\"attributes\":{\"oid\":\"cmt-1\","
            + "\"body\":\"See you at the keynote!\",\"created_at\":\"2027-01-12T08:30:00Z\",\"contact_name\":\"Ben Sample\","
            + "\"contact_ident\":\"ben.sample\",\"flag_includes_you\":true},"
            + "\"links\":{\"flag\":\"https://hub.eventservice.example/api/v3/comments/17/flag\"}}";

    /**
     * Runs after every test, including a failed one, so the feature override enabled inside the
     * test stops applying to other test classes.
     */
    @After
    public void resetOverrides() {
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void aCommentOfTheFeedKeepsItsFieldsAcrossAParcelAndIsFlaggableWhereTheFeatureIsOn() throws Exception {
        Parcel parcel = Parcel.obtain();
        new ShareComment(new JSONObject(COMMENT)).writeToParcel(parcel, 0);
        // Writing leaves the data position at the end of the parcel, so it must be rewound before
        // the creator reads the fields back.
        parcel.setDataPosition(0);
        ShareComment comment = (ShareComment) ShareComment.CREATOR.createFromParcel(parcel);

        // Type and id are joined so one assertion covers both.
        assertEquals("comments/17", comment.getType() + "/" + comment.getID());
        assertEquals("See you at the keynote!", comment.getBody());
        assertEquals("Ben Sample (ben.sample) 2027-01-12T08:30:00Z", comment.getContactName() + " ("
                + comment.getContactIdent() + ") " + comment.getCreatedAt());
        assertTrue(comment.getFlagIncludesYou());
        assertTrue(comment.isFlaggable());

        // without a flag link, or with the feature off, a comment can't be flagged
        assertFalse(new ShareComment(new JSONObject("{\"attributes\":{\"body\":\"Hi\"}}")).isFlaggable());
        // The feature is switched off on the comment that was flaggable a moment ago, which shows
        // that flaggability is worked out on each call rather than fixed when the comment was
        // built.
        DebugApplicationSettings.overrideFeatureFlag("activity_feed_flagging", false);
        DebugApplicationSettings.setOverrideFlags(true);
        assertFalse(comment.isFlaggable());
    }
}

/*
 * Robolectric tests that drive the messaging screens through AppHost, seed conversations with
 * MessagingEndpoints and then assert on the screens. Most tests wait for a screen's list to hold
 * an expected number of rows before asserting. signIn runs before each test: it opens the event,
 * signs in, resets the endpoint state and the pending counts, and binds the real services. unbind
 * reverses that binding afterwards. Helpers get a channel id off the main thread, type and send
 * from a conversation, and join a row's visible texts so they can be searched with contains.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.host.AppFixture;
import com.pelnenix.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import hub.MessagingEndpoints;

import static com.pelnenix.host.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inbox (nx://messages) and a conversation (nx://directMessage), signed in as dev.tester
 * (att-dev), with the hub stand-in playing the other users.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final AppHost host = new AppHost();

    @Before
    public void signIn() throws Exception {
        AppFixture.openEvent();
        AppFixture.signIn("dev@events.example", "tester");
        // Reset before each test so the size checks on messages and carbonCopies below count only
        // what the current test posts.
        MessagingEndpoints.reset();
        // Cleared before each test so the unread count asserted for att-ada (2) is not raised by
        // messages from earlier tests.
        PendingNotificationsCount.getInstance().clear();
        AppHost.bindRealServices(true);
    }

    @After
    public void unbind() {
        // Turns off the binding enabled in signIn so later tests do not inherit it.
        AppHost.bindRealServices(false);
    }

    @Test
    public void inboxListsConversationsWithLastMessageTimeAndUnreadCount() throws Exception {
        String withAda = channelWith("att-ada");
        String withBen = channelWith("att-ben");
        MessagingEndpoints.post(withAda, "att-ada", "Hello Dev");
        // Keeps the send_date of Ada's latest message so the inbox row can be checked for that
        // message's time rather than the first one's.
        long sent = MessagingEndpoints.post(withAda, "att-ada", "Lunch at noon?").get("send_date").asLong();
        MessagingEndpoints.post(withBen, "att-ben", "The map is ready");
        // Ben's conversation ends with a message from att-dev, the signed-in user, so it counts as
        // read, while Ada's conversation ends with two incoming messages: hence isRead false for
        // Ada, true for Ben, and a pending count of 2 for att-ada.
        MessagingEndpoints.post(withBen, "att-dev", "Thanks Ben");

        ListView list = list(host.open("nx://messages"), 2);
        // Rows are looked up by author name, so the assertions do not depend on the order of the
        // inbox.
        int ada = position(list, "Ada Example");
        int ben = position(list, "Ben Sample");
        String fromAda = rowText(list, ada);
        assertTrue(fromAda, fromAda.contains("Lunch at noon?"));
        assertTrue(fromAda, fromAda.contains(new SimpleDateFormat("h:mm a").format(new Date(sent))));
        assertTrue(rowText(list, ben).contains("Thanks Ben"));
        assertFalse(((Message) list.getItemAtPosition(ada)).isRead());
        assertTrue(((Message) list.getItemAtPosition(ben)).isRead());
        assertEquals(2, PendingNotificationsCount.getInstance().get("att-ada").intValue());
        // On the default (320 dp) screen each card shows its whole time, inside the card's padding
        // (which clips what its children draw).
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            assertTrue(card.findViewById(R.id.message_date).getRight() <= card.getWidth() - card.getPaddingRight());
        }
    }

    @Test
    public void conversationShowsHistorySendsAndReceivesAnswers() throws Exception {
        String channel = channelWith("att-ada");
        MessagingEndpoints.post(channel, "att-ada", "Coming to the keynote?");
        ListView inbox = list(host.open("nx://messages"), 1);
        // Clicks the only row; the wait ends once an activity start is recorded, and runUntilIdle
        // then lets it become the current activity.
        inbox.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        host.runUntilIdle();
        Activity conversation = host.currentActivity();
        ListView list = list(conversation, 1);

        send(conversation, "Yes, see you there");
        // Waits for both the endpoint to hold the reply and the list to show it as the second row.
        waitFor(() -> MessagingEndpoints.messages(channel).size() == 2 && list.getCount() == 2);
        assertEquals("att-ada", MessagingEndpoints.messages(channel).get(1).get("receiver_oid").asText());
        // Sending also produces exactly one carbon copy, addressed to the receiver by display
        // name.
        waitFor(() -> MessagingEndpoints.carbonCopies().size() == 1);
        assertEquals("Ada Example", MessagingEndpoints.carbonCopies().get(0).get("receiver_name").asText());

        MessagingEndpoints.post(channel, "att-ada", "Great, front row");
        // Advances the main looper's clock by six seconds so delayed main-thread work due in that
        // window can run and pick up Ada's new message as a third row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> list.getCount() == 3);
        assertEquals("Great, front row", ((Message) list.getItemAtPosition(2)).getText());
    }

    @Test
    public void messageTypedWhileTheServiceIsGoneStaysInTheInput() throws Exception {
        String channel = channelWith("att-ada");
        MessagingEndpoints.post(channel, "att-ada", "Coming to the keynote?");
        Activity conversation = host.open("nx://directMessage?messaging_user=att-ada&messaging_channel=" + channel);
        list(conversation, 1);
        // Every bound connection is told its service disconnected, so the send click below has no
        // service to use.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }

        EditText input = conversation.findViewById(R.id.direct_message_input);
        input.setText("Still on?");
        conversation.findViewById(R.id.direct_message_send).performClick();
        // The typed text stays in the input and the channel still holds only Ada's message, so
        // nothing was sent.
        assertEquals("Still on?", input.getText().toString());
        assertEquals(1, MessagingEndpoints.messages(channel).size());
    }

    @Test
    public void offlineInboxListsTheConversationsReadBefore() throws Exception {
        String channel = channelWith("att-ada");
        MessagingEndpoints.post(channel, "att-ada", "Coming to the keynote?");
        // Opening the conversation reads the first message; the second is posted afterwards and
        // never opened.
        list(host.open("nx://directMessage?messaging_user=att-ada&messaging_channel=" + channel), 1);
        MessagingEndpoints.post(channel, "att-ada", "Not read yet");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline; the inbox row must still show the
        // message read earlier, not "Not read yet".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(rowText(list(host.open("nx://messages"), 1), 0).contains("Coming to the keynote?"));
    }

    @Test
    public void startsConversationWithAttendeeAndBlocksThem() throws Exception {
        // No channel is given, so the wait below checks that sending creates the channel between
        // att-dev and att-chloe and puts one message in it.
        Activity conversation = host.open("nx://directMessage?messaging_user=att-chloe");
        send(conversation, "Hello Chloe");
        waitFor(() -> MessagingEndpoints.channelOf("att-dev", "att-chloe") != null
                && MessagingEndpoints.messages(MessagingEndpoints.channelOf("att-dev", "att-chloe")).size() == 1);

        assertTrue(shadowOf(conversation).clickMenuItem(R.id.action_block));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(conversation.getString(com.pelnenix.bearing.R.string.messaging_block_success), ShadowToast.getTextOfLatestToast());
        // After the block, post from att-chloe on that channel returns null.
        assertNull(MessagingEndpoints.post(MessagingEndpoints.channelOf("att-dev", "att-chloe"), "att-chloe", "Hi"));
    }

    /** The channel with the attendee, asked of the hub as a new conversation does. */
    private static String channelWith(String attendeeOid) throws Exception {
        return AppFixture.offMain(() -> new MessagingAPI().requestChannel("att-dev", attendeeOid).getOid());
    }

    /** Sends the text from the conversation screen, once it has its channel. */
    private static void send(Activity conversation, String text) {
        EditText input = conversation.findViewById(R.id.direct_message_input);
        // waitFor reruns this lambda: each pass sets the text again and clicks send, and an empty
        // input is the sign that the message went out.
        waitFor(() -> {
            input.setText(text);
            conversation.findViewById(R.id.direct_message_send).performClick();
            return input.getText().length() == 0;
        });
    }

    /** The screen's list once it holds count rows. */
    private static ListView list(Activity activity, int count) {
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for exactly count rows, so a list with more rows also keeps waiting.
        waitFor(() -> list.getCount() == count);
        return list;
    }

    /** The position of the conversation with the author. */
    private static int position(ListView list, String author) {
        for (int i = 0; i < list.getCount(); i++) {
            if (rowText(list, i).contains(author)) {
                return i;
            }
        }
        // Fails the test, naming the author that no row showed.
        throw new AssertionError("no row of " + author);
    }

    /** The texts the row's view shows, joined. */
    private static String rowText(ListView list, int position) {
        // Builds a fresh row view from the adapter with no recycled view, so positions that are
        // not laid out on screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.messaging_author, R.id.message_content, R.id.message_date}) {
            // Each text is followed by a newline, so a contains check can match the author, the
            // content or the date.
            text.append(((TextView) row.findViewById(id)).getText()).append('\n');
        }
        return text.toString();
    }
}

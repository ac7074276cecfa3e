/*
 * Shows a one-to-one conversation. onCreate fills the title and avatar from the other attendee's
 * local record and binds MessagingService. In parallel, a background task resolves the channel:
 * from the stored subscriptions when a channel oid is given, otherwise by asking the hub. Once
 * both the channel and the service connection exist, openChannel registers the channel and asks
 * for its history. Replies and new messages come back through the MessagingListener callbacks,
 * which replace or extend the model and refresh the adapter. The channel field stays null until it
 * is resolved, and send, block and onDestroy all check it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

import java.util.Collections;

/**
 * The conversation with one user (nx://directMessage?messaging_user=&lt;user oid&gt;[&amp;messaging_channel=
 * &lt;channel oid&gt;]): its history, new messages as they come, sending, and blocking the user. Without
 * a known channel, one is asked of the hub, which starts the conversation.
 */
public class DirectMessageActivity extends GuideActivity implements MessagingServiceConnection.MessagingListener {

    private static final String TAG = DirectMessageActivity.class.getSimpleName();

    private final MessagingServiceConnection conn = new MessagingServiceConnection();
    private MessagingAdapter adapter;
    /**
     * Starts empty so the list has a model before any history arrives. A successful history reply
     * replaces it wholesale.
     */
    private MessagingModel model = new MessagingModel(Collections.<Message>emptyList());
    /**
     * Null until the background lookup succeeds, and stays null for the whole screen if the lookup
     * fails.
     */
    private MessagingChannel channel;
    private String otherOid;
    private EditText input;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(com.pelnenix.app0V0rELgfuM.R.layout.view_direct_message_layout,
                (ViewGroup) findViewById(com.pelnenix.app0V0rELgfuM.R.id.container), true);
        // Taken as is from the link; a missing extra leaves it null.
        otherOid = getIntent().getStringExtra("messaging_user");
        final String channelOid = getIntent().getStringExtra("messaging_channel");

        // Used only for the title and avatar. An unknown attendee gives the "name unavailable"
        // title and the default round avatar.
        Attendee other = SyncObject.findFirstByOid(Attendee.class, otherOid);
        String name = (other != null) ? other.fullNameWithSuffix() : null;
        setTitle(TextUtils.isEmpty(name) ? getString(R.string.messaging_errors_name_unavailable) : name);
        adapter = new MessagingAdapter(this, (other != null && other.getIcon() != null) ? other.getIcon() : new ResLoadable(R.drawable.default_avatar_round));
        adapter.setModel(model);
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
        input = (EditText) findViewById(com.pelnenix.app0V0rELgfuM.R.id.direct_message_input);
        findViewById(com.pelnenix.app0V0rELgfuM.R.id.direct_message_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        conn.setListener(this);
        // Binding completes asynchronously, so the service may not be connected yet when the
        // channel is known; onPostExecute handles both orders.
        bindService(new Intent(this, MessagingService.class), conn, Context.BIND_AUTO_CREATE);

        new AsyncTask<Void, Void, MessagingChannel>() {
            @Override
            protected MessagingChannel doInBackground(Void... params) {
                // Reads the stored file without refreshing it. A given channel oid that is not
                // stored falls through to the hub request, as does a missing one.
                MessagingChannel known = (channelOid != null) ? ModelBasedMessagingChannelStorageAdapter.getInstance().readMessagingChannel(channelOid, false) : null;
                // Runs in doInBackground because it may wait on the hub.
                return (known != null) ? known : new MessagingAPI().requestChannel(User.getInstance().getOid(), otherOid);
            }

            @Override
            protected void onPostExecute(MessagingChannel result) {
                // Without a channel the screen stays open, but send and block do nothing because
                // channel is null.
                if (result == null) {
                    Toast.makeText(DirectMessageActivity.this, R.string.messaging_errors_channel_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                channel = result;
                Runnable open = new Runnable() {
                    @Override
                    public void run() {
                        openChannel();
                    }
                };
                // If the connection is already up, the channel opens at once; otherwise the open
                // is handed to the connection to run after it connects.
                if (conn.isConnected()) {
                    open.run();
                } else {
                    conn.setDoAfterConnect(open);
                }
            }
        }.execute();
    }

    /**
     * Shows the channel's history and receives its new messages, which count as seen while open.
     */
    private void openChannel() {
        // Service calls for the channel, in order: start, register, mark open, ask for history,
        // start receiving and reset the pending count. The first calls use the channel name, but
        // the pending count is keyed by the channel oid.
        conn.startPubnub();
        conn.registerClient(channel.getName());
        conn.directMessageOpen(channel.getName());
        // The filter type 0 requested here is the only one handleFetchHistory accepts.
        conn.requestHistory(new MessagingService.FilterMessage(channel, 0));
        conn.startReceivingMessages(channel.getName());
        conn.resetPendingCountForChannel(channel.getOid());
    }

    private void send() {
        // The text is trimmed, so input of only spaces becomes empty and is not sent.
        String text = input.getText().toString().trim();
        if (channel == null || text.isEmpty()) {
            return;
        }
        // The input is cleared only when sendMessage reports success, so text that failed to send
        // stays for another try.
        if (conn.sendMessage(channel.getName(), text, User.getInstance().getOid(), otherOid, Event.getSelectedEventOid())) {
            input.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.pelnenix.app0V0rELgfuM.R.menu.action_direct_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before a channel is resolved, the block item falls through to the superclass.
        if (item.getItemId() == com.pelnenix.app0V0rELgfuM.R.id.action_block && channel != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The hub call runs off the main thread, and its result only chooses which
                    // toast is shown.
                    return new MessagingAPI().block(channel.getOid(), otherOid, true);
                }

                @Override
                protected void onPostExecute(Boolean blocked) {
                    Toast.makeText(DirectMessageActivity.this, blocked ? R.string.messaging_block_success : R.string.messaging_block_failure, Toast.LENGTH_LONG).show();
                }
            }.execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The messaging calls need a resolved channel, but unbinding below always happens to match
        // bindService in onCreate.
        if (channel != null) {
            conn.closeDirectMessage();
            conn.unregisterClient(channel.getName());
        }
        unbindService(conn);
        super.onDestroy();
    }

    @Override
    public void handleReceiveMessage(MessagingServiceConnection connection, android.os.Message msg) {
        Message message = (Message) msg.obj;
        try {
            // Messages for other channels are ignored, and the list is refreshed only when
            // addMessage reports a change.
            if (channel != null && channel.getName().equals(message.getChannel()) && model.addMessage(message)) {
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // A message the model cannot read is logged and dropped; the conversation goes on.
            CCLogger.error(TAG, "handleReceiveMessage", "Unable to read message = " + message, e);
        }
    }

    @Override
    public void handleRegisterSuccess(MessagingServiceConnection connection, android.os.Message msg) {
    }

    @Override
    public void handlePubnubNotReady(MessagingServiceConnection connection) {
        CCLogger.warn(TAG, "handlePubnubNotReady", "New messages are not received.");
    }

    @Override
    public void handlePubnubStarted(MessagingServiceConnection connection) {
    }

    @Override
    public void handleFetchHistory(boolean success, MessagingServiceConnection connection, android.os.Message msg) {
        MessagingService.HistoryMessage reply = (MessagingService.HistoryMessage) msg.obj;
        // Only a successful reply of the type openChannel asked for is used. It replaces the whole
        // model, so messages added before it remain only if the history contains them.
        if (success && reply.filterType == 0) {
            model = new MessagingModel(reply.history.getMessages());
            adapter.setModel(model);
        }
    }
}

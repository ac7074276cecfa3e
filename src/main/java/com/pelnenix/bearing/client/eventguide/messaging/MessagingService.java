/*
 * Handles all messaging work on one worker thread: numbered requests arrive through the Messenger
 * returned by onBind, and the repeating poll runs there too, so the service's collections are only
 * touched on that thread. Starting reads the user's channels from the hub and polls each from the
 * last time token kept for it. A new message goes as 109 to the clients of all channels and of its
 * channel. It is appended to the stored conversation when its channel is open; otherwise, if
 * someone else sent it, it is counted in messageCounts and announced by local broadcast.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.filter.PendingMessagesHistoryFilter;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound, in-process messaging service answering the numbered requests of
 * MessagingServiceConnection on a worker thread. Once started it polls the hub for new messages of
 * the user's channels, hands them to the registered clients, counts the unseen ones per sender and
 * stores those of the open conversation.
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;
    /**
     * Counted from the end of one poll round to the start of the next, since each round reposts
     * itself only after it finishes.
     */
    private static final long POLL_INTERVAL_MILLIS = 5000L;

    /**
     * Received messages the user has not seen yet, by sender oid.
     */
    static final Map<String, Integer> messageCounts = new ConcurrentHashMap<String, Integer>();

    /**
     * A history request (101): the channel and a MessageHistoryFilterFactory type.
     */
    public static class FilterMessage {
        public final MessagingChannel channel;
        public final int filterType;

        public FilterMessage(MessagingChannel channel, int filterType) {
            this.channel = channel;
            this.filterType = filterType;
        }
    }

    /**
     * A history reply (105, or 107 with no history): one of totalChannels answers to a request.
     */
    public static class HistoryMessage {
        public int filterType;
        public MessageHistory history;
        public MessagingChannel messageChannel;
        public int totalChannels;

        /**
         * history is null in a 107 reply and in the empty 105 from fetchLastMessageHistories.
         */
        HistoryMessage(int filterType, MessageHistory history, MessagingChannel messageChannel, int totalChannels) {
            this.filterType = filterType;
            this.history = history;
            this.messageChannel = messageChannel;
            this.totalChannels = totalChannels;
        }
    }

    private HandlerThread thread;
    private Handler handler;
    private Messenger messenger;
    private final MessagingAPI api = new MessagingAPI();
    /** Clients of every channel. */
    private final Set<Messenger> clients = new LinkedHashSet<Messenger>();
    private final Map<String, Set<Messenger>> channelClients = new HashMap<String, Set<Messenger>>();
    /** The user's channels by name. */
    private final Map<String, MessagingChannel> channels = new LinkedHashMap<String, MessagingChannel>();
    /** The channels polled, by name. */
    private final Set<String> subscribed = new LinkedHashSet<String>();
    /** The last time token had of each channel. */
    private final Map<String, Long> lastTokens = new HashMap<String, Long>();
    private String openChannel;
    private boolean started;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            for (String channel : new ArrayList<String>(subscribed)) {
                pollChannel(channel);
            }
            // Each round reposts itself, so the polls repeat until stop or onDestroy removes the
            // callback.
            handler.postDelayed(this, POLL_INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A HandlerThread gives the service its own looper, so the blocking hub calls below never
        // run on the main thread.
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new IncomingHandler(thread.getLooper());
        // The Messenger wraps the handler, so requests from a bound client land in this handler's
        // queue.
        messenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Pending polls and queued requests are dropped before quitting, so none of them runs
        // after the service is gone.
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
        super.onDestroy();
    }

    class IncomingHandler extends Handler {

        IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            if (DEBUG) CCLogger.log(TAG, "handleMessage", "what = " + msg.what + ", obj = " + msg.obj);
            // Request arguments travel as plain objects in obj, which only works while client and
            // service share a process; replies go to msg.replyTo.
            switch (msg.what) {
                case 100: // send
                    send((Message) msg.obj);
                    break;
                case 101: // history of one channel
                    sendHistory((FilterMessage) msg.obj, msg.replyTo);
                    break;
                case 102: // register a client, for one channel or all
                    register((String) msg.obj, msg.replyTo);
                    break;
                case 103: // unregister a client, from one channel or all
                    unregister((String) msg.obj, msg.replyTo);
                    break;
                case 110: // start receiving a channel
                    // The next poll round picks the channel up; no poll runs right away.
                    subscribed.add((String) msg.obj);
                    break;
                case 117: // stop receiving a channel
                    subscribed.remove(msg.obj);
                    break;
                case 112: // start
                    start(msg.replyTo);
                    break;
                case 121: // stop
                    stop();
                    break;
                case 122: // a conversation is open
                    openChannel = (String) msg.obj;
                    break;
                case 123: // the conversation closed
                    openChannel = null;
                    break;
                case 124: // the last message of each channel
                    fetchLastMessageHistories(msg.replyTo);
                    break;
                case 126: // the channel's messages were seen
                    resetPendingCount((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void send(Message message) {
        try {
            if (Messaging.send(message) == null) {
                CCLogger.error(TAG, "send", "The hub did not take message = " + message);
            }
            // Polls the channel at once, whether or not the hub took the message, so a taken
            // message reaches clients with its time token without waiting for the next round.
            pollChannel(message.getChannel());
        } catch (JSONException e) {
            CCLogger.error(TAG, "send", "Unable to send message = " + message, e);
        }
    }

    private void sendHistory(FilterMessage filterMessage, Messenger replyTo) {
        MessagingChannel channel = filterMessage.channel;
        channels.put(channel.getName(), channel);
        // The factory turns the requested number into a filter, and the reply carries the number
        // it reports for that filter rather than the one asked for.
        MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType(channel, filterMessage.filterType);
        int filterType = MessageHistoryFilterFactory.typeForFilter(filter);
        MessageHistory history = Messaging.requestHistory(filter);
        // Only a type 0 history is saved and its token kept; other types leave the stored file and
        // the poll position alone.
        if (history != null && filterType == 0) {
            // The whole conversation is being shown: it is what the user has seen.
            store(history, channel.getOtherOid(User.getInstance().getOid()));
            // An empty history gives -1, which keepToken records only when the channel has no
            // token yet.
            keepToken(channel.getName(), (history.getEnd() != null) ? history.getEnd().getValue() : -1L);
        }
        // A totalChannels of 1 tells the client this is the only answer to its request.
        reply(replyTo, (history != null) ? 105 : 107, new HistoryMessage(filterType, history, channel, 1));
    }

    private void register(String channel, Messenger client) {
        if (channel == null) {
            // A null channel registers the client for every channel.
            clients.add(client);
        } else {
            if (!channelClients.containsKey(channel)) {
                channelClients.put(channel, new LinkedHashSet<Messenger>());
            }
            channelClients.get(channel).add(client);
        }
        // 115 confirms the registration, echoing the channel name or null.
        reply(client, 115, channel);
    }

    private void unregister(String channel, Messenger client) {
        if (channel == null) {
            clients.remove(client);
        }
        // With a null channel the client also leaves every per-channel set; with a name, only that
        // channel's set. Emptied sets stay in the map.
        for (Map.Entry<String, Set<Messenger>> entry : channelClients.entrySet()) {
            if (channel == null || channel.equals(entry.getKey())) {
                entry.getValue().remove(client);
            }
        }
    }

    /**
     * Reads the user's channels from the hub and polls them from now on. Answers 116 to the
     * requester and every client of all channels, or 125 to the requester when the hub can't be
     * had.
     */
    private void start(Messenger replyTo) {
        if (!started) {
            // When the hub can't be reached nothing changes, so a later start tries again.
            if (!refreshChannels()) {
                reply(replyTo, 125, null);
                return;
            }
            started = true;
            // The first round runs at once on this thread and schedules the next one.
            poll.run();
        }
        // The requester is added to a copy of the clients, so a requester that is also a client of
        // all channels gets a single 116.
        Set<Messenger> notified = new LinkedHashSet<Messenger>(clients);
        if (replyTo != null) {
            notified.add(replyTo);
        }
        for (Messenger client : notified) {
            reply(client, 116, null);
        }
    }

    private void stop() {
        // Clearing the tokens means a later start polls each channel as if for the first time; the
        // known channels and the unseen counts are kept.
        started = false;
        handler.removeCallbacks(poll);
        subscribed.clear();
        lastTokens.clear();
    }

    private boolean refreshChannels() {
        MessagingSubscriptions subscriptions = api.getSubscriptions();
        if (subscriptions == null) {
            return false;
        }
        subscriptions.save();
        // Channels already known stay in the map even when the hub no longer lists them, and every
        // listed one is subscribed again.
        for (MessagingChannel channel : subscriptions.readChannels().values()) {
            channels.put(channel.getName(), channel);
            subscribed.add(channel.getName());
        }
        return true;
    }

    /**
     * Answers the last message of each of the user's channels, marked unread when its sender has
     * unseen messages, one 105 (or 107) per channel; a 105 without history when there are none.
     */
    private void fetchLastMessageHistories(Messenger replyTo) {
        if (!started) {
            start(replyTo);
            // A failed start has already answered 125, so nothing more is sent.
            if (!started) {
                return;
            }
        } else {
            // When already started only the channel list is reread, and a failed reread keeps the
            // old list.
            refreshChannels();
        }
        List<MessagingChannel> all = new ArrayList<MessagingChannel>(channels.values());
        if (all.isEmpty()) {
            // With no channels a single 105 without history tells the requester there is nothing,
            // since no per-channel answers follow.
            reply(replyTo, 105, null);
        }
        for (MessagingChannel channel : all) {
            MessageHistory history = Messaging.requestHistory(MessageHistoryFilterFactory.filterFromType(channel, 2));
            if (history != null) {
                for (Message message : history.getMessages()) {
                    // Looked up by sender: a count above zero makes the message unread, while an
                    // unknown sender or a zero count makes it read.
                    Integer count = messageCounts.get(message.toJSON().optString("sender_oid"));
                    message.setRead(count == null || count == 0);
                }
            }
            // Each answer carries the total so the client knows when it has them all: three
            // channels give three answers, each saying 3.
            reply(replyTo, (history != null) ? 105 : 107, new HistoryMessage(2, history, channel, all.size()));
        }
    }

    private void resetPendingCount(String channelName) {
        MessagingChannel channel = channels.get(channelName);
        if (channel != null) {
            // Zeroes the other party's count rather than removing it, then tells listeners. A name
            // that is not among the known channels is ignored.
            messageCounts.put(channel.getOtherOid(User.getInstance().getOid()), 0);
            broadcastUnread();
        }
    }

    /**
     * Gets the channel's messages after the last one had (the first time: after the stored
     * conversation) and hands each on.
     */
    private void pollChannel(String channelName) {
        Long last = lastTokens.get(channelName);
        PendingMessagesHistoryFilter filter;
        // After the first round a channel continues from the highest token kept for it.
        if (last != null) {
            filter = new PendingMessagesHistoryFilter(channelName, last);
        } else if (channels.containsKey(channelName)) {
            // The cast requires the factory to return a PendingMessagesHistoryFilter for type 1.
            filter = (PendingMessagesHistoryFilter) MessageHistoryFilterFactory.filterFromType(channels.get(channelName), 1);
        } else {
            // A channel subscribed by name alone, never read from the hub, starts at -1.
            filter = new PendingMessagesHistoryFilter(channelName, -1L);
        }
        MessageHistory history = Messaging.requestHistory(filter);
        if (history == null) {
            // A failed request keeps the old token, so the same range is asked for again next
            // round.
            return;
        }
        // The filter's end token is kept even when no messages came, so the next round does not
        // ask for the same range again.
        keepToken(channelName, filter.getEndToken());
        for (Message message : history.getMessages()) {
            received(channelName, message);
            // Tokens only move forward, so a message out of order cannot rewind the position.
            keepToken(channelName, message.getTimeToken());
        }
    }

    private void received(String channelName, Message message) {
        String userOid = User.getInstance().getOid();
        try {
            String otherOid = message.getOtherOid(userOid);
            // In the open conversation the message is appended to the stored file and not counted,
            // whoever sent it.
            if (channelName.equals(openChannel)) {
                MessageHistory stored = new MessageHistory(channelName);
                try {
                    // Reads the stored conversation first so the new message is saved after it.
                    stored.read(otherOid);
                } catch (FileNotFoundException e) {
                    // Nothing stored yet.
                }
                stored.addMessage(message);
                store(stored, otherOid);
            } else if (!message.getSender().equals(userOid)) {
                // Counts are keyed by the other party's oid, which for a received message is its
                // sender; the map is static, so the counts outlive this service instance.
                Integer count = messageCounts.get(otherOid);
                // A missing count starts at 0, so the first unseen message from someone makes 1.
                messageCounts.put(otherOid, (count == null ? 0 : count) + 1);
                broadcastUnread();
            }
        } catch (Exception e) {
            // Any failure is logged, and the message is still handed to the clients below.
            CCLogger.error(TAG, "received", "Unable to take message = " + message, e);
        }
        // A set, so a client registered both for all channels and for this one gets each message
        // once.
        Set<Messenger> receivers = new LinkedHashSet<Messenger>(clients);
        if (channelClients.containsKey(channelName)) {
            receivers.addAll(channelClients.get(channelName));
        }
        for (Messenger client : receivers) {
            reply(client, 109, message);
        }
    }

    private void keepToken(String channelName, long token) {
        Long last = lastTokens.get(channelName);
        // Only a larger token replaces the kept one; the first token recorded for a channel is
        // kept whatever its value.
        if (last == null || token > last) {
            lastTokens.put(channelName, token);
        }
    }

    private void store(MessageHistory history, String otherOid) {
        try {
            // Failures are logged, not passed on, so a failed save never stops polling or a reply.
            history.save(otherOid);
        } catch (Exception e) {
            CCLogger.error(TAG, "store", "Unable to store " + history, e);
        }
    }

    private void broadcastUnread() {
        // A local broadcast reaches only receivers in this app's process and carries no extras;
        // the counts themselves are in messageCounts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.unreadMessages"));
    }

    private void reply(Messenger client, int what, Object obj) {
        // Requests sent without replyTo get no answer.
        if (client == null) {
            return;
        }
        try {
            client.send(android.os.Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            // A client whose messenger is gone is logged but stays registered.
            CCLogger.error(TAG, "reply", "Unable to answer " + what + ", client is gone", e);
        }
    }
}

/*
 * Builds the inbox list by collecting the last message of every added history, sorting those
 * newest first and looking up the attendee on the other side of each. Histories are added one by
 * one through addHistory. loadWithMore then builds new lists and swaps them in whole, and the
 * getters read whatever lists were last swapped in. clearHistory empties everything for a fresh
 * round.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The inbox: the last message of each conversation added, newest first, with the attendee each
 * conversation is with. Histories are added and loaded off the main thread.
 */
public class InboxModel extends Model<List<Message>> {

    private static final String TAG = InboxModel.class.getSimpleName();

    private final List<MessageHistory> histories = new ArrayList<MessageHistory>();
    /**
     * Volatile and only ever replaced, never changed in place, so the unsynchronized getters see
     * either the old or the new complete list.
     */
    private volatile Map<String, Attendee> attendees = new HashMap<String, Attendee>();
    private volatile List<Message> messages = new ArrayList<Message>();

    public synchronized void clearHistory() {
        histories.clear();
        attendees = new HashMap<String, Attendee>();
        messages = new ArrayList<Message>();
    }

    public synchronized void addHistory(MessageHistory history) {
        histories.add(history);
    }

    /**
     * Takes the last message of each history added and reads the attendees they are with.
     */
    @Override
    public synchronized void loadWithMore(boolean more) {
        // The more flag is ignored: every load rebuilds the whole list from the histories.
        didStartLoad();
        List<Message> latest = new ArrayList<Message>();
        Map<String, Attendee> found = new HashMap<String, Attendee>();
        String userOid = User.getInstance().getOid();
        for (MessageHistory history : histories) {
            MessageHistory last = history.getTruncatedHistory();
            for (Message message : last.getMessages()) {
                latest.add(message);
                // The message is already listed before the lookup, so one that fails to parse
                // stays in the inbox without an attendee.
                try {
                    String otherOid = message.getOtherOid(userOid);
                    // Whatever findFirstByOid returns is stored, and a later message with the same
                    // other party overwrites the entry.
                    found.put(otherOid, SyncObject.findFirstByOid(Attendee.class, otherOid));
                } catch (JSONException e) {
                    CCLogger.error(TAG, "loadWithMore", "Unable to read message = " + message, e);
                }
            }
        }
        Collections.sort(latest, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                // The reversed arguments sort descending: send dates 100 and 200 put 200 first,
                // and a missing date reads as 0 and goes last.
                return Long.compare(b.toJSON().optLong("send_date"), a.toJSON().optLong("send_date"));
            }
        });
        attendees = found;
        messages = latest;
        didFinishLoad();
    }

    /**
     * @return the attendee a listed conversation is with, or null if not on the attendee list
     */
    public Attendee getAttendeeForOid(String oid) {
        return attendees.get(oid);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}

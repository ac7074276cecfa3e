/*
 * Keeps one conversation's messages in hub token order, copying the starting collection and
 * accepting only messages newer than the last one held.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The messages of one conversation, oldest first.
 */
public class MessagingModel {

    private final List<Message> messages;

    public MessagingModel(Collection<Message> messages) {
        this.messages = new ArrayList<Message>(messages);
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Adds a message that came after those held.
     *
     * @return false if it was already held
     */
    public boolean addMessage(Message message) {
        // When the last held token is 15, a message with 15 is refused as a repeat and one with 16
        // is added.
        if (!messages.isEmpty() && messages.get(messages.size() - 1).getTimeToken() >= message.getTimeToken()) {
            return false;
        }
        messages.add(message);
        return true;
    }
}

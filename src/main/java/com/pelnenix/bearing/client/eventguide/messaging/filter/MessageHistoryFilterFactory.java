/*
 * Maps an integer filter type to a MessageHistoryFilter for a messaging channel, and maps a filter
 * back to its type. filterFromType dispatches as follows: 1 builds a pending filter from the
 * MessageHistory stored for the channel's other participant, 2 builds a last-message filter, and
 * any other value builds a full-history filter. typeForFilter is the reverse mapping and returns
 * 0, 1 or 2, or -1 for any other filter. The pending builder never returns null: it falls back to
 * an end time of -1L when no participant oid, stored history or end token is available.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * This class is the abstract factory for generating MessageHistoryFilter's.
 * Use filterFromType to get an instance for the type you want.
 *
 */
public abstract class MessageHistoryFilterFactory {

    /**
     * Log tag, also passed as the first argument to the debug log call gated by DEBUG.
     */
    private static final String TAG = MessageHistoryFilterFactory.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    protected static MessageHistoryFilter buildPendingHistoryFilter(MessagingChannel messagingChannel) {
        // Load the filter for this channel, if there is one
        PendingMessagesHistoryFilter messageFilter = null;
        // The other participant is found relative to the current user's oid; a null result skips
        // the history read and logs the error in the else branch.
        final String attendeeOid = messagingChannel.getOtherOid(User.getInstance().getOid());
        Exception error = null;
        if (attendeeOid != null) {
            MessageHistory messageHistory = new MessageHistory(messagingChannel.getName());
            try {
                // When read reports false, no filter is built here and the fallback below supplies
                // one.
                if (messageHistory.read(attendeeOid)) {
                    MessageHistory.TimeToken startTime = messageHistory.getStart();
                    MessageHistory.TimeToken endTime = messageHistory.getEnd();
                    if (DEBUG) {
                        CCLogger.log(TAG, "buildPendingHistoryFilter", "Setting message filter for channel = " + messagingChannel + " to , startTime = " + startTime + ", endTime = " + endTime);
                    }
                    // Only the end token shapes the filter; the start token is only logged, and a
                    // null end leaves the fallback to apply.
                    if (endTime != null) {
                        messageFilter = new PendingMessagesHistoryFilter(messagingChannel.getName(), endTime.getValue());
                    }
                }

            } catch (InvalidKeyException | IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException | IOException e) {
                // The exception is captured instead of rethrown, so any read or decryption failure
                // still ends with the fallback filter.
                error = e;
            } finally {
                // A FileNotFoundException, which the IOException clause also catches, is not
                // logged; any other captured error is.
                if (error != null && !(error instanceof FileNotFoundException)) {
                    CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter", error);
                }
            }
        } else {
            CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter - other attendee oid is not defined for channel = " + messagingChannel );
        }

        // Fall back to a filter without an end time
        messageFilter = (messageFilter == null) ? new PendingMessagesHistoryFilter(messagingChannel.getName(), -1L) : messageFilter;
        return messageFilter;

    }

    protected static MessageHistoryFilter buildLastMessageHistoryFilter(MessagingChannel messagingChannel) {
        // Built with the channel name and the fixed value 1; filterFromType uses this for type 2.
        return new LastMessageHistoryFilter(messagingChannel.getName(), 1);
    }

    protected static MessageHistoryFilter buildFullMessageHistoryFilter(MessagingChannel messagingChannel) {
        return new MessageHistoryFilter.FullMessageHistoryFilter(messagingChannel.getName());
    }

    /**
     * Returns null only for a null channel, after logging; otherwise always returns a filter.
     * Types other than 1 and 2, e.g. 0 or 7, all get the full-history filter.
     */
    public static MessageHistoryFilter filterFromType(MessagingChannel messagingChannel, int  filterType) {
        MessageHistoryFilter messageFilter;

        if (DEBUG) {
            CCLogger.log(TAG, "filterFromType", "Getting message history filter for channel = " + messagingChannel + ", filterType = " + filterType);
        }

        if (messagingChannel == null) {
            CCLogger.error(TAG, "filterFromType", "Cannot get filter for undefined channel.");
            return null;
        }

        switch (filterType) {
            case 1:
                messageFilter = buildPendingHistoryFilter(messagingChannel);
                break;

            case 2:
                messageFilter = buildLastMessageHistoryFilter(messagingChannel);
                break;

            default:
                messageFilter = buildFullMessageHistoryFilter(messagingChannel);
                break;
        }
        return messageFilter;
    }

    /**
     * A round trip through filterFromType returns the same type for 0, 1 and 2, but type 7 builds
     * a full filter and maps back to 0. A null filter fails every instanceof check and gives -1.
     */
    public static int typeForFilter(MessageHistoryFilter filter) {
        if (filter instanceof MessageHistoryFilter.FullMessageHistoryFilter) {
            return 0;
        }
        else if (filter instanceof PendingMessagesHistoryFilter) {
            return 1;
        }
        else if (filter instanceof LastMessageHistoryFilter) {
            return 2;
        }
        else {
            return -1;
        }

    }
}

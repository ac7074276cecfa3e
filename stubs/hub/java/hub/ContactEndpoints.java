// Stand-in for the hub's contact sharing (part of the hub stand-in, see HubServer): users of an
// event share their contact card with other attendees, who accept or ignore it. The share requests
// are kept in memory; the cards are the attendee rows of the event's data (SyncEndpoints), and the
// user of a request is the one its access token belongs to (AccountEndpoints).
package hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The contact sharing endpoints under https://hub.eventservice.example/api/v3/contact_sharing/&lt;event
 * oid&gt;/, each with the user's access token (query parameter or body "access_token"):
 * <ul>
 * <li>POST share/&lt;contact id&gt;: shares the user's card with the attendee of that contact id;
 * answers {"contact": that attendee's card, status "requested"};</li>
 * <li>PUT accept/&lt;contact id&gt; and ignore/&lt;contact id&gt;: answers the request of that sharer
 * to the user; answers {"contact": the sharer's card, status "accepted" or "ignored"};</li>
 * <li>GET received: [{"contact": card, status "pending" or "accepted"}] of the requests to the user
 * not ignored;</li>
 * <li>GET shared: [{"contact": card}] of the requests of the user, "is_public" true once
 * accepted or when the card is public.</li>
 * </ul>
 * A card is an attendee row as a contacts row: oid is the attendee's contact_id. Without a known
 * token the answer is 401, for a user with no card in the event or an unknown request 404.
 */
public class ContactEndpoints {

    private static final String PREFIX = "/api/v3/contact_sharing/";
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Attendee columns that are no contacts columns. */
    private static final List<String> NOT_CARD = List.of("pk", "last_sync", "sort_index", "visible_on_attendee_list");
    /** The share requests: {event oid, sharer's contact id, receiver's contact id, status}. */
    private static final List<String[]> SHARES = new ArrayList<>();

    /**
     * Adds the routes.
     */
    public static void register(HubServer hub) {
        hub.route("GET", PREFIX, ContactEndpoints::handle);
        hub.route("POST", PREFIX, ContactEndpoints::handle);
        hub.route("PUT", PREFIX, ContactEndpoints::handle);
    }

    /**
     * Shares the card of one attendee (by contact id) with another, as POST share/ does for the
     * sharer (for a test playing the sharer).
     */
    public static void share(String event, String sharerContactId, String receiverContactId) {
        synchronized (SHARES) {
            SHARES.add(new String[] {event, sharerContactId, receiverContactId, "pending"});
        }
    }

    private static void handle(HttpExchange exchange, String rest) throws IOException {
        String[] path = rest.split("/");
        String method = exchange.getRequestMethod();
        JsonNode body = method.equals("GET") ? JSON.createObjectNode() : JSON.readTree(exchange.getRequestBody());
        String token = body == null ? null : body.path("access_token").asText(null);
        if (token == null) {
            token = query(exchange, "access_token");
        }
        String ident = token == null ? null : AccountEndpoints.identForToken(token);
        if (ident == null) {
            HubServer.send(exchange, 401, new byte[0]);
            return;
        }
        String event = path[0];
        ObjectNode user = card(event, "ident", ident);
        JsonNode answer = null;
        synchronized (SHARES) {
            if (user == null) {
                answer = null;
            } else if (method.equals("GET") && path.length == 2) {
                answer = list(event, user.path("oid").asText(), path[1].equals("shared"));
            } else if (method.equals("POST") && path.length == 3 && path[1].equals("share")) {
                ObjectNode other = card(event, "contact_id", path[2]);
                if (other != null) {
                    SHARES.removeIf(s -> s[0].equals(event) && s[1].equals(user.path("oid").asText()) && s[2].equals(path[2]));
                    SHARES.add(new String[] {event, user.path("oid").asText(), path[2], "pending"});
                    answer = contact(other.put("status", "requested").put("shared_or_received", "shared"));
                }
            } else if (method.equals("PUT") && path.length == 3 && (path[1].equals("accept") || path[1].equals("ignore"))) {
                String status = path[1].equals("accept") ? "accepted" : "ignored";
                for (String[] share : SHARES) {
                    if (share[0].equals(event) && share[1].equals(path[2]) && share[2].equals(user.path("oid").asText())) {
                        share[3] = status;
                        ObjectNode sharer = card(event, "contact_id", path[2]);
                        answer = sharer == null ? null
                                : contact(sharer.put("status", status).put("shared_or_received", "received"));
                    }
                }
            }
        }
        if (answer == null) {
            HubServer.send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        HubServer.send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The cards of the requests to (received) or of (shared) the user with the contact id. */
    private static ArrayNode list(String event, String userContactId, boolean shared) {
        ArrayNode contacts = JSON.createArrayNode();
        for (String[] share : SHARES) {
            if (!share[0].equals(event) || !share[shared ? 1 : 2].equals(userContactId) || share[3].equals("ignored")) {
                continue;
            }
            ObjectNode card = card(event, "contact_id", share[shared ? 2 : 1]);
            if (card == null) {
                continue;
            }
            if (shared) {
                card.put("is_public", share[3].equals("accepted") || card.path("is_public").asInt() != 0);
            } else {
                card.put("status", share[3]);
            }
            contacts.add(contact(card));
        }
        return contacts;
    }

    /** @return the card of the event's attendee whose column has the value, or null */
    private static ObjectNode card(String event, String column, String value) {
        for (Map<String, Object> row : SyncEndpoints.get().rows(event, "attendees")) {
            if (value.equals(row.get(column)) && row.get("contact_id") != null) {
                ObjectNode card = JSON.valueToTree(row);
                card.remove(NOT_CARD);
                card.put("oid", row.get("contact_id").toString());
                return card;
            }
        }
        return null;
    }

    private static ObjectNode contact(ObjectNode card) {
        ObjectNode contact = JSON.createObjectNode();
        contact.set("contact", card);
        return contact;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}

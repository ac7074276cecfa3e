// Stand-in for the hub's messaging between users (part of the hub stand-in, see HubServer): the
// channels between two users, their messages, blocks and the carbon copies of sent messages, kept in
// memory. The user of a request is the one its access token belongs to (AccountEndpoints); a user's
// oid is the "extra"."oid" of the user JSON.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The messaging endpoints under https://hub.eventservice.example/api/v3/messaging/[&lt;event oid&gt;/],
 * each with the user's access token:
 * <ul>
 * <li>PUT channels {"user_oids": [a, b]}: the channel of those users (made on first request),
 * {"oid", "name" (= oid), "users": [{"oid"}]};</li>
 * <li>GET subscriptions: {"channels": [channel]} of the channels the user is in;</li>
 * <li>GET channels/&lt;oid&gt;/messages[?since=&lt;time token&gt;][&amp;count=n]: {"messages": [...]},
 * those after since, the last n, oldest first;</li>
 * <li>POST channels/&lt;oid&gt;/messages {message}: stores it from the user with the next
 * "time_token" and answers it; 403 when the other user blocked the user in the channel;</li>
 * <li>PUT block {"channel_oid", "user_oid", "block"}: blocks (or unblocks) that user's messages in
 * the channel;</li>
 * <li>POST carbon_copy {text, sender_oid, sender_name, receiver_oid, receiver_name, send_date}: kept.</li>
 * </ul>
 * Without a known token the answer is 401; for a channel the user is not in, 404.
 */
public class MessagingEndpoints {

    private static final String PREFIX = "/api/v3/messaging/";
    private static final Pattern PATH = Pattern.compile("(?:([^/]+)/)?(channels|subscriptions|block|carbon_copy)(?:/([^/]+)/messages)?");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, ObjectNode> CHANNELS = new LinkedHashMap<>();
    private static final Map<String, List<ObjectNode>> MESSAGES = new HashMap<>();
    private static final Map<String, Set<String>> BLOCKED = new HashMap<>();
    private static final List<JsonNode> CARBON_COPIES = new ArrayList<>();
    private static long lastToken;

    /**
     * Adds the routes.
     */
    public static void register(HubServer hub) {
        hub.route("GET", PREFIX, MessagingEndpoints::handle);
        hub.route("POST", PREFIX, MessagingEndpoints::handle);
        hub.route("PUT", PREFIX, MessagingEndpoints::handle);
    }

    /**
     * Sends a message as a user, as POST channels/&lt;oid&gt;/messages does (for a test playing the
     * other user).
     *
     * @return the stored message, or null when the user is blocked or not in the channel
     */
    public static synchronized ObjectNode post(String channelOid, String senderOid, String text) {
        ObjectNode message = JSON.createObjectNode().put("text", text).put("send_date", System.currentTimeMillis());
        return store(channelOid, senderOid, message);
    }

    /**
     * @return the oid of the channel of the two users, or null if they have none
     */
    public static synchronized String channelOf(String userOid, String otherOid) {
        for (ObjectNode channel : CHANNELS.values()) {
            if (members(channel).equals(Set.of(userOid, otherOid))) {
                return channel.get("oid").asText();
            }
        }
        return null;
    }

    /**
     * @return the messages of the channel so far, oldest first
     */
    public static synchronized List<ObjectNode> messages(String channelOid) {
        return new ArrayList<>(MESSAGES.getOrDefault(channelOid, List.of()));
    }

    /**
     * Forgets every channel, message, block and carbon copy (for a test that starts afresh).
     */
    public static synchronized void reset() {
        CHANNELS.clear();
        MESSAGES.clear();
        BLOCKED.clear();
        CARBON_COPIES.clear();
    }

    /**
     * @return the carbon copies received so far
     */
    public static synchronized List<JsonNode> carbonCopies() {
        return new ArrayList<>(CARBON_COPIES);
    }

    private static synchronized void handle(HttpExchange exchange, String rest) throws IOException {
        Matcher m = PATH.matcher(rest);
        JsonNode user = AccountEndpoints.userOf(exchange);
        String userOid = user == null ? null : user.path("extra").path("oid").asText(null);
        if (!m.matches()) {
            send(exchange, 404, JSON.createObjectNode());
            return;
        }
        if (userOid == null) {
            send(exchange, 401, JSON.createObjectNode().put("error", "unauthorized"));
            return;
        }
        String event = m.group(1);
        String channelOid = m.group(3);
        String request = exchange.getRequestMethod() + " " + m.group(2) + (channelOid != null ? "/messages" : "");
        JsonNode body = exchange.getRequestMethod().equals("GET") ? JSON.createObjectNode() : JSON.readTree(exchange.getRequestBody());
        ObjectNode channel = channelOid == null ? null : CHANNELS.get(channelOid);
        if (channelOid != null && (channel == null || !members(channel).contains(userOid))) {
            send(exchange, 404, JSON.createObjectNode().put("error", "no such channel"));
            return;
        }
        switch (request) {
            case "PUT channels":
                send(exchange, 200, channel(event, body.path("user_oids")));
                break;
            case "GET subscriptions":
                ArrayNode channels = JSON.createArrayNode();
                for (ObjectNode c : CHANNELS.values()) {
                    if (members(c).contains(userOid) && (event == null || event.equals(c.path("event_oid").asText(null)))) {
                        channels.add(c);
                    }
                }
                send(exchange, 200, JSON.createObjectNode().set("channels", channels));
                break;
            case "GET channels/messages":
                String since = query(exchange, "since");
                String count = query(exchange, "count");
                List<ObjectNode> found = new ArrayList<>();
                for (ObjectNode message : MESSAGES.getOrDefault(channelOid, List.of())) {
                    if (since == null || message.get("time_token").asLong() > Long.parseLong(since)) {
                        found.add(message);
                    }
                }
                if (count != null && found.size() > Integer.parseInt(count)) {
                    found = found.subList(found.size() - Integer.parseInt(count), found.size());
                }
                send(exchange, 200, JSON.createObjectNode().set("messages", JSON.createArrayNode().addAll(found)));
                break;
            case "POST channels/messages":
                ObjectNode stored = store(channelOid, userOid, (ObjectNode) body);
                send(exchange, stored == null ? 403 : 200, stored == null ? JSON.createObjectNode().put("error", "blocked") : stored);
                break;
            case "PUT block":
                String blockedChannel = body.path("channel_oid").asText();
                if (!CHANNELS.containsKey(blockedChannel) || !members(CHANNELS.get(blockedChannel)).contains(userOid)) {
                    send(exchange, 404, JSON.createObjectNode().put("error", "no such channel"));
                    return;
                }
                Set<String> blocked = BLOCKED.computeIfAbsent(blockedChannel, k -> new HashSet<>());
                if (body.path("block").asBoolean()) {
                    blocked.add(body.path("user_oid").asText());
                } else {
                    blocked.remove(body.path("user_oid").asText());
                }
                send(exchange, 200, ((ObjectNode) body.deepCopy()).put("blocked", blocked.contains(body.path("user_oid").asText())));
                break;
            case "POST carbon_copy":
                CARBON_COPIES.add(body);
                send(exchange, 200, JSON.createObjectNode());
                break;
            default:
                send(exchange, 404, JSON.createObjectNode());
        }
    }

    /** The channel of the users in the event, made when they have none. */
    private static ObjectNode channel(String event, JsonNode userOids) {
        Set<String> users = new HashSet<>();
        userOids.forEach(oid -> users.add(oid.asText()));
        for (ObjectNode channel : CHANNELS.values()) {
            if (members(channel).equals(users) && (event == null || event.equals(channel.path("event_oid").asText(null)))) {
                return channel;
            }
        }
        String oid = "ch-" + (CHANNELS.size() + 1);
        ObjectNode channel = JSON.createObjectNode().put("oid", oid).put("name", oid).put("event_oid", event);
        ArrayNode members = channel.putArray("users");
        userOids.forEach(user -> members.addObject().put("oid", user.asText()));
        CHANNELS.put(oid, channel);
        return channel;
    }

    /** Stores the message from the sender in the channel, or null when blocked or not a member. */
    private static ObjectNode store(String channelOid, String senderOid, ObjectNode message) {
        ObjectNode channel = CHANNELS.get(channelOid);
        if (channel == null || !members(channel).contains(senderOid)
                || BLOCKED.getOrDefault(channelOid, Set.of()).contains(senderOid)) {
            return null;
        }
        String receiver = null;
        for (String member : members(channel)) {
            if (!member.equals(senderOid)) {
                receiver = member;
            }
        }
        message.put("channel", channelOid).put("sender_oid", senderOid).put("receiver_oid", receiver)
                .put("time_token", ++lastToken);
        MESSAGES.computeIfAbsent(channelOid, k -> new ArrayList<>()).add(message);
        return message;
    }

    private static Set<String> members(JsonNode channel) {
        Set<String> members = new HashSet<>();
        channel.path("users").forEach(user -> members.add(user.path("oid").asText()));
        return members;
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

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        HubServer.send(exchange, status, JSON.writeValueAsBytes(body));
    }
}

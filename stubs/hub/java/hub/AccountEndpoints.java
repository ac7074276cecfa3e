// Stand-in for the hub's users, sign-in, avatars and push notification subscriptions (part of the
// hub stand-in, see HubServer). The users are seeded below: attendees of the sample event evt0001,
// whose ident, oid and name they share. Sessions, avatars and subscriptions are kept in memory.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account endpoints under https://hub.eventservice.example/api/v3/:
 * <ul>
 * <li>POST sessions {"email", "password"} (the email or the ident): {"access_token", "user"}, else 401;</li>
 * <li>GET users/me?access_token=: the user JSON, else 401;</li>
 * <li>POST users/me/avatar?access_token=, multipart with the image as field "file": stores the image
 * (served at /files/avatars/...) as the user's avatar_url and answers the user JSON;</li>
 * <li>POST push_notifications {"device_token", "platform", "app_oid", "resource_type", "resource_oid"
 * [, "ident"]}: subscribes the device (of that user) to the resource's notifications and answers
 * the subscription, 422 without device token or resource;</li>
 * <li>DELETE push_notifications/&lt;device token&gt;?resource_oid=&amp;resource_type=: ends the
 * device's subscriptions to the resource; answers {"removed": how many}.</li>
 * </ul>
 * The user JSON: {"extra": {"oid", "ident", "can_preview"}, "first_name", "last_name", "email",
 * "avatar_url" (once uploaded), "events", "blocked_events", "groups"}. An access token is taken from
 * the query parameter access_token or the header Access-Token.
 */
public class AccountEndpoints {

    private static final String HUB = "https://hub.eventservice.example";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * ident, email, password, oid, first name, last name, can preview, events, blocked events,
     * groups (lists comma-separated)
     */
    private static final String[][] SEED = {
            {"dev.tester", "dev@events.example", "tester", "att-dev", "Dev", "Tester", "true", "evt0001", "", ""},
            {"ada.example", "ada@events.example", "chair", "att-ada", "Ada", "Example", "false", "evt0001", "", "grp-speakers"},
            {"ben.sample", "ben@maps.example", "maps", "att-ben", "Ben", "Sample", "false", "", "evt0001", ""},
    };
    /** The user JSON of each ident. */
    private static final Map<String, ObjectNode> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    /** The ident of each access token given. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final List<ObjectNode> SUBSCRIPTIONS = new ArrayList<>();
    private static HubServer hub;
    private static int avatars;

    /**
     * Adds the routes, with the seeded users, no sessions and no subscriptions.
     */
    public static void register(HubServer server) {
        hub = server;
        USERS.clear();
        PASSWORDS.clear();
        TOKENS.clear();
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.clear();
        }
        for (String[] row : SEED) {
            ObjectNode user = JSON.createObjectNode();
            user.putObject("extra").put("oid", row[3]).put("ident", row[0]).put("can_preview", Boolean.parseBoolean(row[6]));
            user.put("first_name", row[4]).put("last_name", row[5]).put("email", row[1]);
            list(user.putArray("events"), row[7]);
            list(user.putArray("blocked_events"), row[8]);
            list(user.putArray("groups"), row[9]);
            USERS.put(row[0], user);
            PASSWORDS.put(row[0], row[2]);
        }
        server.route("POST", "/api/v3/sessions", AccountEndpoints::session);
        server.route("POST", "/api/v3/users/me/avatar", AccountEndpoints::avatar);
        server.route("GET", "/api/v3/users/me", AccountEndpoints::me);
        server.route("POST", "/api/v3/push_notifications", AccountEndpoints::subscribe);
        server.route("DELETE", "/api/v3/push_notifications/", AccountEndpoints::unsubscribe);
    }

    /**
     * @return the ident of the user the access token was given to, or null
     */
    public static String identForToken(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    /**
     * @return the user JSON of the request's access token (query or header; the body is left
     * unread), or null
     */
    public static JsonNode userOf(HttpExchange exchange) {
        String token = query(exchange, "access_token");
        if (token == null) {
            token = exchange.getRequestHeaders().getFirst("Access-Token");
        }
        String ident = identForToken(token);
        return ident == null ? null : USERS.get(ident);
    }

    /**
     * Signs the user in, as POST sessions does (for a test playing a user).
     *
     * @return a new access token of the user
     */
    public static String tokenFor(String ident) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, ident);
        return token;
    }

    /**
     * @return the push subscriptions now: {"device_token", "platform", "app_oid", "resource_type",
     * "resource_oid"[, "ident"]}
     */
    public static List<JsonNode> subscriptions() {
        synchronized (SUBSCRIPTIONS) {
            return new ArrayList<>(SUBSCRIPTIONS);
        }
    }

    private static void session(HttpExchange exchange, String rest) throws IOException {
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        String email = body == null ? "" : body.path("email").asText("");
        String password = body == null ? "" : body.path("password").asText("");
        for (ObjectNode user : USERS.values()) {
            String ident = user.path("extra").path("ident").asText();
            if ((email.equalsIgnoreCase(user.path("email").asText()) || email.equals(ident))
                    && password.equals(PASSWORDS.get(ident))) {
                ObjectNode answer = JSON.createObjectNode().put("access_token", tokenFor(ident));
                answer.set("user", user);
                send(exchange, 200, answer);
                return;
            }
        }
        send(exchange, 401, JSON.createObjectNode().put("error", "invalid email or password"));
    }

    private static void me(HttpExchange exchange, String rest) throws IOException {
        JsonNode user = userOf(exchange);
        send(exchange, user == null ? 401 : 200, user == null ? JSON.createObjectNode().put("error", "unauthorized") : user);
    }

    /** Takes the multipart field "file" as the user's new avatar. */
    private static void avatar(HttpExchange exchange, String rest) throws IOException {
        ObjectNode user = (ObjectNode) userOf(exchange);
        if (user == null) {
            send(exchange, 401, JSON.createObjectNode().put("error", "unauthorized"));
            return;
        }
        byte[] file = multipartFields(exchange).get("file");
        if (file == null) {
            send(exchange, 400, JSON.createObjectNode().put("error", "no file"));
            return;
        }
        String path;
        synchronized (AccountEndpoints.class) {
            path = "avatars/" + user.path("extra").path("oid").asText() + "-" + (++avatars);
        }
        hub.putFile(path, file);
        user.put("avatar_url", HUB + "/files/" + path);
        send(exchange, 200, user);
    }

    /**
     * @return the fields of the request's multipart/form-data body by name, each as its bytes
     */
    static Map<String, byte[]> multipartFields(HttpExchange exchange) throws IOException {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundary = type.indexOf("boundary=");
        if (boundary < 0) {
            return fields;
        }
        String separator = "\r\n--" + type.substring(boundary + 9);
        // The bytes as Latin-1 text, one char each, so the text's offsets are the body's.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (int part = text.indexOf(separator); part >= 0; ) {
            int name = text.indexOf("name=\"", part) + 6;
            int start = text.indexOf("\r\n\r\n", part) + 4;
            int end = text.indexOf(separator, start);
            if (name < 6 || start < 4 || end < 0) {
                break;
            }
            fields.put(text.substring(name, text.indexOf('"', name)), Arrays.copyOfRange(body, start - 2, end - 2));
            part = end;
        }
        return fields;
    }

    private static void subscribe(HttpExchange exchange, String rest) throws IOException {
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        if (!rest.isEmpty() || body == null || body.path("device_token").asText("").isEmpty()
                || body.path("resource_oid").asText("").isEmpty()) {
            send(exchange, 422, JSON.createObjectNode().put("error", "device_token and resource_oid needed"));
            return;
        }
        ObjectNode subscription = JSON.createObjectNode();
        for (String key : new String[] {"device_token", "platform", "app_oid", "resource_type", "resource_oid", "ident"}) {
            if (body.hasNonNull(key)) {
                subscription.put(key, body.get(key).asText());
            }
        }
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.removeIf(s -> same(s, subscription.get("device_token").asText(),
                    subscription.get("resource_oid").asText(), subscription.path("resource_type").asText(null)));
            SUBSCRIPTIONS.add(subscription);
        }
        send(exchange, 200, subscription);
    }

    private static void unsubscribe(HttpExchange exchange, String rest) throws IOException {
        String resource = query(exchange, "resource_oid");
        String type = query(exchange, "resource_type");
        int before;
        int after;
        synchronized (SUBSCRIPTIONS) {
            before = SUBSCRIPTIONS.size();
            SUBSCRIPTIONS.removeIf(s -> same(s, rest, resource, type));
            after = SUBSCRIPTIONS.size();
        }
        send(exchange, 200, JSON.createObjectNode().put("removed", before - after));
    }

    /** Whether the subscription is of the device to the resource (of the type, when given). */
    private static boolean same(JsonNode subscription, String deviceToken, String resourceOid, String resourceType) {
        return subscription.path("device_token").asText().equals(deviceToken)
                && subscription.path("resource_oid").asText().equals(resourceOid)
                && (resourceType == null || resourceType.equals(subscription.path("resource_type").asText(null)));
    }

    private static void list(ArrayNode array, String commaSeparated) {
        for (String value : commaSeparated.split(",")) {
            if (!value.isEmpty()) {
                array.add(value);
            }
        }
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

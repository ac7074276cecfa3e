// Stand-in for the hub's game API (part of the hub stand-in, see HubServer): for each event with a
// game file in stubs/hub/data/game/<event oid>.json it serves the game settings, the game's pages and
// the leaderboard, computed from the players' scores it holds, which the uploaded player actions raise.
package hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game endpoints, under https://hub.eventservice.example/api/v3/events/&lt;oid&gt;/game:
 * GET (the settings), GET /pages (page id to HTML), GET /leaderboard (the top 10 players and
 * "me") and POST /player_actions ({"actions":[{"achievement_oid":...}]}, adding each achievement's
 * points to the caller's score). The caller is told apart by its access_token, else its Udid.
 */
public class GameEndpoints {

    private static final File DATA_DIR = new File("stubs/hub/data/game");
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One event's game: its file's settings and pages, and the players by id. */
    private final JsonNode game;
    private final Map<String, ObjectNode> players = new LinkedHashMap<>();

    private GameEndpoints(JsonNode game) {
        this.game = game;
        for (JsonNode player : game.path("players")) {
            players.put(player.get("id").asText(), (ObjectNode) player.deepCopy());
        }
    }

    /**
     * Adds the routes of every event that has a game file.
     */
    public static void register(HubServer hub) {
        File[] files = DATA_DIR.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            String prefix = "/api/v3/events/" + file.getName().replace(".json", "") + "/game";
            GameEndpoints game;
            try {
                game = new GameEndpoints(JSON.readTree(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            hub.route("GET", prefix, game::get);
            hub.route("POST", prefix + "/player_actions", game::postActions);
        }
    }

    private synchronized void get(HttpExchange exchange, String rest) throws IOException {
        if (rest.isEmpty()) {
            sendJson(exchange, game.get("settings"));
        } else if (rest.equals("/pages")) {
            sendJson(exchange, game.get("pages"));
        } else if (rest.equals("/leaderboard")) {
            sendJson(exchange, leaderboard(exchange));
        } else {
            HubServer.send(exchange, 404, new byte[0]);
        }
    }

    private synchronized void postActions(HttpExchange exchange, String rest) throws IOException {
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        ObjectNode me = players.computeIfAbsent(callerId(exchange),
                id -> JSON.createObjectNode().put("id", id).put("name", name(exchange)).put("score", 0));
        for (JsonNode action : body.path("actions")) {
            for (JsonNode achievement : game.path("settings").path("achievements")) {
                if (achievement.path("oid").asText().equals(action.path("achievement_oid").asText())) {
                    me.put("score", me.get("score").asInt() + achievement.path("points").asInt());
                }
            }
        }
        sendJson(exchange, JSON.createObjectNode().put("score", me.get("score").asInt()));
    }

    /** The top 10 players by score, each with its rank (ties share one), and the caller's line. */
    private ObjectNode leaderboard(HttpExchange exchange) {
        List<ObjectNode> sorted = new ArrayList<>(players.values());
        sorted.sort((a, b) -> b.get("score").asInt() - a.get("score").asInt());
        ObjectNode leaderboard = JSON.createObjectNode();
        ArrayNode top = leaderboard.putArray("players");
        for (ObjectNode player : sorted.subList(0, Math.min(10, sorted.size()))) {
            top.addObject().put("name", player.get("name").asText()).put("score", player.get("score").asInt())
                    .put("rank", rank(sorted, player.get("score").asInt()));
        }
        ObjectNode caller = players.get(callerId(exchange));
        int score = caller == null ? 0 : caller.get("score").asInt();
        leaderboard.putObject("me").put("name", caller == null ? name(exchange) : caller.get("name").asText()).put("score", score)
                .put("rank", rank(sorted, score)).put("opted_out", caller != null && caller.path("opted_out").asBoolean());
        return leaderboard;
    }

    private static int rank(List<ObjectNode> players, int score) {
        int rank = 1;
        for (ObjectNode player : players) {
            if (player.get("score").asInt() > score) {
                rank++;
            }
        }
        return rank;
    }

    /** The name of the user signed in with the request's access token, else "Attendee". */
    private static String name(HttpExchange exchange) {
        JsonNode user = AccountEndpoints.userOf(exchange);
        return user == null ? "Attendee" : user.path("first_name").asText() + " " + user.path("last_name").asText();
    }

    /** The request's access_token query parameter, else its Udid header, else "anonymous". */
    private static String callerId(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("access_token=") && pair.length() > "access_token=".length()) {
                    return URLDecoder.decode(pair.substring("access_token=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        String udid = exchange.getRequestHeaders().getFirst("Udid");
        return udid != null ? udid : "anonymous";
    }

    private static void sendJson(HttpExchange exchange, JsonNode json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        HubServer.send(exchange, 200, JSON.writeValueAsBytes(json));
    }
}

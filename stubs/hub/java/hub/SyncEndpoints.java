// Stand-in for the hub's sync endpoints (the event platform's server cannot be had here): the event
// content changed since a date, attendee pages, notifications, the theme, the user's aggregate data,
// the event fetch and the upsync of queued items. Each event's data is its own copy of the sample
// event database the build makes (target/bundled-build/db/evt0001.sqlite3), changed by put/delete
// here (as the hub's editors would) and by the upsync; every answer is read from it. The user's rows
// (bookmarks, ratings, schedule items and invitees, notes) carry their owner's ident in the added
// column hub_user; the sample's belong to dev.tester.
package hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync endpoints under https://hub.eventservice.example/api/v3/, each event's by its oid:
 * <ul>
 * <li>GET sync/events/&lt;oid&gt;: {"event": its directory entry} (EventSync);</li>
 * <li>GET sync/events/&lt;oid&gt;/row_counts?since=: the tables changed since then with the URLs of
 * their changes and deletions, GET .../changes/&lt;table&gt;?since= and .../deletions/&lt;table&gt;?since=
 * (DatabaseSync);</li>
 * <li>GET sync/events/&lt;oid&gt;/theme (ThemeSync), .../attendees[?since=&amp;page=] (AttendeeSync),
 * .../aggregate?access_token=&amp;since= (UserAggregateSync);</li>
 * <li>POST, PUT and DELETE sync/events/&lt;oid&gt;/{ratings,bookmarks,schedule_items,schedule_item_invitees}[/&lt;row oid&gt;]
 * (the upsync);</li>
 * <li>GET push_notifications?resource_oid=&amp;since= (NotificationSync).</li>
 * </ul>
 */
public class SyncEndpoints {
    private static final String HUB = "https://hub.eventservice.example";
    private static final Path SAMPLE_DATABASE = Paths.get("target/bundled-build/db/evt0001.sqlite3");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Attendees per page, small so the sample's attendees come in several pages. */
    private static final int ATTENDEE_PAGE = 2;
    /**
     * The event content the down sync brings, in the order the changes are listed (the model
     * metadata md_* comes with the event database only).
     */
    private static final List<String> CONTENT_TABLES = Arrays.asList("themes", "launch_items", "tracks", "maps",
            "map_settings", "locations", "activities", "people", "presenters", "related_activities",
            "sponsorship_levels", "organizations", "assets", "tags", "taggings", "list_templates",
            "custom_list_items", "group_restrictions", "entity_policies", "entity_policy_memberships", "surveys",
            "banners", "beacon_triggers", "translations", "feed_items");
    /** The user's data in the aggregate: its name there, the name of a row, its table and, for compass items, the share type. */
    private static final String[][] AGGREGATE = {{"bookmarks", "bookmark", "bookmarks", null},
            {"ratings", "rating", "ratings", null}, {"schedule_items", "schedule_item", "schedule_items", null},
            {"schedule_item_invitees", "schedule_item_invitee", "schedule_item_invitees", null},
            {"notes", "note", "compass_items", "NOTE"}, {"checkins", "checkin", "compass_items", "CHECKIN"},
            {"photos", "photo", "compass_items", "PHOTO"}};
    /** The user's tables, whose rows the upsync takes. */
    private static final List<String> USER_TABLES = Arrays.asList("ratings", "bookmarks", "schedule_items",
            "schedule_item_invitees");
    /** The tables whose rows have an owner (hub_user). */
    private static final String[] OWNED_TABLES = {"ratings", "bookmarks", "schedule_items", "schedule_item_invitees",
            "compass_items", "deleted_items"};
    /** The sample's user, owner of its user rows. */
    private static final String SAMPLE_USER = "dev.tester";
    /** JSON names the app's models give some columns ({table, column, json name}). */
    private static final String[][] ALIASES = {{"schedule_items", "entity_record_oid", "activity_oid"},
            {"schedule_items", "name", "activity_name"}, {"ratings", "entity_record_oid", "activity_oid"},
            {"ratings", "rating", "value"}};
    private static SyncEndpoints current;

    private final Map<String, Connection> databases = new HashMap<>();
    /** When each event's database was last published again. */
    private final Map<String, String> published = new HashMap<>();
    private HubServer hub;
    private Instant clock = Instant.EPOCH;

    /**
     * Adds the sync endpoints to the hub; their data starts as the sample event database.
     */
    public static void register(HubServer hub) {
        SyncEndpoints sync = new SyncEndpoints();
        sync.hub = hub;
        current = sync;
        hub.route("GET", "/api/v3/sync/events/", sync::get);
        for (String method : new String[] {"POST", "PUT", "DELETE"}) {
            hub.route(method, "/api/v3/sync/events/", sync::upsync);
        }
        hub.route("GET", "/api/v3/push_notifications", sync::notifications);
    }

    /**
     * @return the sync endpoints of the hub started last
     */
    public static SyncEndpoints get() {
        return current;
    }

    /*
     * Changes made on the hub, as its editors would make them.
     */

    /**
     * Stores a row of the event's table: the values change the row with their "oid", or make a new
     * row (with a new oid when none is given). Either way the row is stamped as changed now. A new
     * row of the user's tables belongs to the ident under "hub_user", else to the sample's user.
     * @return the row's oid
     */
    public synchronized String put(String eventOid, String table, Map<String, ?> values) {
        try {
            Map<String, Object> row = new LinkedHashMap<>();
            List<String> columns = columns(eventOid, table);
            for (Map.Entry<String, ?> value : values.entrySet()) {
                if (columns.contains(value.getKey()) && !"pk".equals(value.getKey())) {
                    row.put(value.getKey(), value.getValue());
                }
            }
            String now = stamp();
            Object oid = row.get("oid");
            if (oid == null) {
                oid = "hub-" + now.replaceAll("\\D", "");
                row.put("oid", oid);
            }
            boolean exists = !query(eventOid, "SELECT oid FROM " + table + " WHERE oid = ?", oid).isEmpty();
            row.put("updated_at", now);
            row.put("updated_by", "S");
            if (!exists) {
                row.putIfAbsent("created_at", now);
                if (columns.contains("hub_user")) {
                    row.putIfAbsent("hub_user", SAMPLE_USER);
                }
                List<String> marks = new ArrayList<>();
                row.keySet().forEach(column -> marks.add("?"));
                update(eventOid, "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                        + String.join(", ", marks) + ")", row.values().toArray());
            } else {
                List<String> sets = new ArrayList<>();
                row.keySet().forEach(column -> sets.add(column + " = ?"));
                List<Object> args = new ArrayList<>(row.values());
                args.add(oid);
                update(eventOid, "UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE oid = ?", args.toArray());
            }
            return oid.toString();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the row of the event's table and keeps a deleted item of it for the syncs.
     */
    public synchronized void delete(String eventOid, String table, String oid) {
        try {
            Object owner = null;
            if (columns(eventOid, table).contains("hub_user")) {
                List<ObjectNode> row = query(eventOid, "SELECT hub_user AS owner FROM " + table + " WHERE oid = ?", oid);
                owner = row.isEmpty() ? null : row.get(0).path("owner").asText(null);
            }
            update(eventOid, "DELETE FROM " + table + " WHERE oid = ?", oid);
            String now = stamp();
            update(eventOid, "INSERT OR REPLACE INTO deleted_items (oid, created_at, updated_at, updated_by, "
                    + "entity_table_name, entity_record_oid, hub_user) VALUES (?, ?, ?, 'S', ?, ?, ?)",
                    "del-" + table + "-" + oid, now, now, table, oid, owner);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Publishes the event's database again as the hub holds it now, less the users' rows and dated
     * now (its lastDownSyncUTC): GET /files/events/&lt;oid&gt;/database.zip gives it from now on, and
     * row_counts names that URL to a client that synced before.
     */
    public synchronized void publishDatabase(String eventOid) {
        try {
            Path copy = Files.createTempFile("hub-" + eventOid + "-published", ".sqlite3");
            Files.delete(copy);
            update(eventOid, "VACUUM INTO ?", copy.toString());
            String now = stamp();
            try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + copy);
                    Statement statement = database.createStatement();
                    PreparedStatement date = database.prepareStatement(
                            "UPDATE event_settings SET attribute_value = ? WHERE attribute_name = ?")) {
                for (String table : OWNED_TABLES) {
                    statement.executeUpdate("DELETE FROM " + table + " WHERE hub_user IS NOT NULL");
                    statement.executeUpdate("ALTER TABLE " + table + " DROP COLUMN hub_user");
                }
                date.setString(1, now);
                date.setString(2, "lastDownSyncUTC");
                date.executeUpdate();
            }
            hub.putFile("events/" + eventOid + "/database.zip",
                    DirectoryEndpoints.zip(eventOid + ".sqlite3", Files.readAllBytes(copy)));
            Files.delete(copy);
            published.put(eventOid, now);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the rows of the event's table, as stored now
     */
    public synchronized List<Map<String, Object>> rows(String eventOid, String table) {
        try {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (ObjectNode row : query(eventOid, "SELECT * FROM " + table)) {
                rows.add(JSON.convertValue(row, Map.class));
            }
            return rows;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * The answers
     */

    /** GET sync/events/<oid>[/<what>[/<table>]]. */
    private synchronized void get(HttpExchange exchange, String rest) throws IOException {
        String[] path = rest.split("/");
        Map<String, String> query = query(exchange);
        String since = since(query.get("since"));
        String what = path.length > 1 ? path[1] : "";
        JsonNode answer = null;
        try {
            if (path.length == 1) {
                JsonNode event = DirectoryEndpoints.event(path[0]);
                answer = event == null ? null : JSON.createObjectNode().set("event", event);
            } else if (path.length == 2 && what.equals("row_counts")) {
                answer = rowCounts(path[0], since);
            } else if (path.length == 3 && what.equals("changes") && CONTENT_TABLES.contains(path[2])) {
                ArrayNode rows = JSON.createArrayNode();
                for (ObjectNode row : query(path[0], "SELECT * FROM " + path[2] + " WHERE updated_at > ?", since)) {
                    rows.addObject().set(singular(path[2]), row);
                }
                answer = rows;
            } else if (path.length == 3 && what.equals("deletions") && CONTENT_TABLES.contains(path[2])) {
                answer = deletions(path[0], since, null, path[2]);
            } else if (path.length == 2 && what.equals("theme")) {
                answer = theme(path[0]);
            } else if (path.length == 2 && what.equals("attendees")) {
                answer = attendees(exchange, path[0], query);
            } else if (path.length == 2 && what.equals("aggregate")) {
                String user = AccountEndpoints.identForToken(query.get("access_token"));
                if (user == null) {
                    HubServer.send(exchange, 401, new byte[0]);
                    return;
                }
                answer = aggregate(path[0], since, user);
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        if (answer == null) {
            HubServer.send(exchange, 404, new byte[0]);
        } else {
            send(exchange, answer);
        }
    }

    /**
     * {"sync_date", "database_url" (of the event's database when it was published again since
     * then, else null), "row_counts": [{table_name, new/updated/deleted_count, changes_url, deletions_url}]}
     */
    private ObjectNode rowCounts(String eventOid, String since) throws SQLException, IOException {
        ObjectNode answer = JSON.createObjectNode();
        answer.put("sync_date", stamp());
        if (published.getOrDefault(eventOid, "").compareTo(since) > 0) {
            answer.put("database_url", HUB + "/files/events/" + eventOid + "/database.zip");
        } else {
            answer.putNull("database_url");
        }
        ArrayNode counts = answer.putArray("row_counts");
        String base = HUB + "/api/v3/sync/events/" + eventOid + "/";
        String sinceParameter = "?since=" + since.replace(" ", "%20");
        for (String table : CONTENT_TABLES) {
            int created = count(eventOid, "SELECT count(*) AS n FROM " + table + " WHERE created_at > ?", since);
            int changed = count(eventOid, "SELECT count(*) AS n FROM " + table + " WHERE updated_at > ?", since);
            int deleted = count(eventOid, "SELECT count(*) AS n FROM deleted_items WHERE entity_table_name = ? "
                    + "AND updated_at > ?", table, since);
            if (changed + deleted > 0) {
                ObjectNode count = counts.addObject();
                count.put("table_name", table);
                count.put("new_count", created);
                count.put("updated_count", changed - created);
                count.put("deleted_count", deleted);
                count.put("changes_url", base + "changes/" + table + sinceParameter);
                count.put("deletions_url", base + "deletions/" + table + sinceParameter);
            }
        }
        return answer;
    }

    /**
     * The deletions of tables since the date (of the user's rows, when a user is given):
     * [{"deleted_item": {oid, entity_type, entity_oid, ...}}].
     */
    private ArrayNode deletions(String eventOid, String since, String user, String... tables) throws SQLException, IOException {
        ArrayNode items = JSON.createArrayNode();
        for (String table : tables) {
            String sql = "SELECT * FROM deleted_items WHERE entity_table_name = ? AND updated_at > ?";
            for (ObjectNode item : user == null ? query(eventOid, sql, table, since)
                    : query(eventOid, sql + " AND hub_user = ?", table, since, user)) {
                item.put("entity_type", className(eventOid, table));
                item.put("entity_oid", item.path("entity_record_oid").asText());
                items.addObject().set("deleted_item", item);
            }
        }
        return items;
    }

    /*
     * The event's other sync answers
     */

    /**
     * A page of the attendee directory since a date: {"attendees": [...], "remaining": [the other
     * pages' URLs] and "next_sync" (the URL of the changes from now on) on the first page}. Removed
     * attendees come as {"oid", "removed": true}.
     */
    private ObjectNode attendees(HttpExchange exchange, String eventOid, Map<String, String> query)
            throws SQLException, IOException {
        String since = since(query.get("since"));
        List<ObjectNode> all = query(eventOid, "SELECT * FROM attendees WHERE updated_at > ? ORDER BY oid", since);
        for (ObjectNode row : all) {
            row.put("visible_on_attendee_list", !"f".equals(row.path("visible_on_attendee_list").asText()));
        }
        for (ObjectNode deleted : query(eventOid, "SELECT entity_record_oid FROM deleted_items "
                + "WHERE entity_table_name = 'attendees' AND updated_at > ?", since)) {
            all.add(JSON.createObjectNode().put("oid", deleted.path("entity_record_oid").asText()).put("removed", true));
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        ObjectNode answer = JSON.createObjectNode();
        answer.putArray("attendees").addAll(all.subList(Math.min(all.size(), (page - 1) * ATTENDEE_PAGE),
                Math.min(all.size(), page * ATTENDEE_PAGE)));
        if (!query.containsKey("page")) {
            String url = HUB + exchange.getRequestURI().getPath() + "?"
                    + (query.containsKey("secret") ? "secret=" + query.get("secret") + "&" : "") + "since=";
            answer.put("next_sync", url + stamp().replace(" ", "%20"));
            ArrayNode remaining = answer.putArray("remaining");
            for (int next = 2; (next - 1) * ATTENDEE_PAGE < all.size(); next++) {
                remaining.add(url + since.replace(" ", "%20") + "&page=" + next);
            }
        }
        return answer;
    }

    /** GET push_notifications?resource_oid=&since=: the event's notifications since then, [{"event_notification": {...}}]. */
    private synchronized void notifications(HttpExchange exchange, String rest) throws IOException {
        Map<String, String> query = query(exchange);
        ArrayNode notifications = JSON.createArrayNode();
        try {
            for (ObjectNode row : query(query.get("resource_oid"), "SELECT * FROM notifications WHERE created_at > ?",
                    since(query.get("since")))) {
                notifications.addObject().set("event_notification", row);
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        send(exchange, notifications);
    }

    /** The event's theme: {"theme": the stored theme JSON, itself {"theme": {"images", "colors"}}}. */
    private ObjectNode theme(String eventOid) throws SQLException, IOException {
        ObjectNode answer = JSON.createObjectNode();
        for (ObjectNode row : query(eventOid, "SELECT theme_json FROM themes LIMIT 1")) {
            answer.set("theme", JSON.readTree(row.path("theme_json").asText("{}")));
        }
        return answer;
    }

    /** The user's data since a date: {"aggregate": {"bookmarks": [{"bookmark": {...}}], ..., "deleted_items": [...]}}. */
    private ObjectNode aggregate(String eventOid, String since, String user) throws SQLException, IOException {
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode aggregate = answer.putObject("aggregate");
        List<String> tables = new ArrayList<>();
        for (String[] kind : AGGREGATE) {
            ArrayNode rows = aggregate.putArray(kind[0]);
            String sql = "SELECT * FROM " + kind[2] + " WHERE updated_at > ? AND hub_user = ?";
            for (ObjectNode row : kind[3] == null ? query(eventOid, sql, since, user)
                    : query(eventOid, sql + " AND share_type = ?", since, user, kind[3])) {
                rows.addObject().set(kind[1], aggregateRow(kind[2], row));
            }
            tables.add(kind[2]);
        }
        aggregate.set("deleted_items", deletions(eventOid, since, user, tables.toArray(new String[0])));
        return answer;
    }

    /**
     * Takes an upsynced row of the user (POST or PUT {"<row name>": {...}, "access_token"}) or its
     * deletion (DELETE .../&lt;oid&gt;?access_token=) and answers {"<row name>": the stored row}. It
     * refuses a request without a known access token (401), a body without the row or a row about
     * an item the event does not have (422) and the deletion of a row the user does not have (404).
     */
    private synchronized void upsync(HttpExchange exchange, String rest) throws IOException {
        String[] path = rest.split("/");
        if (path.length < 2 || path.length > 3 || !USER_TABLES.contains(path[1])) {
            HubServer.send(exchange, 404, new byte[0]);
            return;
        }
        try {
            upsync(exchange, path[0], path[1], path.length == 3 ? path[2] : null);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private void upsync(HttpExchange exchange, String eventOid, String table, String oid) throws SQLException, IOException {
        String method = exchange.getRequestMethod();
        JsonNode body = method.equals("DELETE") ? JSON.createObjectNode() : JSON.readTree(exchange.getRequestBody());
        String user = AccountEndpoints.identForToken(body.path("access_token").asText(query(exchange).get("access_token")));
        if (user == null) {
            user = AccountEndpoints.identForToken(exchange.getRequestHeaders().getFirst("Access-Token"));
        }
        if (user == null) {
            HubServer.send(exchange, 401, new byte[0]);
            return;
        }
        String name = singular(table);
        if (method.equals("DELETE")) {
            if (query(eventOid, "SELECT oid FROM " + table + " WHERE oid = ? AND hub_user = ?", oid, user).isEmpty()) {
                HubServer.send(exchange, 404, new byte[0]);
                return;
            }
            delete(eventOid, table, oid);
            send(exchange, JSON.createObjectNode());
            return;
        }
        if (!body.path(name).isObject()) {
            HubServer.send(exchange, 422, new byte[0]);
            return;
        }
        Map<String, Object> row = JSON.convertValue(body.path(name), Map.class);
        for (String[] alias : ALIASES) {
            if (alias[0].equals(table) && row.containsKey(alias[2])) {
                row.put(alias[1], row.remove(alias[2]));
            }
        }
        if (row.get("entity_record_oid") != null) {
            row.putIfAbsent("entity_table_name", "activities");
            if (!columns(eventOid, "" + row.get("entity_table_name")).contains("oid") || query(eventOid, "SELECT oid FROM "
                    + row.get("entity_table_name") + " WHERE oid = ?", row.get("entity_record_oid")).isEmpty()) {
                HubServer.send(exchange, 422, JSON.writeValueAsBytes(JSON.createObjectNode()
                        .put("error", "no " + row.get("entity_table_name") + " " + row.get("entity_record_oid"))));
                return;
            }
        }
        if (oid != null) {
            row.put("oid", oid);
        }
        row.put("hub_user", user);
        String stored = put(eventOid, table, row);
        ObjectNode answer = JSON.createObjectNode();
        answer.set(name, aggregateRow(table, query(eventOid, "SELECT * FROM " + table + " WHERE oid = ?", stored).get(0)));
        send(exchange, answer);
    }

    /*
     * Helpers
     */

    /** The hub's clock: now, but always later than the last time it gave. */
    private String stamp() {
        Instant now = Instant.now();
        clock = now.isAfter(clock) ? now : clock.plusMillis(1);
        return DATE.format(clock);
    }

    /** A date as the app sends it ("yyyy-MM-dd'T'HH:mm:ss'Z'" or "yyyy-MM-dd HH:mm:ss.SSS") in the stored form. */
    private static String since(String date) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        String stored = date.replace('T', ' ').replace("Z", "");
        return stored.length() == 19 ? stored + ".000" : stored;
    }

    /** The name of one row of the table in the change lists: "activity", "person", else the table name less its plural ending. */
    private static String singular(String table) {
        if (table.equals("people")) {
            return "person";
        }
        return table.endsWith("ies") ? table.substring(0, table.length() - 3) + "y" : table.substring(0, table.length() - 1);
    }

    /** The class name of the table's rows the app knows ("Activity" for activities). */
    private String className(String eventOid, String table) throws SQLException, IOException {
        List<ObjectNode> entity = query(eventOid, "SELECT model_class_base_name FROM md_entities WHERE db_table_name = ?", table);
        String name = entity.isEmpty() ? null : entity.get(0).path("model_class_base_name").asText(null);
        return name == null || name.equals("Session") ? "Activity" : name;
    }

    /** The row in the aggregate's form: its columns and the JSON names the app's models map them from. */
    private static ObjectNode aggregateRow(String table, ObjectNode row) {
        for (String[] alias : ALIASES) {
            if (alias[0].equals(table)) {
                row.set(alias[2], row.get(alias[1]));
            }
        }
        return row;
    }

    private Connection database(String eventOid) throws SQLException, IOException {
        Connection connection = databases.get(eventOid);
        if (connection == null) {
            Path copy = Files.createTempFile("hub-" + eventOid, ".sqlite3");
            copy.toFile().deleteOnExit();
            Files.copy(SAMPLE_DATABASE, copy, StandardCopyOption.REPLACE_EXISTING);
            connection = DriverManager.getConnection("jdbc:sqlite:" + copy);
            databases.put(eventOid, connection);
            for (String table : OWNED_TABLES) {
                update(eventOid, "ALTER TABLE " + table + " ADD COLUMN hub_user VARCHAR(255)");
                update(eventOid, "UPDATE " + table + " SET hub_user = ?", SAMPLE_USER);
            }
        }
        return connection;
    }

    /** @return the rows as JSON objects of their columns (without the local pk and the owner) */
    private List<ObjectNode> query(String eventOid, String sql, Object... args) throws SQLException, IOException {
        List<ObjectNode> rows = new ArrayList<>();
        try (PreparedStatement statement = database(eventOid).prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    ObjectNode row = JSON.createObjectNode();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        if (!meta.getColumnLabel(c).equals("pk") && !meta.getColumnLabel(c).equals("hub_user")) {
                            row.set(meta.getColumnLabel(c), JSON.valueToTree(result.getObject(c)));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private int count(String eventOid, String sql, Object... args) throws SQLException, IOException {
        return query(eventOid, sql, args).get(0).path("n").asInt();
    }

    private void update(String eventOid, String sql, Object... args) throws SQLException, IOException {
        try (PreparedStatement statement = database(eventOid).prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            statement.executeUpdate();
        }
    }

    private List<String> columns(String eventOid, String table) throws SQLException, IOException {
        List<String> columns = new ArrayList<>();
        for (ObjectNode column : query(eventOid, "SELECT name FROM pragma_table_info(?)", table)) {
            columns.add(column.path("name").asText());
        }
        return columns;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, JsonNode json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        HubServer.send(exchange, 200, JSON.writeValueAsBytes(json));
    }
}

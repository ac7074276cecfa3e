// Stand-in for the hub's event directory, which cannot be had here: the events the hub offers (the
// table below, the bundled event as src/main/sql/bundled_event.json has it, the others dated
// relative to the day the hub starts, each with that file's fields), their directory pages, their
// directory entries and their database and asset archives, built from the bundled event the build
// makes. A locked event's access code also goes to AccessEndpoints, which checks it.
package hub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The directory endpoints: GET .../event_directory/&lt;app&gt;/directory (pages of events as
 * {"events":[...], "links":{"next":..., "prev":...}}), GET /api/v3/events/&lt;oid&gt;/info (an
 * event's entry with its "assets_url") and the archives under /files/events/&lt;oid&gt;/.
 */
public class DirectoryEndpoints {
    /** The app whose directory is served (R.string.cc_application_oid). */
    private static final String APP_OID = "app0V0rELgfuM";
    private static final String DIRECTORY_URL = "https://events.eventservice.example/api/client/event_directory/"
            + APP_OID + "/directory";
    private static final String TEMPLATE = "src/main/sql/bundled_event.json";
    private static final String TEMPLATE_OID = "evt0001";
    /** The bundled event's database and assets, made by tools/android-resources.sh. */
    private static final Path DATABASE = Paths.get("target/bundled-build/db/evt0001.sqlite3");
    private static final Path ASSETS = Paths.get("target/bundled-build/assets");
    private static final int PAGE_SIZE = 4;
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The directory's entry of each event, by oid. */
    private static final Map<String, ObjectNode> BY_OID = new java.util.concurrent.ConcurrentHashMap<>();
    /** The events whose entry the hub refuses for now. */
    private static final Set<String> REFUSED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * oid, name, locality, first and last day (days from the hub's start), event_type, hidden,
     * preview (listed only to those who may preview; unpublished), access secret of a locked event;
     * the bundled event keeps its own name, locality and days (null here)
     */
    private static final Object[][] EVENTS = {
            {"evt0001", null, null, null, null, "public", false, false, null},
            {"evt0002", "Developer Days", "Austin, TX", -1, 1, "public", false, false, null},
            {"evt0003", "Partner Expo", "Denver, CO", 30, 31, "locked", false, false, "expo2026"},
            {"evt0004", "Spring Leadership Forum", "Boston, MA", 62, 64, "public", false, false, null},
            {"evt0005", "Sales Kickoff", "Orlando, FL", 95, 97, "public", false, false, null},
            {"evt0006", "Board Retreat", "Aspen, CO", 14, 15, "public", true, false, null},
            {"evt0007", "Product Launch Preview", "Seattle, WA", 45, 45, "public", false, true, null},
            {"evt0008", "Autumn Conference", "Portland, OR", -40, -38, "public", false, false, null},
            {"evt0009", "Customer Summit", "Atlanta, GA", -75, -74, "public", false, false, null},
            {"evt0010", "Regional Meetup", "Phoenix, AZ", -110, -110, "public", false, false, null},
            {"evt0011", "Innovation Week", "San Jose, CA", -150, -146, "public", false, false, null},
            {"evt0012", "Founders Dinner", "New York, NY", -200, -200, "public", false, false, null},
            {"evt0013", "Summer Offsite", "Santa Fe, NM", 130, 132, "public", false, false, null},
    };

    /**
     * Serves the directory, the entries and the archives of the events above.
     */
    public static void register(HubServer hub) {
        try {
            String template = new String(Files.readAllBytes(Paths.get(TEMPLATE)), StandardCharsets.UTF_8);
            byte[] database = Files.readAllBytes(DATABASE);
            byte[] assets = assetsZip();
            LocalDate today = LocalDate.now();
            List<ObjectNode> events = new ArrayList<>();
            for (Object[] row : EVENTS) {
                String oid = (String) row[0];
                // the bundled event's URLs, made this event's
                ObjectNode event = (ObjectNode) JSON.readTree(template.replace(TEMPLATE_OID, oid));
                if (row[1] != null) {
                    event.put("name", (String) row[1]).put("short_name", ((String) row[1]).split(" ")[0])
                            .put("locality", (String) row[2])
                            .put("start_date", today.plusDays((Integer) row[3]).toString())
                            .put("end_date", today.plusDays((Integer) row[4]).toString());
                }
                event.put("event_type", (String) row[5]).put("is_hidden", (Boolean) row[6])
                        .put("is_preview", (Boolean) row[7]).put("published", !(Boolean) row[7]);
                events.add(event);
                BY_OID.put(oid, event);
                hub.putFile("events/" + oid + "/database.zip", zip(oid + ".sqlite3", database));
                hub.putFile("events/" + oid + "/assets.zip", assets);
                hub.route("GET", "/api/v3/events/" + oid + "/info", (exchange, rest) -> info(exchange, event, (String) row[8]));
                if (row[8] != null) {
                    // the code the access check of a locked event asks for
                    AccessEndpoints.setAccessCode(oid, (String) row[8]);
                }
            }
            hub.route("GET", URI.create(DIRECTORY_URL).getPath(), (exchange, rest) -> directory(exchange, events));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return a copy of the directory's entry of the event, or null
     */
    public static ObjectNode event(String oid) {
        ObjectNode event = BY_OID.get(oid);
        return event == null ? null : event.deepCopy();
    }

    /**
     * Makes the hub refuse the event's entry, and so its download, from now on (or no longer).
     */
    public static void refuse(String oid, boolean refused) {
        if (refused) {
            REFUSED.add(oid);
        } else {
            REFUSED.remove(oid);
        }
    }

    /**
     * A page of the directory. window=current: events not ended, by first day; past: ended ones,
     * paged from the latest, "prev" leading to earlier ones; ordered: all, latest first. search
     * keeps the events whose name holds the term (none for a blank term), hidden=true adds hidden
     * events, preview=true preview events; page picks the page.
     */
    private static void directory(HttpExchange exchange, List<ObjectNode> events) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String window = query.getOrDefault("window", "current");
        String search = query.get("search");
        String today = LocalDate.now().toString();
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode event : events) {
            String end = event.get("end_date").asText();
            if ((event.get("is_hidden").asBoolean() && !"true".equals(query.get("hidden")))
                    || (event.get("is_preview").asBoolean() && !"true".equals(query.get("preview")))
                    || ("current".equals(window) && end.compareTo(today) < 0)
                    || ("past".equals(window) && end.compareTo(today) >= 0)
                    || (search != null && (search.trim().isEmpty()
                            || !event.get("name").asText().toLowerCase().contains(search.trim().toLowerCase())))) {
                continue;
            }
            found.add(event);
        }
        Comparator<ObjectNode> byDays = Comparator.comparing((ObjectNode e) -> e.get("start_date").asText())
                .thenComparing(e -> e.get("end_date").asText());
        found.sort("ordered".equals(window) ? byDays.reversed() : byDays);

        boolean past = "past".equals(window);
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = past ? found.size() - page * PAGE_SIZE : (page - 1) * PAGE_SIZE;
        int to = Math.max(0, Math.min(found.size(), from + PAGE_SIZE));
        String further = page * PAGE_SIZE < found.size() ? pageUrl(query, page + 1) : null;
        String back = page > 1 ? pageUrl(query, page - 1) : null;

        ObjectNode answer = JSON.createObjectNode();
        answer.putArray("events").addAll(found.subList(Math.min(Math.max(0, from), to), to));
        answer.putObject("links").put("next", past ? back : further).put("prev", past ? further : back);
        send(exchange, answer);
    }

    /**
     * An event's entry with its "assets_url"; a locked event's only for its secret, which the
     * entry then carries as event_secret; none while the event is refused.
     */
    private static void info(HttpExchange exchange, ObjectNode event, String secret) throws IOException {
        if (REFUSED.contains(event.get("oid").asText())) {
            HubServer.send(exchange, 503, new byte[0]);
            return;
        }
        if (secret != null && !secret.equals(query(exchange.getRequestURI()).get("secret"))) {
            HubServer.send(exchange, 403, new byte[0]);
            return;
        }
        ObjectNode entry = event.deepCopy();
        entry.put("assets_url", event.get("database_url").asText().replace("database.zip", "assets.zip"));
        if (secret != null) {
            entry.put("event_secret", secret);
        }
        send(exchange, entry);
    }

    /** The directory URL of another page, without the access token the app adds itself. */
    private static String pageUrl(Map<String, String> query, int page) {
        StringBuilder url = new StringBuilder(DIRECTORY_URL + "?page=" + page);
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            if (!"page".equals(parameter.getKey()) && !"access_token".equals(parameter.getKey())) {
                url.append('&').append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            }
        }
        return url.toString();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, ObjectNode json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        HubServer.send(exchange, 200, JSON.writeValueAsBytes(json));
    }

    /** The bundled event's asset files, zipped. */
    private static byte[] assetsZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
                DirectoryStream<Path> files = Files.newDirectoryStream(ASSETS)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    /** @return a zip archive of the content under the name */
    static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }
}

// Stand-in for the hub's check of a locked event's access code (part of the hub stand-in, see
// HubServer). The access code of each locked event comes from stubs/hub/data/event_access.properties
// (event oid = access code) or from setAccessCode.
package hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST https://events.eventservice.example/api/client/event_directory/&lt;app oid&gt;/events/&lt;event
 * oid&gt;/access with {"event_secret": code}: 200 {"oid", "event_secret"} when the code is the
 * event's access code, else 403.
 */
public class AccessEndpoints {

    private static final File DATA_FILE = new File("stubs/hub/data/event_access.properties");
    private static final Pattern PATH = Pattern.compile("[^/]+/events/([^/]+)/access");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, String> ACCESS_CODES = new ConcurrentHashMap<>();

    /**
     * Adds the route, with the access codes of the data file.
     */
    public static void register(HubServer hub) {
        if (DATA_FILE.isFile()) {
            Properties codes = new Properties();
            try (Reader in = new FileReader(DATA_FILE, StandardCharsets.UTF_8)) {
                codes.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable " + DATA_FILE, e);
            }
            for (String oid : codes.stringPropertyNames()) {
                ACCESS_CODES.put(oid, codes.getProperty(oid));
            }
        }
        hub.route("POST", "/api/client/event_directory/", AccessEndpoints::checkAccess);
    }

    /**
     * Locks the event behind the access code.
     */
    public static void setAccessCode(String eventOid, String accessCode) {
        ACCESS_CODES.put(eventOid, accessCode);
    }

    private static void checkAccess(HttpExchange exchange, String rest) throws IOException {
        Matcher m = PATH.matcher(rest);
        if (!m.matches()) {
            HubServer.send(exchange, 404, new byte[0]);
            return;
        }
        String oid = m.group(1);
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        String secret = body == null ? null : body.path("event_secret").asText(null);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (secret == null || !secret.equals(ACCESS_CODES.get(oid))) {
            HubServer.send(exchange, 403, JSON.createObjectNode().put("error", "access denied").toString()
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        HubServer.send(exchange, 200, JSON.createObjectNode().put("oid", oid).put("event_secret", secret).toString()
                .getBytes(StandardCharsets.UTF_8));
    }
}

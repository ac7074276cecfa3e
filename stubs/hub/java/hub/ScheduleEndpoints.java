// Stand-in for the hub's session photo gallery (the event platform's server cannot be had here):
// the public photos users shared about a session, read from and posted into the event's data that
// SyncEndpoints holds (compass_items rows of share type PHOTO). The storage a photo is uploaded to
// is the hub itself.
package hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gallery of a session:
 * <ul>
 * <li>GET /api/v3/gallery/&lt;event oid&gt;/&lt;session oid&gt;?access_token= answers {"photos": [{oid,
 * asset_url, asset_path, asset_thumb_url, asset_thumb_path, caption, entity_oid, entity_type,
 * created_at, updated_at}]};</li>
 * <li>a photo is posted in three steps: POST /api/v3/gallery/&lt;event oid&gt;/&lt;session oid&gt;?access_token=
 * {"caption"} reserves a spot and answers {"_upload_form": {target, params}, "_finish_form": {target,
 * method, params}}; the upload form's target takes the photo (multipart, the params and the field
 * "file"); the finish form's target (PUT .../&lt;photo oid&gt;) adds the photo to the gallery.</li>
 * </ul>
 */
public class ScheduleEndpoints {
    private static final String HUB = "https://hub.eventservice.example";
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The photos reserved: their event, session, caption and ident, and "path" once uploaded. */
    private static final Map<String, Map<String, String>> RESERVED = new ConcurrentHashMap<>();
    private static HubServer hub;

    /**
     * Adds the gallery to the hub; it reads the data of SyncEndpoints, so register that first.
     */
    public static void register(HubServer server) {
        hub = server;
        RESERVED.clear();
        server.route("GET", "/api/v3/gallery/", ScheduleEndpoints::gallery);
        server.route("POST", "/api/v3/gallery/", ScheduleEndpoints::reserve);
        server.route("POST", "/api/v3/uploads/", ScheduleEndpoints::upload);
        server.route("PUT", "/api/v3/gallery/", ScheduleEndpoints::finish);
    }

    /** POST gallery/&lt;event&gt;/&lt;session&gt;: a spot for the signed-in user's photo. */
    private static void reserve(HttpExchange exchange, String rest) throws IOException {
        JsonNode user = AccountEndpoints.userOf(exchange);
        String[] path = rest.split("/");
        if (user == null || path.length != 2) {
            HubServer.send(exchange, user == null ? 401 : 404, new byte[0]);
            return;
        }
        String oid = "photo-" + UUID.randomUUID();
        Map<String, String> photo = new ConcurrentHashMap<>();
        photo.put("event", path[0]);
        photo.put("session", path[1]);
        photo.put("caption", JSON.readTree(exchange.getRequestBody()).path("caption").asText(""));
        photo.put("ident", user.path("extra").path("ident").asText());
        RESERVED.put(oid, photo);
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode upload = answer.putObject("_upload_form").put("target", HUB + "/api/v3/uploads/" + oid);
        upload.putObject("params").put("key", "photos/" + oid);
        ObjectNode finish = answer.putObject("_finish_form").put("target", HUB + "/api/v3/gallery/" + rest + "/" + oid)
                .put("method", "PUT");
        finish.putObject("params").put("status", "uploaded");
        send(exchange, 200, answer);
    }

    /** POST uploads/&lt;photo oid&gt;: the photo's file, kept at the form's key. */
    private static void upload(HttpExchange exchange, String oid) throws IOException {
        Map<String, String> photo = RESERVED.get(oid);
        Map<String, byte[]> fields = AccountEndpoints.multipartFields(exchange);
        if (photo == null || fields.get("file") == null || fields.get("key") == null) {
            HubServer.send(exchange, photo == null ? 404 : 400, new byte[0]);
            return;
        }
        String key = new String(fields.get("key"), StandardCharsets.UTF_8);
        hub.putFile(key, fields.get("file"));
        photo.put("path", key);
        HubServer.send(exchange, 204, new byte[0]);
    }

    /** PUT gallery/&lt;event&gt;/&lt;session&gt;/&lt;photo oid&gt;: the uploaded photo joins the session's gallery. */
    private static void finish(HttpExchange exchange, String rest) throws IOException {
        String oid = rest.substring(rest.lastIndexOf('/') + 1);
        Map<String, String> photo = RESERVED.get(oid);
        if (photo == null || !photo.containsKey("path") || !rest.equals(photo.get("event") + "/" + photo.get("session") + "/" + oid)) {
            HubServer.send(exchange, photo == null ? 404 : 409, new byte[0]);
            return;
        }
        // Kept, so that a finish sent again (a client's retry) stores the same photo again.
        Map<String, Object> row = new HashMap<>();
        row.put("oid", oid);
        row.put("entity_table_name", "activities");
        row.put("entity_record_oid", photo.get("session"));
        row.put("share_type", "PHOTO");
        row.put("message", photo.get("caption"));
        row.put("is_public", 1);
        row.put("asset_url", HUB + "/files/" + photo.get("path"));
        row.put("asset_path", photo.get("path"));
        row.put("asset_thumb_url", HUB + "/files/" + photo.get("path"));
        row.put("hub_user", photo.get("ident"));
        SyncEndpoints.get().put(photo.get("event"), "compass_items", row);
        send(exchange, 200, JSON.valueToTree(row));
    }

    private static void gallery(HttpExchange exchange, String rest) throws IOException {
        String[] path = rest.split("/");
        if (path.length != 2 || SyncEndpoints.get() == null) {
            HubServer.send(exchange, 404, new byte[0]);
            return;
        }
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode photos = answer.putArray("photos");
        for (Map<String, Object> row : SyncEndpoints.get().rows(path[0], "compass_items")) {
            if ("PHOTO".equals(row.get("share_type")) && path[1].equals(row.get("entity_record_oid"))
                    && !"deleted".equals(row.get("status")) && Integer.valueOf(1).equals(row.get("is_public"))) {
                ObjectNode photo = photos.addObject();
                photo.put("oid", (String) row.get("oid"));
                photo.put("asset_url", (String) row.get("asset_url"));
                photo.put("asset_path", (String) row.get("asset_path"));
                photo.put("asset_thumb_url", (String) row.get("asset_thumb_url"));
                photo.putNull("asset_thumb_path");
                photo.put("caption", (String) row.get("message"));
                photo.put("entity_oid", path[1]);
                photo.put("entity_type", (String) row.get("entity_table_name"));
                photo.put("created_at", (String) row.get("created_at"));
                photo.put("updated_at", (String) row.get("updated_at"));
            }
        }
        send(exchange, 200, answer);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        HubServer.send(exchange, status, JSON.writeValueAsBytes(body));
    }
}

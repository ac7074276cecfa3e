// Stand-in for the hub's session photo gallery (the event platform's server cannot be had here):
// the public photos users shared about a session, read from the event's data that SyncEndpoints
// holds (compass_items rows of share type PHOTO).
package hub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * The gallery of a session: GET /api/v3/gallery/&lt;event oid&gt;/&lt;session oid&gt;?access_token=
 * answers {"photos": [{oid, asset_url, asset_path, asset_thumb_url, asset_thumb_path, caption,
 * entity_oid, entity_type, created_at, updated_at}]}.
 */
public class ScheduleEndpoints {
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Adds the gallery to the hub; it reads the data of SyncEndpoints, so register that first.
     */
    public static void register(HubServer hub) {
        hub.route("GET", "/api/v3/gallery/", ScheduleEndpoints::gallery);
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
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        HubServer.send(exchange, 200, JSON.writeValueAsBytes(answer));
    }
}

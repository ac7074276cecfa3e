// Stand-in for the hub's image map tile packages (part of the hub stand-in, see HubServer): a map's
// package is the zip of the tile images in stubs/hub/data/maps/<map oid>/, by their paths there
// (tiles<percent>/z<level>x<column>y<row>.png, as the app unpacks and reads them).
package hub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tile packages, at https://events.eventservice.example/maps/&lt;map oid&gt;/tiles.zip (the
 * maps table's tile_package_url).
 */
public class MapEndpoints {

    private static final Path DATA_DIR = Paths.get("stubs/hub/data/maps").toAbsolutePath().normalize();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    /**
     * Adds the route of the tile packages.
     */
    public static void register(HubServer hub) {
        hub.route("GET", "/maps/", MapEndpoints::tiles);
    }

    /**
     * GET /maps/&lt;map oid&gt;/tiles.zip: the map's tiles zipped (the same bytes each time, so a
     * "Range: bytes=N-" resumes a download); 404 for a map without tiles.
     */
    private static void tiles(HttpExchange exchange, String rest) throws IOException {
        Path dir = DATA_DIR.resolve(rest.replaceFirst("/tiles\\.zip$", "")).normalize();
        if (!rest.endsWith("/tiles.zip") || !dir.startsWith(DATA_DIR) || dir.equals(DATA_DIR) || !Files.isDirectory(dir)) {
            HubServer.send(exchange, 404, new byte[0]);
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(dir.relativize(file).toString().replace('\\', '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        byte[] body = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < body.length) {
            int from = Integer.parseInt(m.group(1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            HubServer.send(exchange, 206, Arrays.copyOfRange(body, from, body.length));
        } else {
            HubServer.send(exchange, 200, body);
        }
    }
}

package hub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The hub stand-in reached over HTTPS by its host name from inside Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class HubServerTest {
    private static final String URL = "https://hub.eventservice.example/files/test/hello.txt";
    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = HubServer.startShared();
        // Ten bytes, so valid offsets run from 0 to 9.
        hub.putFile("test/hello.txt", "hello, hub".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void servesAFileWholeAndFromARangeOffset() throws IOException {
        HttpURLConnection whole = (HttpURLConnection) new URL(URL).openConnection();
        assertEquals(200, whole.getResponseCode());
        assertEquals("hello, hub", read(whole.getInputStream()));

        HttpURLConnection part = (HttpURLConnection) new URL(URL).openConnection();
        // An open range from byte 7 returns bytes 7 to 9, hub; Content-Range gives first byte,
        // last byte and total length.
        part.setRequestProperty("Range", "bytes=7-");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 7-9/10", part.getHeaderField("Content-Range"));
        assertEquals("hub", read(part.getInputStream()));

        HttpURLConnection past = (HttpURLConnection) new URL(URL).openConnection();
        // Offset 10 equals the length, so there is no byte to send.
        past.setRequestProperty("Range", "bytes=10-");
        assertEquals(416, past.getResponseCode());

        HttpURLConnection missing = (HttpURLConnection) new URL(
                "https://events.eventservice.example/files/test/none.txt").openConnection();
        assertEquals(404, missing.getResponseCode());

        // The log holds method and path, without the host, so requests to both names appear alike.
        assertTrue(hub.requests().contains("GET /files/test/hello.txt"));
        assertTrue(hub.requests().contains("GET /files/test/none.txt"));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the whole body, then closes the stream so the connection is released.
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }
}

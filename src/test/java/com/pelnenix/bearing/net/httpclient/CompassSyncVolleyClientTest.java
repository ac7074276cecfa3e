/*
 * Checks that CompassSyncVolleyClient's blocking requests send the app's standard headers and the
 * signed-in user's access token, and how its errors are reported. A route added to the hub returns
 * chosen request headers and the body as JSON. Each request runs through send() off the main
 * thread. The test reads the echo and the current user, then compares the error codes this client
 * and CompassHttpClient give for a path the hub does not have.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.host.AppFixture;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import hub.HubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CompassSyncVolleyClientTest {

    /**
     * The base URL all requests here use; the hub returned by signIn answers them.
     */
    private static final String HUB = "https://hub.eventservice.example/api/v3/";

    @Test
    public void blockingRequestsCarryTheStandardHeadersAndTheAccessToken() throws Exception {
        AppFixture.firstStart();
        HubServer hub = AppFixture.signIn("dev@events.example", "tester");
        // a hub endpoint that answers with what it was sent
        hub.route("POST", "/api/v3/echo", (exchange, rest) -> {
            ObjectNode echo = new ObjectMapper().createObjectNode();
            for (String name : new String[] {"User-Agent", "Pelnenix-Release", "Access-Token", "Content-Type"}) {
                // getFirst takes the first value of each header, so a repeated header shows only
                // once in the echo.
                echo.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            // The raw body is echoed as a string, so the test can parse it again and compare the
            // JSON it sent.
            echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            HubServer.send(exchange, 200, echo.toString().getBytes(StandardCharsets.UTF_8));
        });

        // postWithResult sends the JSON body {"a":1}, which comes back in the echo's "body".
        CompassHttpResult posted = send(() -> new CompassSyncVolleyClient().postWithResult(HUB + "echo", new JSONObject().put("a", 1)));
        assertNull(posted.getError());
        assertEquals(200, posted.getStatusCode());
        JSONObject echo = (JSONObject) posted.getResult().getObject();
        assertTrue(echo.getString("User-Agent").startsWith("com.pelnenix.app0V0rELgfuM/"));
        assertEquals(HttpHeaders.PELNENIX_RELEASE_VALUE, echo.getString("Pelnenix-Release"));
        // The token sent must be the one stored locally by the sign-in above.
        assertEquals(AuthenticationHelper.getLocalAccessToken(), echo.getString("Access-Token"));
        assertTrue(echo.getString("Content-Type").startsWith("application/json"));
        assertEquals(1, new JSONObject(echo.getString("body")).getInt("a"));

        // the hub knows the user by the token alone
        CompassHttpResult me = send(() -> new CompassSyncVolleyClient().getWithResult(HUB + "users/me"));
        // The request carries no credentials but the standard headers, so the user is found by the
        // Access-Token alone.
        assertEquals("dev.tester", ((JSONObject) me.getResult().getObject()).getJSONObject("extra").getString("ident"));

        // a path the hub does not have
        CompassHttpResult missing = send(() -> new CompassSyncVolleyClient().getWithResult(HUB + "nowhere"));
        assertEquals(404, missing.getStatusCode());
        // The same 404 maps to different codes. The volley client gives ERROR_PROCESSING_ITEM,
        // while CompassHttpClient's synchronousGet gives ITEM_NOT_FOUND.
        assertEquals(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, missing.getError().getStatusCode());
        assertEquals(HubError.HubErrorCode.ITEM_NOT_FOUND,
                send(() -> CompassHttpClient.getInstance().synchronousGet(HUB + "nowhere")).getError().getStatusCode());
    }

    private static CompassHttpResult send(Callable<CompassHttpResult> request) throws Exception {
        // The blocking request is run through AppFixture.offMain, and its result is handed back to
        // the caller.
        return AppFixture.offMain(request);
    }
}

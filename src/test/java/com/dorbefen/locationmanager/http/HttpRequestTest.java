/*
 * Sends HttpRequest through a real Volley queue to a loopback HTTP server started for each test,
 * with the URL and headers written into the settings preferences before Settings.load reads them.
 * The server records the method, the X-Token header and the body of each request, then answers
 * with a fixed JSON body and the status the test set. One test checks a successful post, the other
 * that a 202 answer fails the request.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Written from the server's handler thread, hence the lock around each add.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    /**
     * Set by each test before sending; the handler reads it on every exchange.
     */
    private int status;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/locations", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (received) {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            }
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL and headers are in place when Settings.load runs
        // next.
        context.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("url", "http://localhost:" + server.getAddress().getPort() + "/locations")
                .putString("headers", "{\"X-Token\":\"secret\"}")
                .commit();
        Settings.load(context);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject send(String body) throws Exception {
        // HurlStack makes Volley open real connections, and Volley delivers responses on the main
        // looper, which Robolectric does not run on its own.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new HurlStack());
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        Request<?> request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), body, future, future);
        queue.add(request);
        // The loop idles the main looper every 10 ms until the future completes or 20 seconds
        // pass; future.get then returns the answer or throws the delivered error.
        long deadline = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        queue.stop();
        return future.get();
    }

    @Test
    public void postsTheBodyWithTheConfiguredHeadersAndReadsTheAnswer() throws Exception {
        status = 201;

        JSONObject answer = send("{\"location\":{\"uuid\":\"a\"}}");

        // Status 201 counts as success, and the recorded line shows a POST carrying the configured
        // X-Token value and the body unchanged.
        assertTrue(answer.getBoolean("ok"));
        assertEquals("POST secret {\"location\":{\"uuid\":\"a\"}}", received.get(0));
    }

    @Test
    public void answerOtherThan200Or201Or204FailsTheRequest() throws Exception {
        status = 202;
        try {
            send("{}");
            fail();
        } catch (ExecutionException expected) {
            // The failure cause's message ends with the status code, and the server saw exactly
            // one request, so the failure came from the answer itself.
            assertTrue(expected.getCause().getMessage().endsWith("202"));
        }
        assertEquals(1, received.size());
    }
}

/*
 * Runs HttpRequests against a JDK HttpServer on the loopback address, which is created before and
 * stopped after each test. /echo answers with the method, the raw query and the body, joined by
 * spaces. /missing answers 404, and /file answers with ten bytes. The tests cover GET parameter
 * encoding, POST bodies, error codes, the retry code when no server answers, and downloads with
 * progress. One test also checks the ObjectId format and that ids do not repeat.
 */
package io.edo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import io.edo.api.edo.support.ERequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's requests to its server and its file transfers rest on HttpRequests; ids on ObjectId. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestsTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> answer(exchange, 200,
                exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/missing", exchange -> answer(exchange, 404, "no such thing"));
        server.createContext("/file", exchange -> answer(exchange, 200, "0123456789"));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Passing the byte length sets Content-Length. Closing the body stream in the try block
        // ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void getSendsItsParametersEncodedAndPostItsBody() {
        HttpRequests.Response get = HttpRequests.execute().get(url + "/echo", Collections.singletonMap("q", "a b&c"));
        assertTrue(get.isOK());
        // Form encoding turns the space into + and & into %26. The trailing space is there because
        // a GET sends an empty body.
        assertEquals("GET q=a+b%26c ", get.content);

        HttpRequests.Response post = HttpRequests.execute().post(url + "/echo", null, "{\"e\":\"insert\"}");
        // With no parameters the raw query is null, and the echo prints it as the word null.
        assertEquals("POST null {\"e\":\"insert\"}", post.content);
    }

    @Test
    public void aRefusalGivesItsCodeAndBodyAndNoServerGivesARetriedCode() {
        HttpRequests.Response missing = HttpRequests.execute().get(url + "/missing", null);
        assertEquals(404, missing.code);
        assertEquals("no such thing", missing.content);
        assertFalse(missing.isOK());

        server.stop(0);
        // With the server stopped, the connection fails, and the code HttpRequests reports for
        // that failure must be one ERequest treats as retryable.
        assertTrue(ERequest.isRetryError(HttpRequests.execute().get(url + "/echo", null).code));
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() throws IOException {
        File out = File.createTempFile("download", ".bin");
        int[] last = {-1};
        HttpRequests.Response response = HttpRequests.execute().download(url + "/file", null, null, out,
                (percent, bytes, controller) -> last[0] = percent);
        assertTrue(response.isOK());
        assertEquals("0123456789", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // The last progress callback must report 100 percent.
        assertEquals(100, last[0]);
    }

    @Test
    public void objectIdsAreUniqueTwentyFourHexDigits() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            String id = new ObjectId().toString();
            assertTrue(id, id.matches("[0-9a-f]{24}"));
            ids.add(id);
        }
        // 1000 different ids in the set means no id repeated.
        assertEquals(1000, ids.size());
    }
}

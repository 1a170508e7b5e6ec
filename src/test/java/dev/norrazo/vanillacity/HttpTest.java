/*
 * Runs MainActivity.http against a loopback HttpServer that is started fresh before each test and
 * stopped after it. The server handler records what arrived in seen and picks its answer by path.
 * Each result is compared with reply, which builds the expected return value: the status as four
 * big-endian bytes, then the body. The tests cover a success with headers and a body, an error
 * status whose body still comes back, malformed header lines, and a stopped server giving null.
 */
package dev.norrazo.vanillacity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest {
    private HttpServer server;
    private String url;
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<String> seen = new ArrayList<>();

    // Answers /ok with 201 "made" and /gone with 404 "gone"; records what arrived.
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url below. A backlog of
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The four entries are always added in this order: method, User-Agent, X-Game, body.
            // Tests read them by position, so seen.get(2) is the X-Game value.
            seen.add(ex.getRequestMethod());
            seen.add(ex.getRequestHeaders().getFirst("User-Agent"));
            seen.add(ex.getRequestHeaders().getFirst("X-Game"));
            seen.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean gone = ex.getRequestURI().getPath().equals("/gone");
            byte[] out = (gone ? "gone" : "made").getBytes(StandardCharsets.UTF_8);
            // The length given here becomes the Content-Length of the reply.
            ex.sendResponseHeaders(gone ? 404 : 201, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * For example, reply(404, "gone") gives 0, 0, 1, 148 (404 = 0x194), then the four bytes of
     * "gone".
     */
    private static byte[] reply(int status, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(status >> 8);
        out.write(status & 255);
        out.writeBytes(body.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    @Test
    public void requestReachesTheServerAndStatusAndBodyComeBack() {
        byte[] got = MainActivity.http("POST", url + "/ok", new String[]{"X-Game: city"},
            "hello".getBytes(StandardCharsets.UTF_8), 5000);
        assertArrayEquals(reply(201, "made"), got);
        // The test sets only X-Game, so the User-Agent value checked here comes from
        // MainActivity.http itself.
        assertEquals(List.of("POST", "VanillaCity-Android/1.0", "city", "hello"), seen);
    }

    @Test
    public void errorStatusReturnsItsBody() {
        assertArrayEquals(reply(404, "gone"), MainActivity.http("GET", url + "/gone", null, null, 5000));
    }

    @Test
    public void headerLinesWithoutAColonAreDropped() {
        // Neither "NoColon" nor ": nameless" may displace the valid header: X-Game must still
        // arrive as "kept".
        byte[] got = MainActivity.http("GET", url + "/ok",
            new String[]{"NoColon", ": nameless", "X-Game: kept"}, null, 5000);
        assertArrayEquals(reply(201, "made"), got);
        assertEquals("kept", seen.get(2));
    }

    @Test
    public void transportFailureReturnsNull() {
        // With the server already stopped, the connection fails and http must return null rather
        // than throw.
        server.stop(0);
        assertNull(MainActivity.http("GET", url + "/ok", null, null, 5000));
    }
}

/*
 * Checks MainActivity.httpGet against a local HTTP server. A body of exactly 4 MiB comes back
 * whole, while a larger body, a non-200 status or a stopped server each give null.
 */
package id.galdenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpGetTest {
    private HttpServer server;
    private String base;

    /** Answers /N with N bytes and status 200, /missing with 404. */
    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            // Any path other than missing must be a decimal byte count, such as /4194304. The
            // first byte is set to x so the test can tell real content from a zero-filled array.
            byte[] body = path.equals("missing") ? new byte[] { 'n', 'o' } : new byte[Integer.parseInt(path)];
            if (body.length > 0) body[0] = 'x';
            exchange.sendResponseHeaders(path.equals("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After public void stop() { server.stop(0); }

    @Test public void returnsTheBodyUpTo4MiBAndNullOtherwise() {
        byte[] body = MainActivity.httpGet(base + (1 << 22));
        assertEquals(1 << 22, body.length);
        assertEquals('x', body[0]);
        // (1 << 22) + 1 is 4194305 bytes, one byte past the 4 MiB limit.
        assertNull("over 4 MiB", MainActivity.httpGet(base + ((1 << 22) + 1)));
        assertNull("not 200", MainActivity.httpGet(base + "missing"));
        server.stop(0);
        // Stopping the server first makes the connection fail, and that must also give null rather
        // than throw.
        assertNull("no server", MainActivity.httpGet(base + "3"));
    }
}

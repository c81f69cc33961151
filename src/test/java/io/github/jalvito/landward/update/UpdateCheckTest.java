/*
 * Runs servers against a local HTTP endpoint that answers like a latest-release API, and checks
 * how the update check reports a newer tag, the same version and an unreachable endpoint. Each
 * case starts a fresh TestServer in its own temp folder and waits for the console line. It then
 * asks claim info for the state shown after the header. The handler reads the shared tag array, so
 * changing it between cases changes the answer the next server gets.
 */
package io.github.jalvito.landward.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.github.jalvito.landward.TestServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {
    @TempDir
    Path dir;

    @Test
    void startLogsTheCheckAgainstTheLocalEndpointAndCommandsShowIt() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        final HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda, which can only capture effectively final
        // locals, see the tag changed later.
        final String[] tag = {"v1.2.0"};
        endpoint.createContext("/latest", exchange -> {
            // The asset is served from this machine, so the parser refuses it and nothing is ever downloaded.
            final byte[] body = ("{\"tag_name\":\"" + tag[0] + "\",\"assets\":[{\"name\":\"LandWard-1.2.0.jar\","
                    + "\"browser_download_url\":\"http://127.0.0.1:1/example-maintainer/LandWard/releases/download/v1.2.0/LandWard-1.2.0.jar\","
                    + "\"digest\":\"sha256:" + "ab".repeat(32) + "\",\"size\":42}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        endpoint.start();
        try {
            final String url = "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/latest";
            try (TestServer server = server("newer", url)) {
                final String out = await(server, "LandWard v1.2.0 is available (this server runs 1.0.0)");
                assertTrue(out.contains("https://github.com/example-maintainer/LandWard/releases"), out);
                final String info = infoOf(server, "(Outdated: v1.2.0)");
                // With the asset refused, the header must not offer a download.
                assertFalse(info.contains("Click to download the update"), info);
                assertTrue(server.run("op Alex", "as Alex claim update").contains("[Alex] LandWard > There is no update to download."));
            }
            // This equals the server's own version, 1.0.0, so the next server reports itself up to
            // date.
            tag[0] = "1.0.0";
            try (TestServer server = server("same", url)) {
                await(server, "LandWard 1.0.0 is up to date.");
                infoOf(server, "(Latest)");
            }
        } finally {
            endpoint.stop(0);
        }
        final int closed;
        // Binds a loopback port and closes it at once, so nothing is likely to listen there and
        // the check fails with a connection error.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        try (TestServer server = server("down", "http://127.0.0.1:" + closed + "/latest")) {
            await(server, "WARNING The update check failed: ConnectException");
            // Unavailable: the header carries no state after the version.
            infoOf(server, "[Alex] LandWard > LandWard 1.0.0\n");
            // Without the "as" prefix, the command runs from the console, as the expected
            // "[console]" shows.
            assertTrue(server.run("claim update").contains("[console] There is no update to download."));
        }
    }

    /** Starts with updates on against the address, and checks the startup banner's update line. */
    private TestServer server(String name, String url) throws Exception {
        final TestServer server = new TestServer(dir.resolve(name)).set("updates.enabled", true).set("updates.api-url", url)
                .set("console.colored-output", false);
        final String banner = server.startPrinted();
        // (?s) lets .* cross the banner's newlines, and " +" allows the column padding.
        assertTrue(banner.matches("(?s).*● Update check +enabled.*"), banner);
        return server;
    }

    /** Ticks until the check, answered on an HttpClient thread and logged through the scheduler, prints the text. */
    private static String await(TestServer server, String text, String... lines) throws InterruptedException {
        final StringBuilder out = new StringBuilder(server.run(lines));
        // Waits up to 100 rounds of a tick and a 50 ms sleep, about five seconds, because the
        // answer arrives on another thread.
        for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
            out.append(server.run("tick"));
            Thread.sleep(50);
        }
        assertTrue(out.toString().contains(text), out.toString());
        return out.toString();
    }

    /** `claim info` asks again and shows the state after the header. */
    private static String infoOf(TestServer server, String state) throws InterruptedException {
        // Joins Alex first, so the claim info reply is prefixed with "[Alex]".
        return await(server, state, "join Alex", "as Alex claim info");
    }
}

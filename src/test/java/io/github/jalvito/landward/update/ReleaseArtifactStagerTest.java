/*
 * Exercises the update stager against a local HTTP server that serves three paths: a genuine jar,
 * a jar whose plugin.yml names another plugin, and a redirect to the genuine jar. Each test builds
 * a ReleaseAsset with the SHA-256 digest and size of the bytes it expects. It then checks that the
 * stager stages a file only when both the digest and the plugin descriptor match, and otherwise
 * leaves the updates folder empty. A fresh server on a free port is started before each test and
 * stopped after it.
 */
package io.github.jalvito.landward.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseArtifactStagerTest {
    @TempDir
    Path directory;
    private HttpServer server;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which asset reads back when building each
        // URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/LandWard-1.2.0.jar", exchange -> {
            final byte[] body = jar("LandWard");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/other/LandWard-1.2.0.jar", exchange -> {
            final byte[] body = jar("OtherPlugin");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "/LandWard-1.2.0.jar");
            // A length of -1 sends the 302 with no body, so only the Location header leads the
            // client on.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void stagesJarWithMatchingDigestAndDescriptor() throws Exception {
        final ReleaseArtifactStager.StageResult result = stager(HttpClient.newHttpClient())
                .stage(asset("/LandWard-1.2.0.jar", jar("LandWard")));
        assertTrue(result.success(), result.detail());
        assertEquals(directory.resolve("updates").resolve("LandWard-1.2.0.jar"), result.stagedFile());
        assertTrue(Files.isRegularFile(result.stagedFile()));
    }

    @Test
    void refusesJarWhoseDigestDiffers() throws Exception {
        final byte[] other = jar("LandWard");
        // Flipping the lowest bit of the last byte keeps the size the same but changes the
        // expected digest, while the server still serves the original bytes.
        other[other.length - 1] ^= 1;
        final ReleaseArtifactStager.StageResult result = stager(HttpClient.newHttpClient())
                .stage(asset("/LandWard-1.2.0.jar", other));
        assertEquals("updates.failure-verification", result.detail());
        assertStagedNothing();
    }

    @Test
    void refusesJarOfAnotherPlugin() throws Exception {
        final ReleaseArtifactStager.StageResult result = stager(HttpClient.newHttpClient())
                .stage(asset("/other/LandWard-1.2.0.jar", jar("OtherPlugin")));
        assertEquals("updates.failure-verification", result.detail());
        assertStagedNothing();
    }

    @Test
    void checkersClientFollowsTheDownloadRedirect() throws Exception {
        // Reflection reads UpdateChecker's private client, so the redirect is followed with the
        // same HttpClient settings the checker uses.
        final Field client = UpdateChecker.class.getDeclaredField("client");
        client.setAccessible(true);
        final ReleaseArtifactStager.StageResult result = stager((HttpClient) client.get(new UpdateChecker(null)))
                .stage(asset("/redirect", jar("LandWard")));
        assertTrue(result.success(), result.detail());
    }

    private ReleaseArtifactStager stager(final HttpClient client) {
        // The third argument caps the download at 1 MiB (1024 × 1024 = 1,048,576 bytes).
        return new ReleaseArtifactStager(client, directory.resolve("updates"), 1024 * 1024, "LandWard-test");
    }

    private ReleaseAsset asset(final String path, final byte[] expected) throws Exception {
        final String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(expected));
        final URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // The expected size and hex digest come from the same bytes, so a served file passes only
        // if it is byte-for-byte equal.
        return new ReleaseAsset("v1.2.0", "LandWard-1.2.0.jar", uri, expected.length, digest);
    }

    private void assertStagedNothing() throws IOException {
        // Files.list needs the updates folder to exist, so a refused stage must still leave the
        // folder in place, though with nothing in it.
        try (var files = Files.list(directory.resolve("updates"))) {
            assertFalse(files.findAny().isPresent());
        }
    }

    private static byte[] jar(final String name) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            // The plugin.yml holds the name, main class and version; only the name differs between
            // the two served jars.
            jar.write(("name: " + name + "\nmain: io.github.jalvito.landward.LandWardPlugin\nversion: '1.2.0'\n")
                    .getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }
}

/*
 * Starts two servers in separate folders, one with default console settings and one with
 * console.colored-output set to false. It compares what each prints during the start.
 */
package io.github.jalvito.landward.console;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LandWardConsoleTest {
    /**
     * Start of an ANSI escape sequence; its presence marks coloured output.
     */
    private static final String ESCAPE = "\u001B[";

    @TempDir
    Path dir;

    @Test
    void bannerAndReadyLineAreColouredOnlyWithColoredOutput() throws Exception {
        try (TestServer server = new TestServer(dir.resolve("on"))) {
            String out = server.startPrinted();
            assertTrue(out.contains("[LandWard] INFO " + ESCAPE) && out.contains("╔") && out.contains("✔ LandWard is enabled." + ESCAPE), out);
            // The enabling line stays plain even when colour is on.
            assertTrue(out.contains("[LandWard] INFO Enabling LandWard v1.0.0\n"), out);
        }
        try (TestServer server = new TestServer(dir.resolve("off")).set("console.colored-output", false)) {
            String out = server.startPrinted();
            assertTrue(out.contains("[LandWard] INFO ╔") && out.contains("[LandWard] INFO ✔ LandWard is enabled.\n"), out);
            // With colour off, no escape appears anywhere in the start output.
            assertFalse(out.contains(ESCAPE), out);
        }
    }
}

/*
 * Smoke test: starts the plugin, runs /claim help from the console and opens the claim menu for a
 * joined player. It checks that the create button shows and that no exception text was printed.
 */
package io.github.jalvito.landward;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path dir;

    @Test
    void startsRunsCommandsAndOpensMenu() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            String help = server.run("claim help");
            assertTrue(help.contains("[console] /claim help"), help);
            String menu = server.run("join Alex", "as Alex claim", "show Alex");
            assertTrue(menu.contains("\"Create a land\""), menu);
            assertFalse(menu.contains("Exception"), menu);
        }
    }
}

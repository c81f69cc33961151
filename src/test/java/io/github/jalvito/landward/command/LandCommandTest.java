/*
 * Checks /claim as a player: the help text, the welcome menu with its create button for a player
 * without a land, and the reply to an unknown sub-command. It then checks that the console is
 * refused.
 */
package io.github.jalvito.landward.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LandCommandTest {
    @TempDir
    Path dir;

    @Test
    void helpWelcomeMenuAndUnknownSubCommand() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            String out = server.run("join Alex", "as Alex claim help", "as Alex claim", "show Alex", "as Alex claim foo");
            assertTrue(out.contains("[Alex] LandWard > /claim claim - open the chunk map"), out);
            assertTrue(out.contains("title: LandWard\n"), out);
            assertTrue(out.contains("12: GRASS_BLOCK \"Create a land\""), out);
            assertTrue(out.contains("[Alex] LandWard > Unknown command. Use /claim help."), out);
            // The console is refused for an unknown sub-command as well, before it gets any usage
            // reply.
            assertTrue(server.run("claim foo").contains("[console] Only players can use this command."), "console");
        }
    }
}

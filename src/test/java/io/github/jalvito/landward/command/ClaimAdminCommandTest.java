/*
 * Runs one scenario in order. A player without op is refused both forms of the command, the
 * console is refused the menu, and an op opens it. Editing config.yml followed by a console reload
 * changes the default safe zone name, and both the player reload command and the menu's Reload
 * button report back.
 */
package io.github.jalvito.landward.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /claimadmin on the stand-in: the admin menu, reloads from the console, the command and the menu, the permission. */
class ClaimAdminCommandTest {
    @TempDir
    Path dir;

    @Test
    void opensTheAdminMenuReloadsAndRefusesPlayersWithoutThePermission() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            String out = server.run("join Admin", "join Bob", "op Admin", "as Bob claimadmin", "as Bob claimadmin reload",
                    "claimadmin", "as Admin claimadmin", "show Admin");
            // startsWith ties both refusals to Bob's first two lines, before any console or Admin
            // output.
            assertTrue(out.startsWith("[Bob] You don't have permission to do that.\n[Bob] You don't have permission to do that.\n")
                    && out.contains("[console] Only players can use this command.") && out.contains("title: LandWard admin\n")
                    && out.contains("4: OBSIDIAN \"Safe zones\"") && out.contains("23: CLOCK \"Reload\""), out);

            // A reload reads config.yml again: the next safe zone takes the new default name.
            Path config = dir.resolve("plugins/LandWard/config.yml");
            // Relies on the written config containing "default-name: ''"; otherwise replace
            // changes nothing and the title check below fails.
            Files.writeString(config, Files.readString(config).replace("default-name: ''", "default-name: Harbor"));
            out = server.run("claimadmin reload", "tick 2");
            assertTrue(out.contains("[console] LandWard has been reloaded."), out);
            // Slot 4 is the "Safe zones" item checked above. The menu reached through slot 13 must
            // be titled with the reloaded name.
            out = server.run("as Admin claimadmin", "click Admin 4", "tick 2", "click Admin 13", "tick 2", "show Admin");
            assertTrue(out.contains("title: Harbor\n"), out);

            out = server.run("as Admin claimadmin reload", "tick 2", "as Admin claimadmin", "click Admin 23", "tick 3", "show Admin");
            // The command's reply has no prefix, while the Reload button's reply has the "LandWard
            // »" prefix and is followed by the admin menu opening again.
            assertTrue(out.startsWith("[Admin] LandWard has been reloaded.\n")
                    && out.contains("[Admin] LandWard » LandWard has been reloaded.\ntitle: LandWard admin\n"), out);
        }
    }
}

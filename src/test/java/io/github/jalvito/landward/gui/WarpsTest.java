/*
 * Tests warps in Alex's land: making one where Alex stands, a delayed teleport that movement or
 * damage cancels, a safety check at the destination, and refusal of warps outside the land, with
 * bad names or over the limit. riverside builds the land, and warps, create and teleport each
 * reopen the claim menu first, so every step starts from a known menu.
 */
package io.github.jalvito.landward.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Warps of Alex's land Riverside (chunk 0,0) on the stand-in; slots as in ../shared/notes/C-gui2.md §1.1. */
class WarpsTest {
    /**
     * One message covers all three refusals: outside the land, a bad name and a full warp list.
     */
    private static final String INVALID = "[Alex] That warp can't be saved here.";

    @TempDir
    Path dir;

    /**
     * Returns the same server so the call can wrap start() inside try-with-resources.
     */
    private static TestServer riverside(TestServer server) {
        server.run("join Alex", "spawn-protection 0", "as Alex claim", "click Alex 12", "tick 2", "type Alex Riverside",
                "click Alex 2", "tick 2");
        return server;
    }

    /** Alex's warp list: the land menu, then its Warps button (found by name: the menu differs outside the land). */
    private static String warps(TestServer server) {
        Matcher button = Pattern.compile("(?m)^(\\d+): ENDER_EYE \"Warps\"").matcher(server.run("as Alex claim", "show Alex"));
        assertTrue(button.find());
        return server.run("click Alex " + button.group(1), "tick 2");
    }

    /** Alex names a warp where she stands: Warps, New warp, the anvil; returns the list shown after. */
    private static String create(TestServer server, String name) {
        // Slot 49 of the list is New warp and slot 2 of the anvil confirms the typed name.
        return warps(server) + server.run("click Alex 49", "tick 2", "type Alex " + name, "click Alex 2", "tick 2", "show Alex");
    }

    /** Opens the first warp of the list and clicks its Teleport button. */
    private static String teleport(TestServer server) {
        // Slot 4 is the first warp and slot 12 its Teleport button.
        return warps(server) + server.run("click Alex 4", "tick 2", "click Alex 12", "tick 2");
    }

    @Test
    void ownerNamesAWarpAndTravelsAfterTheDelayUnlessMovedOrHurtLandingOnASafeSpot() throws Exception {
        try (TestServer server = riverside(new TestServer(dir).set("teleportation.warp-delay-seconds", 1).start())) {
            // 8.5 lies in chunk 0, inside Riverside; the list shows the saved position with two
            // decimals.
            String out = server.run("tp Alex world 8.5 64.4 8.5") + create(server, "Dock");
            assertTrue(out.contains("4: ENDER_PEARL \"Dock\" | world | 8.50 / 64.40 / 8.50"), out);

            // The delay is 1 second, or 20 ticks, so after 15 ticks nothing has happened; 10 more
            // make 25.
            out = server.run("tp Alex world 2.5 64 2.5") + teleport(server) + server.run("tick 15");
            assertTrue(out.contains("[Alex] Teleporting soon. Don't move.") && !out.contains("Teleported"), out);
            out = server.run("tick 10");
            // assertEquals on the whole output allows only the Teleported line.
            assertEquals("[Alex] Teleported.\n", out);
            // The warp was saved 0.4 above the ground: the player lands on it.
            assertEquals(64.0, server.launcher().server().getPlayer("Alex").getLocation().getY(), 1e-9);

            // Moving one block during the delay cancels the teleport.
            out = server.run("tp Alex world 2.5 64 2.5") + teleport(server) + server.run("move Alex 3.5 64 2.5", "tick 25");
            assertTrue(out.contains("[Alex] Teleport cancelled.") && !out.contains("Teleported"), out);
            out = teleport(server) + server.run("damage Alex fall", "tick 25");
            assertTrue(out.contains("[Alex] Teleport cancelled.") && !out.contains("Teleported"), out);
            // The stone at 8,65,8 fills the block above the landing spot at y 64 where the
            // player's head would go.
            out = server.run("place Alex 8 65 8 stone") + teleport(server) + server.run("tick 25");
            assertTrue(out.contains("[Alex] The warp is not safe right now.") && !out.contains("Teleported"), out);
        }
    }

    @Test
    void refusesWarpsOutsideTheLandWithBadNamesOrOverTheLimitAndAsksBeforeDeleting() throws Exception {
        // The warp limit is 2 without any extra permission.
        try (TestServer server = riverside(new TestServer(dir).set("teleportation.warps.base-limit", 2).start())) {
            // 20.5 lies in chunk 1, outside Riverside's chunk 0,0, so nothing is saved and the
            // count stays 0 / 2.
            String out = server.run("tp Alex world 20.5 64 20.5") + create(server, "Far");
            assertTrue(out.contains(INVALID) && out.contains("0 / 2") && !out.contains("\"Far\""), out);
            // The ! makes Dock! a refused name.
            out = server.run("tp Alex world 8.5 64 8.5") + create(server, "Dock!");
            assertTrue(out.contains(INVALID) && !out.contains("\"Dock"), out);

            // With landward.warps.1 the count reads 1 / 1, so the permission sets the limit to 1
            // over the base of 2, and Mill is refused.
            out = server.run("perm Alex landward.warps.1 true") + create(server, "Dock") + create(server, "Mill");
            assertTrue(out.contains("\"Dock\"") && out.contains("1 / 1") && out.contains(INVALID) && !out.contains("\"Mill\""), out);

            // Slot 14 of the warp opens the delete confirmation, whose button sits at slot 13.
            out = warps(server) + server.run("click Alex 4", "tick 2", "click Alex 14", "tick 2", "show Alex");
            assertTrue(out.contains("13: RED_DYE \"Delete warp\" | Click to delete this warp for good."), out);
            out = server.run("click Alex 13", "tick 2", "show Alex");
            assertTrue(out.contains("title: Warps") && !out.contains("\"Dock\"") && out.contains("0 / 1"), out);
        }
    }
}

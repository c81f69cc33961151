/*
 * Tests safe zones made through claimadmin: a zone is created where Admin stands, then its build
 * rule, members, name and chunks are changed through the menus, and its label is checked in chat
 * and on three map plugins. CREATE makes the zone in chunk 2,2, and ZONE reopens that zone's menu,
 * so each later block starts from claimadmin again rather than from whatever menu the previous
 * step left open.
 */
package io.github.jalvito.landward.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Safe zones through claimadmin, Safe zones: Admin creates one on chunk 2,2; slots are display slots
 * (../shared/notes/C-gui2.md §1.2, B-gui1.md §1.3).
 */
class ClaimAdminSafeZonesTest {
    /**
     * Admin stands at 40,64,40 before creating the zone; 40 divided by 16 gives chunk 2,2.
     */
    private static final String[] CREATE = {"join Admin", "op Admin", "join Bob", "spawn-protection 0", "tp Admin world 40 64 40",
            "as Admin claimadmin", "click Admin 4", "tick 2", "click Admin 13", "tick 2"};
    private static final String[] ZONE = {"as Admin claimadmin", "click Admin 4", "tick 2", "click Admin 4", "tick 2"};

    @TempDir
    Path dir;

    @Test
    void createsRenamesSetsRulesMembersAndChunksOfASafeZone() throws Exception {
        // The default name makes the new zone's menu titled Spawn, and allow-build makes Build
        // start as allowed.
        try (TestServer server = new TestServer(dir).set("admin-claims.default-name", "Spawn")
                .set("admin-claims.protection.allow-build", true).start()) {
            String out = server.run(CREATE) + server.run("show Admin");
            assertTrue(out.contains("title: Spawn\n") && out.contains("14: NAME_TAG \"Rename\""), out);

            // Settings (Safe zone settings, Access): Build is public from allow-build, then switched off.
            out = server.run("click Admin 11", "tick 2", "click Admin 12", "tick 2", "show Admin");
            assertTrue(out.contains("1: IRON_PICKAXE \"Build: allowed\"") && out.contains("2: CHEST \"Containers: denied\""), out);
            // Block 42,63,42 lies in chunk 2,2, so with Build denied Bob's break is refused with
            // the zone's name.
            out = server.run("click Admin 1", "tick 2", "show Admin", "break Bob 42 63 42");
            assertTrue(out.contains("1: IRON_PICKAXE \"Build: denied\"") && out.contains("[Bob actionbar] You can't do that in Spawn."), out);

            // Members: the add button at the bottom; Bob, added, may build until his build right is switched off.
            out = server.run(ZONE) + server.run("click Admin 13", "tick 2", "show Admin", "click Admin 13", "tick 2",
                    "click Admin 4", "tick 2", "break Bob 42 63 42");
            // No actionbar line for Bob means his break went through once he was a member.
            assertTrue(out.contains("13: LIME_DYE \"Add member\"") && !out.contains("[Bob actionbar]"), out);
            // Slot 12 in Bob's member entry turns off his own build right, and a break at
            // 43,63,43, still in chunk 2,2, is refused again.
            out = server.run("click Admin 4", "tick 2", "click Admin 12", "tick 2", "show Admin", "break Bob 43 63 43");
            assertTrue(out.contains("12: IRON_PICKAXE \"Build: denied\" | Placing and breaking blocks. | Applies to this member.")
                    && out.contains("[Bob actionbar] You can't do that in Spawn."), out);

            // Rename through the anvil, then reset to the numbered default name.
            out = server.run(ZONE) + server.run("click Admin 14", "tick 2", "type Admin Harbor", "click Admin 2", "tick 2", "show Admin",
                    "click Admin 15", "tick 2", "show Admin");
            // Slot 15 resets the name to Safe Zone #1, not to the configured Spawn.
            assertTrue(out.contains("title: Harbor\n") && out.contains("title: Safe Zone #1\n"), out);

            // The map claims chunk 3,2 for the zone and unclaims it after the confirmation.
            out = server.run("click Admin 10", "tick 2", "click Admin 23", "tick 2", "show Admin");
            // Slot 23 now shows the purple safe-zone pane with the zone's current name.
            assertTrue(out.contains("23: PURPLE_STAINED_GLASS_PANE \"Safe Zone #1\" | Safe zone"), out);
            out = server.run("click Admin 23", "tick 2", "click Admin 12", "tick 2", "show Admin");
            assertTrue(out.contains("23: GRAY_STAINED_GLASS_PANE \"Unclaimed\""), out);
        }
    }

    @Test
    void aSafeZoneShowsItsLabelToPlayersAndOnTheMaps() throws Exception {
        // All three map plugins are installed before start so each one receives the zone's
        // markers.
        try (TestServer server = new TestServer(dir).install("BlueMap").install("squaremap").install("Pl3xMap").start()) {
            server.run(CREATE);
            // Bob stands in the zone's chunk, so his land is refused; 100 ticks pass before the
            // markers are listed.
            String out = server.run("tp Bob world 40 64 40", "as Bob claim", "click Bob 12", "tick 2", "type Bob Bobland",
                    "click Bob 2", "tick 2", "tick 100", "markers");
            assertTrue(out.contains("[Bob] LandWard > This chunk already belongs to Safe Zone #1."), out);
            // The corners 32 and 48 are chunk 2 times 16 and the next chunk edge in blocks.
            assertTrue(out.contains("\"Safe Zone #1\" (32,32) (48,32)") && out.contains("detail=\"LandWard admin claim: Safe Zone #1\"")
                    && out.contains("claim_2_2 polygon (32,32) (48,32) (48,48) (32,48) stroke=#A855F7")
                    && out.contains("[Pl3xMap] markers/world/landward_claims.json claim_2_2 rect (32,32) (48,48) color=-5745161 opacity=0.2 tooltip=\"LandWard admin claim: Safe Zone #1\""),
                    out);
            // Splitting with limit -1 keeps trailing empty parts, so a length of 3 means the
            // tooltip appears exactly twice; no raw safe-zone: key may appear.
            assertTrue(out.split("tooltip=\"LandWard admin claim: Safe Zone #1\"", -1).length == 3 && !out.contains("safe-zone:"), out);
        }
    }
}

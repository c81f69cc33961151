/*
 * Turns LandWard off and on in the world through claimadmin's Worlds menu and checks the button
 * label, the map markers, the saved config and claim attempts in between. A safe zone in chunk 2,2
 * is created first so each map has a marker to lose and to regain.
 */
package io.github.jalvito.landward.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** claimadmin, Worlds: LandWard turned off and on in `world`, with the three maps installed. */
class ClaimAdminWorldsTest {
    /**
     * Opens claimadmin and its Worlds menu at slot 21.
     */
    private static final String[] WORLDS = {"as Admin claimadmin", "click Admin 21", "tick 2"};

    @TempDir
    Path dir;

    @Test
    void turnsLandWardOffAndOnInAWorldAndDropsItsClaimsFromTheMaps() throws Exception {
        try (TestServer server = new TestServer(dir).install("BlueMap").install("squaremap").install("Pl3xMap").start()) {
            server.run("join Admin", "op Admin", "join Alex", "spawn-protection 0", "tp Admin world 40 64 40",
                    "as Admin claimadmin", "click Admin 4", "tick 2", "click Admin 13", "tick 2");
            // 100 ticks pass before listing, so the zone's markers appear on all three maps.
            String out = server.run("tick 100", "markers");
            assertTrue(out.contains("[BlueMap] world landward.claims chunk_") && out.contains("[squaremap] minecraft:overworld landward_claims claim_2_2")
                    && out.contains("[Pl3xMap] markers/world/landward_claims.json claim_2_2"), out);
            // The dumps before and after clicking slot 4 give both the on and the off labels for
            // world.
            out = server.run(WORLDS) + server.run("show Admin", "click Admin 4", "tick 2", "show Admin", "tick 100", "markers");
            assertTrue(out.contains("4: LIME_DYE \"LandWard on\" | world | Click to turn LandWard off here.")
                    && out.contains("4: GRAY_DYE \"LandWard off\" | world | Click to turn LandWard on here."), out);
            // After 100 more ticks no map holds any LandWard marker for the disabled world.
            assertTrue(out.contains("[BlueMap] world: no marker sets\n[squaremap] no layers\n[Pl3xMap] no marker files"), out);
            // The off switch is written into config.yml as a disabled-worlds list entry.
            assertTrue(Files.readString(dir.resolve("plugins/LandWard/config.yml")).contains("disabled-worlds:\n  - world"));
            // While off, both a player land and a new safe zone are refused.
            out = server.createLand("Alex", "Riverside") + server.run("as Admin claimadmin", "click Admin 4", "tick 2", "click Admin 13", "tick 2");
            assertTrue(out.contains("[Alex] LandWard > LandWard is turned off in this world.")
                    && out.contains("[Admin] LandWard is turned off in this world."), out);

            out = server.run(WORLDS) + server.run("click Admin 4", "tick 2", "show Admin") + server.createLand("Alex", "Riverside")
                    + server.run("tick 100", "markers");
            // Two squaremap markers after turning it back on mean the zone's chunk is shown again
            // beside Riverside's.
            assertTrue(out.contains("4: LIME_DYE \"LandWard on\"") && out.contains("[Alex] LandWard > Your land Riverside has been created.")
                    && out.contains("[squaremap] minecraft:overworld landward_claims \"LandWard Claims\": 2 markers"), out);
        }
    }
}

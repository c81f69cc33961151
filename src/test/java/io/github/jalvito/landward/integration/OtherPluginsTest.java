/*
 * Checks LandWard's output through other plugins installed in the test server: a PlaceholderAPI
 * placeholder, Plan statistics, markers on three web maps, WorldGuard regions blocking claims, and
 * the fallback when none are present. Each test installs what it needs before start and reads
 * their reactions from the text returned by run; the marker test also edits config.yml on disk and
 * uses reload and restart to see the change.
 */
package io.github.jalvito.landward.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OtherPluginsTest {
    @TempDir
    Path dir;

    @Test
    void placeholderShowsTheLandName() throws Exception {
        try (TestServer server = new TestServer(dir).install("PlaceholderAPI").start()) {
            server.run("join Alex", "spawn-protection 0");
            // Before any land exists the placeholder reads No land.
            assertTrue(server.run("papi Alex %landward_land_name%").contains("[PlaceholderAPI] No land\n"));
            server.createLand("Alex", "Home");
            assertTrue(server.run("papi Alex %landward_land_name%").contains("[PlaceholderAPI] Home\n"));
        }
    }

    @Test
    void planShowsTheLandCountsAfterClaimsChange() throws Exception {
        try (TestServer server = new TestServer(dir).install("Plan").start()) {
            server.run("join Alex", "spawn-protection 0");
            assertTrue(server.run("plan").contains("[Plan] LandWard server: Lands = 0\n"));
            server.createLand("Alex", "Home");
            // Slot 23 of the map adds chunk 1,0 east of chunk 0,0; the tick in the next run lets
            // that land before plan is read.
            server.run("as Alex claim claim", "click Alex 23");
            String out = server.run("tick 2", "plan");
            for (String line : new String[] {"server: Lands = 1", "server: Player lands = 1", "server: Player claimed chunks = 2",
                    "Alex: Land = Home", "Alex: Land chunks = 2", "Alex: Owns a land = true"}) {
                // The trailing newline makes each check match a whole line.
                assertTrue(out.contains("[Plan] LandWard " + line + "\n"), out);
            }
        }
    }

    @Test
    void markersShowEachClaimedChunkOnEveryMap() throws Exception {
        try (TestServer server = new TestServer(dir).install("BlueMap").install("squaremap").install("Pl3xMap").start()) {
            server.run("join Alex", "spawn-protection 0");
            server.createLand("Alex", "Home");
            server.run("as Alex claim claim", "click Alex 23");
            String out = server.run("markers");
            assertTrue(out.contains("[BlueMap] world landward.claims \"LandWard Claims\": 2 markers"), out);
            // (?s) lets .* span newlines; the chunk id is hex and hyphens followed by _1_0, and
            // its corners 16 to 32 are chunk 1,0 in blocks.
            assertTrue(out.matches("(?s).*\\[BlueMap] world landward\\.claims chunk_[-0-9a-f]+_1_0 \"Home\" \\(16,0\\) \\(32,0\\) \\(32,16\\) \\(16,16\\).*"), out);
            assertTrue(out.contains("[squaremap] minecraft:overworld landward_claims \"LandWard Claims\": 2 markers"), out);
            // squaremap ids use chunk coordinates, so claim_0_0 covers blocks 0 to 16.
            assertTrue(out.contains("[squaremap] minecraft:overworld landward_claims claim_0_0 polygon (0,0) (16,0) (16,16) (0,16)"), out);
            assertTrue(out.contains("[Pl3xMap] markers/world/landward_claims.json landward_claims \"LandWard Claims\": 2 markers"), out);
            assertTrue(out.contains("[Pl3xMap] markers/world/landward_claims.json claim_1_0 rect (16,0) (32,16)"), out);

            // Switched off: a reload takes LandWard's markers off every map, and a restart brings none back.
            Path config = dir.resolve("plugins/LandWard/config.yml");
            // Matches a two-space map key, any comment lines under it, and the four-space enabled:
            // line, captured as $1 so the replacement keeps key and indentation and changes only
            // true.
            String enabled = "(?m)^(  (?:bluemap|squaremap|pl3xmap):\\n(?:\\s*#.*\\n)*    enabled:) true";
            Files.writeString(config, Files.readString(config).replaceAll(enabled, "$1 false"));
            // A reload alone removes LandWard's markers from every map.
            out = server.run("claimadmin reload", "markers");
            assertFalse(out.contains("LandWard Claims"), out);
            server.restart();
            out = server.run("markers");
            assertFalse(out.contains("LandWard Claims"), out);
            // Swapping true for false in the pattern finds the disabled lines so they can be set
            // back to true.
            Files.writeString(config, Files.readString(config).replaceAll(enabled.replace("true", "false"), "$1 true"));
            out = server.run("claimadmin reload", "markers");
            for (String map : List.of("[BlueMap] world landward.claims", "[squaremap] minecraft:overworld landward_claims",
                    "[Pl3xMap] markers/world/landward_claims.json landward_claims")) {
                // After the reload each map again shows both chunks.
                assertTrue(out.contains(map + " \"LandWard Claims\": 2 markers"), out);
            }
        }
    }

    @Test
    void claimOverlappingAWorldGuardRegionIsRefused() throws Exception {
        try (TestServer server = new TestServer(dir).install("WorldGuard").start()) {
            // The region spans 0 to 20 in x and z, and Alex at 24,64,24 stands in chunk 1,1.
            server.run("join Alex", "spawn-protection 0", "region world r 0 0 20 20", "tp Alex world 24 64 24");
            String out = server.createLand("Alex", "Home");
            assertTrue(out.contains("[Alex] LandWard > This area is protected by a WorldGuard region."), out);
            // The region reaches x and z 20, into the chunk at 16..31; the one at 32..47 is free.
            server.run("tp Alex world 40 64 40");
            assertTrue(server.createLand("Alex", "Home").contains("[Alex] LandWard > Your land Home has been created."));
        }
    }

    @Test
    void withoutTheOtherPluginsClaimsFallBack() throws Exception {
        // Vault payments are set but no Vault plugin is installed, so creation is refused.
        try (TestServer server = new TestServer(dir).set("payments.mode", "vault").start()) {
            server.run("join Alex", "spawn-protection 0");
            String out = server.createLand("Alex", "Home");
            assertTrue(out.contains("[Alex] LandWard > Payments are not available right now."), out);
            assertFalse(out.contains("created"), out);
        }
        Path config = dir.resolve("plugins/LandWard/config.yml");
        // String.replace changes every occurrence of vault in the file, which the first server
        // wrote; the second server reads it from the same directory.
        Files.writeString(config, Files.readString(config).replace("vault", "free"));
        try (TestServer server = new TestServer(dir).start()) {
            // No WorldGuard: nothing refuses the claim; no map plug-in and no Plan: nothing is written or warned.
            server.run("join Alex", "spawn-protection 0");
            String out = server.createLand("Alex", "Home");
            assertTrue(out.contains("[Alex] LandWard > Your land Home has been created."), out);
            assertFalse(out.contains("WARNING"), out);
            // No map plugin folder is created when no map plugin is installed.
            assertFalse(Files.exists(dir.resolve("plugins/Pl3xMap")));
        }
    }

}

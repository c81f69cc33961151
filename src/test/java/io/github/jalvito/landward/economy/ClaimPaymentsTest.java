/*
 * Covers both claim payment modes through TestServer.createLand. Vault mode, with the Vault plugin
 * installed, charges 100 per chunk from the balance, refuses a balance of 50 and refunds the
 * charge when the land name is taken. Experience mode charges 30 points per chunk and refuses when
 * too few remain.
 */
package io.github.jalvito.landward.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimPaymentsTest {
    @TempDir
    Path dir;

    @Test
    void vaultChargesTheBalanceRefusesShortBalancesAndRefundsFailedClaims() throws Exception {
        try (TestServer server = new TestServer(dir).set("payments.mode", "vault").set("payments.vault-money-per-chunk", 100).install("Vault").start()) {
            // Bob is moved to 100 64 100, so his land would be claimed on a different chunk from
            // Alex's.
            server.run("join Alex", "join Bob", "spawn-protection 0", "tp Bob world 100 64 100", "money Alex 50");
            String out = server.createLand("Alex", "Home");
            // 50 is below the 100 per chunk, so no land is created and the balance stays at 50.
            assertTrue(out.contains("[Alex] LandWard > You need 100.0 to claim a chunk."), out);
            assertFalse(out.contains("created"), out);
            assertTrue(server.run("money Alex").contains("[Vault] Alex: 50.0"));
            // The money command sets the balance instead of adding to it: 250 minus the 100 charge
            // leaves the 150 checked below.
            server.run("money Alex 250");
            out = server.createLand("Alex", "Home");
            assertTrue(out.contains("[Alex] LandWard > Your land Home has been created.\n[Alex] LandWard > You paid 100.0."), out);
            assertTrue(server.run("money Alex").contains("[Vault] Alex: 150.0"));
            // The name is checked only after the charge, so the money must come back.
            server.run("money Bob 500");
            out = server.createLand("Bob", "Home");
            assertTrue(out.contains("[Bob] LandWard > The name Home is already taken."), out);
            // The name is refused after the charge, yet Bob's full 500 is back.
            assertTrue(server.run("money Bob").contains("[Vault] Bob: 500.0"));
        }
    }

    @Test
    void experienceModeChargesThePlayersExperience() throws Exception {
        try (TestServer server = new TestServer(dir).set("payments.mode", "experience").set("payments.experience-points-per-chunk", 30).start()) {
            server.run("join Alex", "spawn-protection 0", "xp Alex 20");
            assertTrue(server.createLand("Alex", "Home").contains("[Alex] LandWard > You need 30.0 experience points to claim a chunk."));
            // Unlike money, experience adds up: 20 + 20 = 40 points, which covers one chunk at 30
            // and leaves 10.
            server.run("xp Alex 20");
            String out = server.createLand("Alex", "Home");
            assertTrue(out.contains("[Alex] LandWard > Your land Home has been created.\n[Alex] LandWard > You paid 30.0 experience points."), out);
            // 10 points are left, too few for the next chunk (map slot 23 is the chunk east of the player).
            out = server.run("as Alex claim claim", "click Alex 23");
            assertTrue(out.contains("[Alex] LandWard > You need 30.0 experience points to claim a chunk."), out);
        }
    }

}

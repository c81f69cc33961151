package io.github.jalvito.landward.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatTagTest {
    @TempDir
    Path dir;

    @Test
    void pvpHitsTagBothPlayersSoWarpsCancelAndUnclaimingIsRefused() throws Exception {
        try (TestServer server = new TestServer(dir).set("teleportation.warp-delay-seconds", 0).start()) {
            server.run("join Alex", "join Bob", "spawn-protection 0", "tp Bob world 100 64 100");
            server.createLand("Alex", "Home");
            server.createLand("Bob", "Hill");
            // A warp "Door" in Alex's land; its teleport button is slot 12 of the warp's menu.
            server.run("as Alex claim", "click Alex 14", "tick 2", "click Alex 49", "tick 2", "type Alex Door", "click Alex 2", "tick 2");
            String[] warp = {"as Alex claim", "click Alex 14", "tick 2", "click Alex 4", "tick 2", "click Alex 12", "tick 5"};
            String out = server.run(warp);
            assertTrue(out.contains("[Alex] Teleported."), out);
            // Outside any land, with PvP on in the world, the hits go through and tag both players.
            server.run("tp Alex world 200 64 200", "tp Bob world 201 64 200");
            out = server.run("hit Bob Alex", "hit Bob Alex");
            assertTrue(out.contains("[world] Alex takes"), out);
            out = server.run(warp);
            assertTrue(out.contains("[Alex] Teleport cancelled."), out);
            assertFalse(out.contains("Teleporting soon"), out);
            // Bob was tagged too: the unclaim confirmation (map slot 22 is his own chunk) is refused.
            server.run("tp Bob world 100 64 100");
            out = server.run("as Bob claim claim", "click Bob 22", "tick 2", "click Bob 12");
            assertTrue(out.contains("[Bob] LandWard > You can't give up a claim while you are in combat."), out);
            assertTrue(server.run("show Bob").contains("22: COMPASS \"You are here\" | You are here | Your land | Owner: Bob"));
        }
    }

}

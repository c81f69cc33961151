/*
 * Walks Bob across a one-chunk land named Riverside and checks the action-bar notices. With
 * boundary notices on, he sees exactly one entering and one leaving message; with them off, he
 * sees neither. Each server gets its own subfolder of the temp directory, so the two runs share no
 * data.
 */
package io.github.jalvito.landward.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimBoundaryListenerTest {
    @TempDir
    Path dir;

    private static String walk(TestServer server) {
        server.run("join Alex", "join Bob", "spawn-protection 0", "tp Alex world 40 64 40", "as Alex claim",
                "click Alex 12", "tick 2", "type Alex Riverside", "click Alex 2", "tick 2", "tp Bob world 20 64 40");
        // The step from 31 to 33 crosses x 32 into the chunk, the steps to 40 and 47 stay inside
        // it, and the step to 20 leaves it, so each notice should appear once.
        return server.run("move Bob 31 64 40", "move Bob 33 64 40", "move Bob 40 64 40", "move Bob 47 64 40",
                "move Bob 20 64 40", "tick 2");
    }

    @Test
    void walkingIntoALandAndOutAgainShowsItsNameInTheActionBar() throws Exception {
        try (TestServer server = new TestServer(dir.resolve("on")).start()) {
            // The multiline regex deletes every line that does not start with "[Bob", leaving only
            // his messages so that their exact order can be compared.
            assertEquals("[Bob actionbar] Entering Riverside\n[Bob actionbar] Leaving Riverside\n",
                    walk(server).replaceAll("(?m)^(?!\\[Bob).*\n", ""));
        }
        try (TestServer server = new TestServer(dir.resolve("off")).set("notifications.claim-boundaries.enabled", false)
                .start()) {
            String out = walk(server);
            assertFalse(out.contains("Entering") || out.contains("Leaving"), out);
        }
    }
}

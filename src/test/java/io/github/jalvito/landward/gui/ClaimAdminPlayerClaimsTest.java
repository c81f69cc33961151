/*
 * Drives a scripted test server through an admin's claimadmin menus for another player's land and
 * checks the printed menu dumps and chat lines. RIVERSIDE builds the scene at the start of each
 * test, and DETAILS reopens Riverside's detail menu from claimadmin, so each later block can start
 * again from a known menu. Output from several run calls is joined into one string before
 * asserting, so a single check can cover every menu shown along the way.
 */
package io.github.jalvito.landward.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An admin's player-land menus: Alex owns Riverside (chunk 0,0) with Bob as a member; Admin opens it through
 * claimadmin, Player lands. Slots are display slots (../shared/notes/C-gui2.md §1.2).
 */
class ClaimAdminPlayerClaimsTest {
    /**
     * Joins the three players, makes Admin an operator, sets spawn protection to 0, and has Alex
     * name a new land Riverside through the claim menu and its anvil, where slot 2 confirms the
     * typed name.
     */
    private static final String[] RIVERSIDE = {"join Alex", "join Bob", "join Admin", "op Admin", "spawn-protection 0",
            "as Alex claim", "click Alex 12", "tick 2", "type Alex Riverside", "click Alex 2", "tick 2"};
    /**
     * Opens claimadmin, its player-land list at slot 3, then slot 4, the first land listed, which
     * the assertions expect to be Riverside.
     */
    private static final String[] DETAILS = {"as Admin claimadmin", "click Admin 3", "tick 2", "click Admin 4", "tick 2"};

    @TempDir
    Path dir;

    @Test
    void listsDetailsMembersMapTeleportAndDeletesAPlayerLand() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (TestServer server = new TestServer(dir).start()) {
            server.run(RIVERSIDE);
            // Alex: Settings, Access, Add member: Bob.
            server.run("as Alex claim", "tick 2", "click Alex 13", "tick 2", "click Alex 12", "tick 2", "click Alex 21", "tick 2",
                    "click Alex 4", "tick 2", "close Alex", "tp Admin world 100 64 100");
            // The list dump must show Riverside at slot 4 with its owner and chunk count, which
            // fixes slot 4 as the entry DETAILS clicks.
            String out = server.run("as Admin claimadmin", "click Admin 3", "tick 2", "show Admin");
            assertTrue(out.contains("4: GRASS_BLOCK \"Riverside\" | Owner: Alex, chunks: 1"), out);
            // The trailing newline after the title makes the check match the whole title, not a
            // longer one that starts the same way.
            out = server.run("click Admin 4", "tick 2", "show Admin");
            assertTrue(out.contains("title: Player land\n") && out.contains("PAPER \"Statistics\" | Claimed chunks: 1 | Owner: Alex"), out);

            // Land features, Access: the members, read-only, with no add button.
            out = server.run("click Admin 13", "tick 2", "click Admin 12", "tick 2", "show Admin", "click Admin 4", "tick 2", "show Admin");
            // The Members title appears twice only if clicking Bob's head at slot 4 leaves the
            // Members menu open, which is how the list is shown to be read-only.
            assertTrue(out.contains("4: PLAYER_HEAD \"Bob\" | Rights: ") && !out.contains("Add member")
                    && out.indexOf("title: Members") != out.lastIndexOf("title: Members"), out);

            // The map claims chunk 4,0 for Riverside with no adjacency, and unclaims it after the confirmation.
            out = server.run("click Admin 9", "tick 2", "click Admin 14", "tick 2", "click Admin 26", "tick 2", "show Admin");
            // Admin is not Alex, so the newly claimed chunk shows as another player's land with
            // Alex as owner.
            assertTrue(out.contains("26: RED_STAINED_GLASS_PANE \"Riverside\" | Another player's land | Owner: Alex"), out);
            out = server.run("click Admin 26", "tick 2", "show Admin", "click Admin 12", "tick 2", "show Admin");
            // Cutting the output at the last title keeps the gray pane check on the map shown
            // after the unclaim, not on an earlier dump.
            assertTrue(out.contains("12: HOPPER \"Remove\" | Chunk 4, 0")
                    && out.substring(out.lastIndexOf("title:")).contains("26: GRAY_STAINED_GLASS_PANE \"Unclaimed\""), out);

            // Teleport: Admin lands in Riverside and leaves it on the next move.
            out = server.run("click Admin 45", "tick 2", "click Admin 10", "tick 3", "move Admin 40 64 40");
            // Admin started at 100,64,100, outside Riverside, so the leaving message proves the
            // teleport put him inside the land.
            assertTrue(out.contains("[Admin actionbar] Leaving Riverside"), out);

            // Slot 15 of the details opens a delete confirmation with Remove at slot 12; once
            // confirmed, the list is empty.
            out = server.run(DETAILS) + server.run("click Admin 15", "tick 2", "show Admin", "click Admin 12", "tick 2", "show Admin");
            assertTrue(out.contains("12: HOPPER \"Remove\" | Deletes this player land. | Claimed chunks: 1")
                    && out.contains("4: GRAY_DYE \"No player lands\""), out);
            out = server.run("as Alex claim", "show Alex");
            // The claim menu offers Create a land again, so Alex no longer owns any land.
            assertTrue(out.contains("\"Create a land\""), out);
        }
    }

    @Test
    void changesTheOwnerThroughTheAnvilAndConfirmsWhenTheLandHasBlockLocks() throws Exception {
        // Block protection with auto-protect makes the chest placed later carry a lock for Alex.
        try (TestServer server = new TestServer(dir).set("block-protection.enabled", true)
                .set("block-protection.auto-protect", true).start()) {
            server.run(RIVERSIDE);
            // Bob at 40,64,40 stands in chunk 2,2, away from Riverside, so he can own Bobland and
            // later trigger the refusal for owners of another land.
            server.run("join Cara", "tp Bob world 40 64 40", "as Bob claim", "click Bob 12", "tick 2", "type Bob Bobland",
                    "click Bob 2", "tick 2");
            // Riverside's details: Change owner sits at 10 while the Block locks entry is shown.
            String[] owner = {"click Admin 10", "tick 2"};
            // The dump taken after typing ab must be followed directly by the refusal for Alex, so
            // the anvil still holds only the blank name tag at slot 0 and ab printed nothing.
            String out = server.run(DETAILS) + server.run(owner) + server.run("type Admin ab", "show Admin", "type Admin Alex",
                    "click Admin 2", "tick 2");
            assertTrue(out.contains("title: Change owner\n0: NAME_TAG \" \"\n[Admin] Alex already owns this land."), out);
            out = server.run(DETAILS) + server.run(owner) + server.run("type Admin Bob", "click Admin 2", "tick 2");
            // Bob already owns Bobland, so he cannot receive Riverside.
            assertTrue(out.contains("[Admin] Bob already owns another land."), out);

            // Alex's chest is locked: the transfer asks first, and Alex's lock ends with his ownership.
            server.run("place Alex 3 64 3 chest", "tick 5");
            // The chest at 3,64,3 lies in chunk 0,0, so Riverside has a block lock, and the
            // transfer to Cara stops at a Confirm menu without printing the new owner.
            out = server.run(DETAILS) + server.run(owner) + server.run("type Admin Cara", "click Admin 2", "tick 2", "show Admin");
            assertTrue(out.contains("title: Confirm\n") && out.contains("IRON_BARS \"Confirm\" | The old owner loses their block locks")
                    && !out.contains("now owns"), out);
            // Confirming at slot 12 hands the land to Cara, and her opening the chest shows Alex's
            // lock no longer stops her.
            out = server.run("click Admin 12", "tick 3", "use Cara 3 64 3", "show Cara");
            assertTrue(out.contains("[Admin] Cara now owns this land.") && out.contains("title: Chest"), out);
        }
    }
}

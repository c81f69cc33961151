/*
 * Exercises a player's own land menus: creating and naming a land, the chunk map, renaming at a
 * level cost, members and their rights, deletion, teleport delay, leaving a land as a member, and
 * environment rules kept across a restart. Most steps find buttons through click, which reads the
 * current menu dump and clicks the slot whose item name starts with a label, so they do not depend
 * on slot positions; fixed slot numbers appear only where the position itself is under test. Each
 * test starts its own server in a fresh temporary directory.
 */
package io.github.jalvito.landward.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's menus on the stand-in; slots are display slots (../shared/notes/B-gui1.md, C-gui2.md). */
class PlayerLandMenusTest {
    @TempDir
    Path dir;


    /** Clicks the item of the open menu whose name starts with label, then waits for the next menu. */
    private static String click(TestServer server, String player, String label) {
        // The dump lists one item per line, such as 12: NAME_TAG "Rename".
        String menu = server.run("show " + player);
        // Multiline mode lets ^ match each line; the optional group skips the material and opening
        // quote, and the label is quoted so its characters match literally. For "12: NAME_TAG
        // \"Rename\"" and label Rename, group 1 is 12. A label that already holds the material,
        // such as LIME_CONCRETE "Confirm, matches without the optional group.
        Matcher item = Pattern.compile("(?m)^(\\d+): (\\S+ \")?" + Pattern.quote(label)).matcher(menu);
        // find returns the first matching line, so a label is a prefix match and the earliest item
        // wins; if none matches, the test fails showing the label and the menu.
        assertTrue(item.find(), label + "\n" + menu);
        return server.run("click " + player + " " + item.group(1), "tick 2");
    }

    /**
     * Clicks each label in turn and joins their outputs; a missing label fails the assertion and
     * stops the chain.
     */
    private static String clicks(TestServer server, String player, String... labels) {
        StringBuilder out = new StringBuilder();
        for (String label : labels) {
            out.append(click(server, player, label));
        }
        return out.toString();
    }

    @Test
    void createsALandThroughTheAnvilAndOpensItsManagementMenu() throws Exception {
        try (TestServer server = new TestServer(dir).set("block-protection.enabled", true).start()) {
            server.run("join Alex", "join Bob", "spawn-protection 0");
            String out = server.createLand("Alex", "ab");
            // ab has 2 letters, below the range of 3 to 24.
            assertTrue(out.contains("[Alex] LandWard > Land names have 3 to 24 letters"), out);
            out = server.createLand("Alex", "Riverside");
            assertTrue(out.contains("[Alex] LandWard > Your land Riverside has been created."), out);
            out = server.run("as Alex claim", "show Alex");
            // The title check ends with a newline so it matches the whole title line.
            assertTrue(out.contains("title: Land: Riverside\n") && out.contains("4: WRITABLE_BOOK \"Riverside\" | Claimed chunks: 1 | Owner: Alex"), out);
            // Each entry is checked alone so a failure names the missing button.
            for (String entry : List.of("FILLED_MAP \"Chunk map", "ENDER_PEARL \"Teleport", "COMPARATOR \"Settings", "ENDER_EYE \"Warps",
                    "TRIPWIRE_HOOK \"Block locks", "NAME_TAG \"Rename", "HOPPER \"Delete land")) {
                assertTrue(out.contains(entry), entry + "\n" + out);
            }
            out = click(server, "Alex", "Settings") + server.run("show Alex");
            assertTrue(out.contains("\"Access\"") && out.contains("FLINT_AND_STEEL \"Environment\""), out);
            out = server.createLand("Bob", "Riverside");
            // The taken name is refused first; Bob then picks a fresh name and is refused because
            // his chunk already belongs to Riverside.
            assertTrue(out.contains("[Bob] LandWard > The name Riverside is already taken."), out);
            out = server.createLand("Bob", "Bobland");
            assertTrue(out.contains("[Bob] LandWard > This chunk already belongs to Riverside."), out);
            // A second land: Carl names one while an admin hands him Bob's land.
            server.run("join Carl", "op Bob", "tp Bob world 100 64 100");
            server.createLand("Bob", "Bobland");
            // Carl opens the create anvil and types Second without confirming, while Bob, now an
            // operator, uses claimadmin to give Bobland to Carl.
            server.run("as Carl claim", "click Carl 12", "tick 2", "type Carl Second", "as Bob claimadmin");
            clicks(server, "Bob", "Player lands", "Bobland", "Change owner");
            // Carl's confirm at slot 2 comes after the transfer, so he is refused for already
            // owning Bobland.
            out = server.run("type Bob Carl", "click Bob 2", "tick 2", "click Carl 2", "tick 2");
            assertTrue(out.contains("[Carl] LandWard > You already own the land Bobland."), out);
        }
    }

    @Test
    void claimsAndUnclaimsOnTheChunkMap() throws Exception {
        // At most 2 chunks per land, so one claim beside the first fills Riverside.
        try (TestServer server = new TestServer(dir).set("claims.maximum-chunks-per-land", 2).start()) {
            server.run("join Alex", "spawn-protection 0");
            server.createLand("Alex", "Riverside");
            // claim claim opens the map directly; slot 22 is Alex's chunk 0,0 and slot 23 to its
            // east is unclaimed.
            String out = server.run("as Alex claim claim", "show Alex");
            assertTrue(out.contains("22: COMPASS \"You are here\"") && out.contains("Chunk 0, 0\n23: GRAY_STAINED_GLASS_PANE"), out);
            // Slot 24 is two chunks east and does not touch Riverside, slot 23 is claimed as chunk
            // 2 of 2, and slot 31 is refused by the limit.
            out = server.run("click Alex 24", "tick 2", "click Alex 23", "tick 2", "click Alex 31", "tick 2");
            assertTrue(out.contains("[Alex] LandWard > A new chunk must touch a chunk of Riverside."), out);
            assertTrue(out.contains("[Alex] LandWard > Chunk claimed for Riverside (2/2)."), out);
            assertTrue(out.contains("[Alex] LandWard > Riverside already has the most chunks allowed (2)."), out);
            out = click(server, "Alex", "East") + server.run("show Alex");
            // East shifts the view by 1,0, so the center slot 22 now shows chunk 1,0 as
            // Riverside's own lime pane.
            assertTrue(out.contains("22: LIME_STAINED_GLASS_PANE \"Riverside\"") && out.contains("Map offset: 1, 0"), out);
            // Clicking an own chunk opens the Unclaim chunk? confirmation, which the Unclaim label
            // then confirms.
            out = server.run("click Alex 22", "tick 2", "show Alex") + click(server, "Alex", "Unclaim");
            assertTrue(out.contains("title: Unclaim chunk?\n") && out.contains("HOPPER \"Unclaim\" | Chunk 1, 0"), out);
            assertTrue(out.contains("[Alex] LandWard > Chunk removed from Riverside. Chunks left: 1."), out);
            // After the shift slot 21 is chunk 0,0; unclaiming the last chunk leaves 0 and the
            // claim menu offers Create a land again.
            out = server.run("click Alex 21", "tick 2") + click(server, "Alex", "Unclaim") + server.run("as Alex claim", "show Alex");
            assertTrue(out.contains("Chunks left: 0.") && out.contains("GRASS_BLOCK \"Create a land\""), out);
        }
        // A subdirectory keeps this second server apart from the first server's data.
        try (TestServer server = new TestServer(dir.resolve("off")).set("claims.disabled-worlds", List.of("world")).start()) {
            String out = server.run("join Alex", "spawn-protection 0", "as Alex claim claim", "click Alex 23", "tick 2", "show Alex");
            // title: (none) means the refusal left no menu open.
            assertTrue(out.contains("[Alex] LandWard is turned off in this world.") && out.contains("title: (none)"), out);
            out = server.createLand("Alex", "Riverside");
            assertTrue(out.contains("[Alex] LandWard > LandWard is turned off in this world."), out);
        }
    }

    @Test
    void renameTakesTheLevelCost() throws Exception {
        // Renaming costs 3 levels.
        try (TestServer server = new TestServer(dir).set("rename.experience-level-cost", 3).start()) {
            server.run("join Alex", "spawn-protection 0");
            server.createLand("Alex", "Riverside");
            // With 2 levels the rename is refused and the anvil stays open, so the next click at
            // slot 2 retries Lakeside.
            String out = server.run("level Alex 2", "as Alex claim") + click(server, "Alex", "Rename")
                    + server.run("type Alex Lakeside", "click Alex 2", "tick 2");
            assertTrue(out.contains("[Alex] Renaming costs 3 levels.") && !out.contains("now called"), out);
            out = server.run("level Alex 5", "click Alex 2", "tick 2");
            assertTrue(out.contains("[Alex] Your land is now called Lakeside."), out);
            out = server.run("as Alex claim") + click(server, "Alex", "Rename") + server.run("type Alex Hillside", "click Alex 2", "tick 2");
            // Renaming with 5 levels took 3, leaving 2, so the second rename is refused again.
            assertTrue(out.contains("[Alex] Renaming costs 3 levels."), "5 - 3 levels leave 2\n" + out);
        }
    }

    @Test
    void membersRightsAndProtectionSettings() throws Exception {
        try (TestServer server = new TestServer(dir).set("block-protection.enabled", true).set("block-protection.auto-protect", true).start()) {
            server.run("join Alex", "join Bob", "spawn-protection 0");
            server.createLand("Alex", "Riverside");
            // Build and Doors are clicked once each, after which both read denied.
            String out = server.run("as Alex claim") + clicks(server, "Alex", "Settings", "Access", "Build", "Doors") + server.run("show Alex");
            assertTrue(out.contains("IRON_PICKAXE \"Build: denied\"") && out.contains("OAK_DOOR \"Doors: denied\""), out);
            // Bob is clicked twice, once to add him and once to open his entry, where Build shows
            // denied and Containers allowed before any change.
            out = clicks(server, "Alex", "Add member", "Bob", "Bob") + server.run("show Alex");
            assertTrue(out.contains("IRON_PICKAXE \"Build: denied\"") && out.contains("CHEST \"Containers: allowed\""), out);
            // One click each flips Bob's three rights.
            out = clicks(server, "Alex", "Build", "Containers", "Entities") + server.run("show Alex");
            assertTrue(out.contains("IRON_PICKAXE \"Build: allowed\"") && out.contains("CHEST \"Containers: denied\"")
                    && out.contains("LEAD \"Entities: denied\""), out);
            // With auto-protect, Bob's chest gets a lock of his; 20 ticks let that happen before
            // he is removed.
            server.run("place Bob 3 64 3 chest", "tick 20");
            out = click(server, "Alex", "Remove member") + server.run("tick 20", "show Alex");
            // Removing Bob removes his one lock and leaves the member list empty.
            assertTrue(out.contains("[Alex] 1 locks were removed.") && out.contains("GRAY_DYE \"No members yet\""), out);
        }
    }

    @Test
    void deletesTheLandAfterConfirmingAndTeleportsAfterTheDelay() throws Exception {
        try (TestServer server = new TestServer(dir).set("teleportation.player-land-delay-seconds", 1).start()) {
            server.run("join Alex", "spawn-protection 0");
            server.createLand("Alex", "Riverside");
            // Teleport waits 1 second, which is 20 ticks; 15 ticks are not enough, and the next 10
            // make 25, past the delay.
            String out = server.run("tp Alex world 100 64 100", "as Alex claim") + click(server, "Alex", "Teleport") + server.run("tick 15");
            assertTrue(out.contains("[Alex] Teleporting in 1s...") && !out.contains("You are at your land"), out);
            out = server.run("tick 10", "as Alex claim claim", "show Alex");
            assertTrue(out.contains("You are at your land.") && out.contains("22: COMPASS \"You are here\" | You are here | Your land"), out);
            out = server.run("as Alex claim") + click(server, "Alex", "Delete land") + server.run("show Alex");
            assertTrue(out.contains("title: Delete land?"), out);
            // In the confirmation menu the first item starting with Delete is the confirm button.
            out = click(server, "Alex", "Delete") + server.run("show Alex");
            assertTrue(out.contains("Your land Riverside has been deleted.") && out.contains("GRASS_BLOCK \"Create a land\""), out);
        }
    }

    @Test
    void memberSeesTheirLandsAndLeavesOne() throws Exception {
        try (TestServer server = new TestServer(dir).set("block-protection.enabled", true).start()) {
            // Carl moves to 100,64,100 so his land lies in another chunk than Alex's.
            server.run("join Alex", "join Carl", "join Bob", "spawn-protection 0", "tp Carl world 100 64 100");
            server.createLand("Alex", "Riverside");
            server.createLand("Carl", "Carlsberg");
            for (String owner : List.of("Alex", "Carl")) {
                server.run("as " + owner + " claim");
                // Each owner adds Bob as a member of their land.
                clicks(server, owner, "Settings", "Access", "Add member", "Bob");
            }
            String out = server.run("as Bob claim") + click(server, "Bob", "Lands you belong to") + server.run("show Bob");
            assertTrue(out.contains("title: Members\n") && out.contains("\"Carlsberg\"") && out.contains("\"Riverside\""), out);
            out = click(server, "Bob", "Riverside") + server.run("show Bob");
            assertTrue(out.contains("title: Land: Riverside\n") && out.contains("\"Riverside\" | You are a member"), out);
            // The label includes the material so it picks the lime confirm button; Bob placed no
            // blocks, so 0 locks are removed.
            out = click(server, "Bob", "Leave land") + click(server, "Bob", "LIME_CONCRETE \"Confirm") + server.run("tick 20");
            assertTrue(out.contains("[Bob] 0 locks were removed."), out);
            out = server.run("as Bob claim") + click(server, "Bob", "Lands you belong to") + server.run("show Bob");
            // With only one land left, Lands you belong to opens that land's menu directly.
            assertTrue(out.contains("title: Land: Carlsberg\n") && !out.contains("Riverside"), "one land left\n" + out);
        }
    }

    @Test
    void environmentRulesToggleAndSurviveARestart() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alex", "spawn-protection 0");
            server.createLand("Alex", "Riverside");
            String out = server.run("as Alex claim") + clicks(server, "Alex", "Settings", "Environment", "Fire spread", "Fall damage")
                    + server.run("show Alex");
            assertTrue(out.contains("FLINT_AND_STEEL \"Fire spread\" | allowed") && out.contains("FEATHER \"Fall damage\" | denied"), out);
            // After the restart Alex must join again before using the menus.
            server.restart();
            out = server.run("join Alex", "as Alex claim") + clicks(server, "Alex", "Settings", "Environment") + server.run("show Alex");
            assertTrue(out.contains("FLINT_AND_STEEL \"Fire spread\" | allowed") && out.contains("FEATHER \"Fall damage\" | denied"), out);
            // TNT block damage was never clicked and still reads denied.
            assertTrue(out.contains("TNT \"TNT block damage\" | denied"), out);
        }
    }
}

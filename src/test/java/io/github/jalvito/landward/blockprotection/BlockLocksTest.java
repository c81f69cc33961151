/*
 * Exercises block locks end to end as console lines: locking, sharing and removing through menus,
 * auto-protection against other members and block-moving effects, and a lock that outlasts
 * restarts while a journal line refuses its block. Each test first runs riverside on a fresh
 * server, because lockMenu and the fixed slot numbers depend on Bob being a member of Riverside.
 */
package io.github.jalvito.landward.blockprotection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Block locks on the stand-in: Alex owns Riverside (chunk 0,0), Bob and Cara are its members. */
class BlockLocksTest {
    /**
     * The text after the player's name in a refusal line, so "[Cara" + LOCKED matches only Cara's
     * refusals.
     */
    private static final String LOCKED = "] This block is locked.";

    @TempDir
    Path dir;

    private static TestServer riverside(TestServer server) {
        // Spawn protection is set to 0 so that placing and breaking near the spawn are not refused
        // by the server itself.
        server.run("join Alex", "join Bob", "join Cara", "spawn-protection 0",
                "as Alex claim", "click Alex 12", "tick 2", "type Alex Riverside", "click Alex 2", "tick 2");
        // Settings, Access, Add member: Bob, then back, Add member: Cara.
        server.run("as Alex claim", "click Alex 12", "tick 2", "click Alex 12", "tick 2", "click Alex 21", "tick 2",
                "click Alex 3", "tick 2", "click Alex 9", "tick 2", "click Alex 21", "tick 2", "click Alex 4", "tick 2",
                "close Alex");
        return server;
    }

    /** Clicks the item of the open menu whose text contains label, then waits for what follows. */
    private static String click(TestServer server, String player, String label) {
        String menu = server.run("show " + player);
        // Menu dump lines start with the slot number and a colon. The first line containing the
        // label wins, so quoted names like "Private" are used to avoid matching item descriptions.
        Matcher item = Pattern.compile("(?m)^(\\d+): .*" + Pattern.quote(label)).matcher(menu);
        // On failure it prints the label and the whole menu dump.
        assertTrue(item.find(), label + "\n" + menu);
        return server.run("click " + player + " " + item.group(1), "tick 2");
    }

    /** Bob's lock menu: claim, the land he belongs to, Block locks. */
    private static String lockMenu(TestServer server, String... labels) {
        // Slot 14 is fixed by the layout of the claim menu as Bob sees it.
        StringBuilder out = new StringBuilder(server.run("as Bob claim", "click Bob 14", "tick 2"));
        out.append(click(server, "Bob", "Block locks"));
        // Labels are clicked in order, each one in the menu that the previous click opened.
        for (String label : labels) {
            out.append(click(server, "Bob", label));
        }
        return out.toString();
    }

    @Test
    void memberLocksSharesAndRemovesAChestThroughTheMenus() throws Exception {
        // Auto-protect is off here, so the chest stays unlocked until Bob locks it through the
        // menu.
        try (TestServer server = riverside(new TestServer(dir).set("block-protection.enabled", true).start())) {
            // Bob opens the unlocked chest normally, and nobody is refused.
            String out = server.run("place Bob 3 64 3 chest", "tick 20", "use Bob 3 64 3", "show Bob", "close Bob");
            assertTrue(out.contains("title: Chest") && !out.contains(LOCKED), out);
            // After Bob chooses "Lock a block", using the chest selects it, and the next menu
            // lists it as not locked.
            out = lockMenu(server, "Lock a block") + server.run("use Bob 3 64 3", "tick 2", "show Bob");
            assertTrue(out.contains("[Bob] Right-click the block you want to lock.")
                    && out.contains("4: CHEST | Location: 3, 64, 3 | Land: Riverside | Owner: Bob | Not locked"), out);
            out = click(server, "Bob", "\"Private\"") + server.run("tick 5", "use Cara 3 64 3", "show Cara",
                    "break Cara 3 64 3", "use Bob 3 64 3", "show Bob", "close Bob");
            // Cara is refused on use with no menu opened, then refused again on break, while Bob
            // can still open the chest.
            assertTrue(out.contains("[Bob] Block locked.") && out.contains("[Cara" + LOCKED + "\ntitle: (none)\n[Cara" + LOCKED)
                    && out.contains("title: Chest"), out);

            // Choosing Shared and then Cara grants Cara access, shown as "Access: yes".
            out = lockMenu(server, "My locks", "Click to edit.", "\"Shared\"", "\"Cara\"") + server.run("tick 5", "show Bob");
            assertTrue(out.contains("\"Cara\" | Access: yes"), out);
            out = server.run("use Cara 3 64 3", "show Cara", "close Cara");
            assertTrue(out.contains("title: Chest") && !out.contains(LOCKED), out);

            // After "Remove lock", the LIME_CONCRETE item completes the removal, as the "Lock
            // removed." reply shows.
            out = lockMenu(server, "My locks", "Click to edit.", "\"Remove lock\"", "LIME_CONCRETE") + server.run("tick 5");
            assertTrue(out.contains("[Bob] Lock removed."), out);
            out = server.run("break Cara 3 64 3", "use Cara 3 64 3", "show Cara");
            // With the lock gone Cara may break the chest, so her use afterwards opens nothing.
            assertTrue(!out.contains(LOCKED) && out.contains("title: (none)"), out);
        }
    }

    @Test
    void autoProtectedUnitsHoldAgainstOtherMembersHoppersExplosionsAndPistons() throws Exception {
        // With auto-protect on, the placer owns a lock on the block as soon as it is placed.
        try (TestServer server = riverside(new TestServer(dir).set("block-protection.enabled", true)
                .set("block-protection.auto-protect", true).start())) {
            String out = server.run("place Bob 3 64 3 chest", "tick 5", "use Cara 3 64 3", "show Cara",
                    "use Bob 3 64 3", "click Bob 54 shift", "show Bob", "close Bob");
            // Cara is refused without a menu, while Bob's menu dump lists a CHEST at slot 0.
            assertTrue(out.contains("[Cara" + LOCKED + "\ntitle: (none)") && out.contains("0: CHEST"), out);
            // Cara's hopper under Bob's chest pulls nothing; Bob's own hopper there does, once the hopper
            // networks are known again (the first try after a placement is refused while they are rebuilt).
            out = server.run("place Cara 3 63 3 hopper", "tick 5", "hopper 3 63 3", "tick 5", "hopper 3 63 3",
                    "break Cara 3 63 3", "tick 5");
            // Empty output means neither of Cara's hopper tries pulled anything, and breaking her
            // hopper printed nothing.
            assertTrue(out.isEmpty(), out);
            out = server.run("place Bob 3 63 3 hopper", "tick 5", "hopper 3 63 3", "tick 5", "hopper 3 63 3");
            // Exact equality proves a single pull line, which comes from the second try.
            assertTrue(out.equals("[world] hopper at 3 63 3 pulls CHEST\n"), out);
            // A chest joined to the locked one: refused to Cara, extends the lock for Bob.
            out = server.run("place Cara 2 64 3 chest", "place Bob 4 64 3 chest", "tick 5", "use Cara 4 64 3",
                    "show Cara", "use Bob 4 64 3", "show Bob", "close Bob");
            // startsWith shows that Cara's chest at 2 64 3, next to the locked one, is refused
            // first. Bob's chest at 4 64 3 then joins the locked chest into a Large Chest that he
            // opens.
            assertTrue(out.startsWith("[Cara" + LOCKED) && out.contains("[Cara" + LOCKED + "\ntitle: (none)")
                    && out.contains("title: Large Chest"), out);
            // Both halves of a locked door, and the block it stands on, even for its owner.
            out = server.run("place Bob 6 64 3 oak_door", "tick 5", "use Cara 6 65 3", "break Bob 6 63 3");
            // Cara is refused on the upper half of the door at y 65, and Bob is refused breaking
            // the block below it at y 63.
            assertTrue(out.equals("[Cara" + LOCKED + "\n[Bob" + LOCKED + "\n"), out);
            // With TNT block damage allowed in the land, the blast and a piston leave the locked chest in place.
            server.run("as Alex claim", "click Alex 12", "tick 2", "click Alex 13", "tick 2", "click Alex 4", "tick 2",
                    "close Alex", "place Alex 10 64 3 stone");
            // The blast is centred three blocks south of the chest, and the piston at 3 64 2 faces
            // it. The piston at 10 64 2 faces Alex's unlocked stone and must move it, which shows
            // pistons still work elsewhere.
            out = server.run("explode 3 64 6 tnt", "piston 3 64 2 south", "piston 10 64 2 south", "use Bob 3 64 3",
                    "show Bob");
            assertTrue(out.matches("(?s).*tnt explosion at 3 64 6 destroys [1-9]\\d* blocks.*")
                    && !out.contains("piston at 3 64 2") && out.contains("piston at 10 64 2 moves 1 blocks")
                    && out.contains("title: Large Chest"), out);
        }
    }

    @Test
    void aLockSurvivesARestartAndAJournalLineRefusesItsBlockUntilResolved() throws Exception {
        try (TestServer server = riverside(new TestServer(dir).set("block-protection.enabled", true)
                .set("block-protection.auto-protect", true).start())) {
            server.run("place Bob 3 64 3 chest", "tick 5");
            // restart reuses the same folder and storage, but players must join again afterwards.
            server.restart();
            String out = server.run("join Bob", "join Cara", "use Cara 3 64 3", "use Bob 3 64 3", "show Bob", "close Bob");
            assertTrue(out.contains("[Cara" + LOCKED) && !out.contains("[Bob" + LOCKED) && out.contains("title: Chest"), out);
            Path journal = dir.resolve("plugins/LandWard/block-protection-quarantine.txt");
            // Overwrites the journal with a single line for the chest's location in the first
            // world; it is read at the next start.
            Files.writeString(journal, server.launcher().server().getWorlds().getFirst().getUID() + " 3 64 3\n");
            server.restart();
            out = server.run("join Bob", "use Bob 3 64 3", "show Bob");
            // Even the lock's owner is refused while the journal lists the block.
            assertTrue(out.contains("[Bob" + LOCKED + "\ntitle: (none)"), out);
            out = lockMenu(server, "My locks", "Click to edit.", "\"Remove lock\"", "LIME_CONCRETE")
                    + server.run("tick 5", "use Bob 3 64 3", "show Bob");
            assertTrue(out.contains("[Bob] Lock removed.") && out.contains("title: Chest"), out);
            // Removing the lock also resolves its journal entry, so that line is dropped from the
            // file.
            assertFalse(Files.readString(journal).contains(" 3 64 3"), Files.readString(journal));
        }
    }
}

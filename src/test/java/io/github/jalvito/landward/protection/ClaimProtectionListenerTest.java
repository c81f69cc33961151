/*
 * Drives the protection rules through a scripted test server. Each test builds the land with
 * riverside, then performs block, bucket, entity and combat actions as the owner, the member or an
 * outsider. It reads the text output for the denial line or for the world change the action
 * caused. Menus are navigated by item label through menu, which finds slots in the dump from
 * "show" instead of using fixed numbers. Counting DENIED checks that each refused action gives
 * exactly one message.
 */
package io.github.jalvito.landward.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claim protection through the launcher's actions: Alex owns Riverside (chunk 2,2: x and z 32..47), Bob is its member. */
class ClaimProtectionListenerTest {
    /**
     * Tests put "[Name " in front of this constant, so one string matches the denial for any
     * player.
     */
    private static final String DENIED = "actionbar] You can't do that in Riverside.";

    @TempDir
    Path dir;

    /**
     * Plugins are installed before start so that they load with the server. The caller must close
     * the returned server, which each test does with try-with-resources.
     */
    private TestServer riverside(String... plugins) throws Exception {
        TestServer server = new TestServer(dir);
        for (String plugin : plugins) {
            server.install(plugin);
        }
        server.start();
        // Alex stands at x 40, z 40, and his clicks together with the typed name create the land
        // Riverside there.
        server.run("join Alex", "join Bob", "join Carl", "spawn-protection 0", "tp Alex world 40 64 40",
                "as Alex claim", "click Alex 12", "tick 2", "type Alex Riverside", "click Alex 2", "tick 2");
        menu(server, "Alex", "Settings", "Access", "Add member", "Bob");
        server.run("close Alex");
        return server;
    }

    /** Opens /claim, then clicks the items whose names start with the labels, one menu after the other. */
    private static void menu(TestServer server, String player, String... labels) {
        server.run("as " + player + " claim", "tick 2");
        for (String label : labels) {
            String shown = server.run("show " + player);
            // Matches a dump line that starts with the slot number, a colon, one word and a quoted
            // name beginning with the label. For example, 12: IRON_SWORD "PvP: on" gives group 1 =
            // "12" for the label "PvP". Pattern.quote keeps the label literal, and only the first
            // matching line is used.
            Matcher item = Pattern.compile("(?m)^(\\d+): \\S+ \"" + Pattern.quote(label)).matcher(shown);
            // A missing label fails with the label and the whole dump, so it is clear which menu
            // step went wrong.
            assertTrue(item.find(), label + "\n" + shown);
            server.run("click " + player + " " + item.group(1), "tick 2");
        }
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty strings, so a part at the very end still counts.
        // For example, "aXbX" split on X gives three pieces, so the count is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void outsiderIsRefusedWhatAMemberMayDo() throws Exception {
        try (TestServer server = riverside()) {
            server.run("place Alex 41 64 41 chest", "place Alex 42 64 41 oak_door", "place Alex 43 64 41 lever",
                    "place Alex 44 64 41 stone_button", "bucket Alex 40 63 44 water", "entity Alex armor_stand 45 63 45",
                    "entity Alex item_frame 46 63 45", "spawn cow 44 64 44");
            // Each template takes the actor for %s, so the same thirteen actions run for Carl and
            // then for Bob. Entities 1, 2 and 3 are the armor stand, item frame and cow, created
            // in that order above.
            String[] actions = {"break %s 40 63 40", "place %s 40 64 40 stone", "use %s 41 64 41", "use %s 42 64 41",
                    "use %s 43 64 41", "use %s 44 64 41", "bucket %s 40 63 42 water", "bucket %s 40 64 44 empty",
                    "entity %s armor_stand 45 63 46", "entity %s painting 46 63 46", "interact %s 1", "interact %s 2",
                    "hit %s 3"};
            StringBuilder out = new StringBuilder();
            for (String action : actions) {
                // Closing after each action keeps a window opened by one action from affecting the
                // next.
                out.append(server.run(action.formatted("Carl"), "close Carl"));
            }
            out.append(server.run("tick 2"));
            // Exactly one denial per action is expected, so a missing or a doubled message changes
            // the count.
            assertEquals(actions.length, count(out.toString(), "[Carl " + DENIED), out.toString());
            // A "[world]" line would mean a block or entity really changed, and a chest title
            // would mean the chest opened for Carl.
            assertFalse(out.toString().contains("[world]") || out.toString().contains("title: Chest"), out.toString());

            out.setLength(0);
            for (String action : actions) {
                // "show Bob" prints the open window, which is how a chest that opened shows up as
                // "title: Chest".
                out.append(server.run(action.formatted("Bob"), "show Bob", "close Bob"));
            }
            out.append(server.run("tick 2"));
            String bob = out.toString();
            assertFalse(bob.contains(DENIED), bob);
            // Entities aimed at y 63 are reported at y 64, one block above the targeted block.
            for (String done : new String[] {"title: Chest", "block 40 64 42 is now WATER", "block 40 64 44 is now AIR",
                    ": ARMOR_STAND at 45 64 46", ": PAINTING at 46 64 46", "Bob uses ARMOR_STAND 1", "Bob uses ITEM_FRAME 2",
                    "COW 3 takes 1.0 ENTITY_ATTACK damage"}) {
                assertTrue(bob.contains(done), done + "\n" + bob);
            }
        }
    }

    @Test
    void memberFollowsMemberRightsAndOwnerSettings() throws Exception {
        try (TestServer server = riverside()) {
            server.run("place Alex 41 64 41 chest", "place Alex 42 64 41 oak_door", "spawn cow 44 64 44",
                    "spawn zombie 45 64 45");
            // After these toggles, door use, breaking and hitting the zombie (entity 2) are
            // refused. Chest use and hitting the cow (entity 1) stay allowed.
            menu(server, "Alex", "Settings", "Access", "Doors", "Hostile mob kills", "Members", "Bob", "Build");
            String out = server.run("close Alex", "use Bob 42 64 41", "break Bob 40 63 40", "hit Bob 2", "tick 2");
            assertEquals(3, count(out, "[Bob " + DENIED), out);
            out = server.run("use Bob 41 64 41", "show Bob", "close Bob", "hit Bob 1", "tick 2");
            assertTrue(out.contains("title: Chest") && out.contains("COW 1 takes") && !out.contains(DENIED), out);
        }
    }

    @Test
    void bypassLetsAPermittedPlayerThroughOnceSwitchedOn() throws Exception {
        try (TestServer server = riverside()) {
            // The permission alone is not enough: the denial names the override command, and no
            // world change follows until Carl runs claim bypass.
            String out = server.run("perm Carl landward.bypass true", "bucket Carl 40 63 42 water", "tick 2");
            assertTrue(out.contains("[Carl actionbar] You can't do that in Riverside. Use /claim bypass to override."), out);
            assertFalse(out.contains("[world]"), out);
            out = server.run("as Carl claim bypass", "bucket Carl 40 63 42 water", "tick 2");
            assertTrue(out.contains("[world] block 40 64 42 is now WATER") && !out.contains(DENIED), out);
        }
    }

    @Test
    void environmentAndMobSettingsOfTheLandDecide() throws Exception {
        try (TestServer server = riverside()) {
            // New lands: no fire spread, block damage or mob block changes; liquids flow and players take damage.
            String out = server.run("place Alex 44 64 44 fire", "spread 44 64 44 east", "place Carl 31 64 40 fire",
                    "spread 31 64 40 east", "explode 40 63 36 tnt", "explode 40 63 36 creeper", "spawn zombie 36 64 36",
                    "change 1 36 63 37 dirt", "bucket Alex 40 63 40 water", "flow 40 64 40 east",
                    "damage Alex fall", "damage Alex fire", "damage Alex lava", "damage Alex explosion");
            // Fire spreading inside the land and fire spreading in from x 31 both stay out, and
            // the zombie (entity 1) cannot change the block at 36 63 37.
            assertFalse(out.contains("is now FIRE") || out.contains("36 63 37 is now"), out);
            assertTrue(out.contains("tnt explosion at 40 63 36 destroys 0 blocks")
                    && out.contains("creeper explosion at 40 63 36 destroys 0 blocks"), out);
            // Zombie spawns and water flowing from x 40 to x 41 are allowed in a new land.
            assertTrue(out.contains("entity 1: ZOMBIE") && out.contains("block 41 64 40 is now WATER"), out);
            // The explosion damage command shows up as BLOCK_EXPLOSION damage.
            for (String cause : new String[] {"FALL", "FIRE", "LAVA", "BLOCK_EXPLOSION"}) {
                assertTrue(out.contains("Alex takes") && out.contains(" " + cause + " damage"), cause + "\n" + out);
            }

            server.run("as Alex claim", "tick 2", "click Alex 13", "tick 2", "click Alex 13", "tick 2");
            for (int slot : new int[] {2, 3, 4, 6, 11, 12, 13, 14}) {
                server.run("click Alex " + slot, "tick 2");
            }
            // After these slot clicks and the Hostile mob spawns toggle, the assertions below
            // expect the earlier outcomes reversed, apart from the creeper and the fire and water
            // coming in from outside.
            menu(server, "Alex", "Settings", "Access", "Hostile mob spawns");
            out = server.run("close Alex", "spread 44 64 44 east", "spread 31 64 40 east", "change 1 36 63 37 dirt",
                    "explode 40 63 36 tnt", "explode 40 63 36 creeper", "spawn zombie 37 64 37",
                    "flow 40 64 40 south", "place Carl 31 64 41 water", "flow 31 64 41 east",
                    "damage Alex fall", "damage Alex fire", "damage Alex lava", "damage Alex explosion");
            assertTrue(out.contains("block 45 64 44 is now FIRE") && out.contains("block 36 63 37 is now DIRT"), out);
            // Fire from x 31 must still not reach x 32: spread from outside stays blocked even now
            // that spread inside is allowed.
            assertFalse(out.contains("block 32 64 40"), out);
            // TNT must now destroy at least one block, while the creeper's explosion still
            // destroys none.
            assertTrue(out.contains("tnt explosion at 40 63 36 destroys ") && !out.contains("tnt explosion at 40 63 36 destroys 0 "), out);
            assertTrue(out.contains("creeper explosion at 40 63 36 destroys 0 blocks"), out);
            // No water appears, neither from the flow inside nor from Carl's water flowing in at x
            // 31. No zombie spawns, and Alex takes no damage.
            assertFalse(out.contains("ZOMBIE") || out.contains("is now WATER") || out.contains("Alex takes"), out);
        }
    }

    @Test
    void pistonsMoveBlocksOnlyWithinOneLandAndDispensersPlaceWithNoPlayer() throws Exception {
        try (TestServer server = riverside()) {
            // The piston at 31 pushes from outside into the land, the one at 46 pushes toward x 47
            // at the land's edge, and the one at 33 works entirely inside. Only the last is
            // allowed to move a block.
            String out = server.run("place Alex 32 64 40 stone", "piston 31 64 40 east", "place Alex 47 64 44 stone",
                    "piston 46 64 44 east", "place Alex 34 64 42 stone", "piston 33 64 42 east");
            assertTrue(out.contains("piston at 33 64 42 moves 1 blocks") && !out.contains("piston at 31")
                    && !out.contains("piston at 46"), out);
            // A dispenser placing a boat involves no player; it must not be refused and must not
            // log a SEVERE error.
            out = server.run("entity dispenser boat 40 63 45");
            assertTrue(out.contains(": BOAT at 40 64 45") && !out.contains("SEVERE"), out);
        }
    }

    @Test
    void pvpFollowsTheLandSettingAndTheWorldFlag() throws Exception {
        try (TestServer server = riverside()) {
            // PvP is off in a new land, so both the member and the outsider are refused.
            String out = server.run("hit Bob Alex", "hit Carl Alex", "tick 2");
            assertEquals(2, count(out, DENIED), out);
            menu(server, "Alex", "Settings", "Access", "PvP");
            out = server.run("close Alex", "hit Bob Alex", "hit Carl Alex", "tick 2");
            // With the land's PvP on, the member's hit lands while the outsider is still refused.
            assertTrue(out.contains("[world] Alex takes 1.0 ENTITY_ATTACK damage") && out.contains("[Carl " + DENIED)
                    && !out.contains("[Bob " + DENIED), out);
            // Turning PvP off for the world overrides the land setting.
            out = server.run("pvp world false", "hit Bob Alex", "tick 2");
            assertTrue(out.contains("[Bob " + DENIED) && !out.contains("Alex takes"), out);
        }
    }

    @Test
    void worldGuardRefusesPvpOnlyWhereARegionDeniesIt() throws Exception {
        try (TestServer server = riverside("WorldGuard")) {
            // No region sets the flag: the land's PvP can be turned on, and the member's hit lands.
            menu(server, "Alex", "Settings", "Access", "PvP");
            String out = server.run("close Alex", "hit Bob Alex", "tick 2");
            assertTrue(out.contains("[world] Alex takes 1.0 ENTITY_ATTACK damage") && !out.contains(DENIED), out);
            // The region spans x and z 32 to 47, exactly the Riverside chunk.
            out = server.run("region world r 32 32 47 47 pvp deny", "hit Bob Alex", "tick 2");
            assertTrue(out.contains("[Bob " + DENIED) && !out.contains("Alex takes"), out);
            menu(server, "Alex", "Settings", "Access");
            // While a region denies PvP, the land menu shows the setting as unavailable.
            assertTrue(server.run("show Alex").contains("IRON_SWORD \"PvP: unavailable\" | PvP is off here."));
            out = server.run("close Alex", "region world r 32 32 47 47 pvp allow", "hit Bob Alex", "tick 2");
            assertTrue(out.contains("[world] Alex takes 1.0 ENTITY_ATTACK damage") && !out.contains(DENIED), out);
        }
    }

    @Test
    void safeZoneFollowsItsPublicRulesAndLetsTaggedFightersOn() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // Admin creates a safe zone around x 72, z 72 through claimadmin. Carl, Dana and Eve
            // stand inside it, and the chest and cow 1 are inside too.
            server.run("join Admin", "join Carl", "join Dana", "join Eve", "spawn-protection 0", "op Admin",
                    "place Admin 72 64 73 chest", "tp Admin world 72 64 72", "tp Carl world 70 64 70",
                    "tp Dana world 71 64 71", "tp Eve world 70 64 71", "spawn cow 74 64 74",
                    "as Admin claimadmin", "tick 2", "click Admin 4", "tick 2", "click Admin 13", "tick 2",
                    "click Admin 11", "tick 2", "click Admin 12", "tick 2");
            String out = server.run("use Carl 72 64 73", "hit Carl 1", "hit Carl Dana", "spawn zombie 73 64 73",
                    "spawn cow 74 64 75", "tick 2");
            // There are three refusals: opening the chest, hitting the cow and hitting Dana. The
            // zombie does not spawn, but the second cow does (entity 2), and no one takes damage.
            assertEquals(3, count(out, "[Carl actionbar] You can't do that in Safe Zone #1."), out);
            assertTrue(out.contains("entity 2: COW") && !out.contains("ZOMBIE") && !out.contains("takes"), out);

            // Two more of Admin's clicks open chest use and animal hits to the public, so Carl's
            // same actions now succeed.
            out = server.run("click Admin 2", "tick 2", "click Admin 6", "tick 2", "close Admin",
                    "use Carl 72 64 73", "show Carl", "close Carl", "hit Carl 1", "tick 2");
            assertTrue(out.contains("title: Chest") && out.contains("COW 1 takes") && !out.contains("can't"), out);

            // A fight that began in the wild goes on in the safe zone; an untagged player still can't join it.
            out = server.run("tp Carl world 60 64 60", "tp Dana world 61 64 61", "hit Carl Dana", "tp Carl world 70 64 70",
                    "tp Dana world 71 64 71", "hit Carl Dana", "hit Eve Dana", "tick 2");
            // Carl's first hit on Dana lands in the wild and his second inside the zone. Eve, who
            // took no part, is refused.
            assertEquals(2, count(out, "Dana takes 1.0 ENTITY_ATTACK damage"), out);
            assertTrue(out.contains("[Eve actionbar] You can't do that in Safe Zone #1."), out);
        }
    }
}

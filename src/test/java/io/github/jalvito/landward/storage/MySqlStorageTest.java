/*
 * Tests the MySQL store against a live server. Each test gets a new database, created before it
 * and dropped after it, and a TestServer pointed at that database. fill creates a known set of
 * lands, members, a warp, a lock and a safe zone. The tests check that this data survives a
 * restart, that migration to SQLite and back works, and that the store refuses mismatched targets.
 * They also check clearing with its backup file, and the usage and permission answers of the admin
 * storage commands.
 */
package io.github.jalvito.landward.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the MariaDB on -Dlandward.mysql.host/port (127.0.0.1:3306, root without a password). */
class MySqlStorageTest {
    private static final String HOST = System.getProperty("landward.mysql.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("landward.mysql.port", 3306);

    /** A database of its own for each test, so that runs side by side do not meet. */
    private final String database = "landward_test_" + Long.toHexString(System.nanoTime());

    @TempDir
    Path dir;

    @BeforeEach
    void createDatabase() throws Exception {
        // Runs before any TestServer starts, so the plugin finds its database already there.
        sql("CREATE DATABASE " + database);
    }

    @AfterEach
    void dropDatabase() throws Exception {
        // IF EXISTS lets cleanup succeed even when the database was never created.
        sql("DROP DATABASE IF EXISTS " + database);
    }

    private static void sql(String statement) throws Exception {
        // The URL names no database, so the statements act at server level.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/", "root", "");
             Statement jdbc = connection.createStatement()) {
            jdbc.execute(statement);
        }
    }

    private TestServer server() {
        // Block protection is switched on so that the chest lock made in fill is possible.
        return new TestServer(dir).set("storage.type", "mysql").set("storage.mysql.host", HOST)
                .set("storage.mysql.port", PORT).set("storage.mysql.database", database)
                .set("storage.mysql.username", "root").set("storage.mysql.password", "")
                .set("block-protection.enabled", true);
    }


    /** Alex's land Riverside with member Bob, warp Home and a locked chest, and the admin's Safe Zone #1. */
    private static void fill(TestServer server) throws InterruptedException {
        server.run("join Alex", "join Bob", "join Admin", "op Admin", "spawn-protection 0");
        assertTrue(server.createLand("Alex", "Riverside").contains("Your land Riverside has been created."));
        // Settings > Access > Add member > Bob.
        server.run("as Alex claim", "click Alex 12", "tick 2", "click Alex 12", "tick 2", "click Alex 21",
                "tick 2", "click Alex 4", "tick 2", "close Alex");
        server.run("as Alex claim", "click Alex 13", "tick 2", "click Alex 49", "tick 2", "type Alex Home",
                "click Alex 2", "tick 2", "close Alex");
        // The chest is placed at 3 64 3 and then locked through the menu and by using the block.
        String lock = server.run("place Alex 3 64 3 CHEST", "as Alex claim", "click Alex 14", "tick 2",
                "click Alex 12", "tick 2", "use Alex 3 64 3", "tick 2", "click Alex 12", "tick 2");
        // The lock message may arrive late, so this polls up to 100 times, about 5 seconds in all,
        // ticking the server and appending its output each time.
        for (int i = 0; i < 100 && !lock.contains("Block locked."); i++) {
            Thread.sleep(50);
            lock += server.run("tick");
        }
        assertTrue(lock.contains("Block locked."), lock);
        // Admin makes Safe Zone #1 at x 40, z 40, the second land counted in the later totals.
        server.run("tp Admin world 40 64 40", "as Admin claimadmin", "click Admin 4", "tick 2",
                "click Admin 13", "tick 2", "close Admin");
    }

    @Test
    void landsMembersWarpsSafeZonesAndLocksSurviveRestartInMysql() throws Exception {
        try (TestServer server = server().start()) {
            fill(server);
            server.restart();
            // Players are gone after a restart and must rejoin before their menus can be checked.
            server.run("join Alex", "join Bob", "join Admin", "op Admin");
            assertTrue(server.run("as Alex claim", "show Alex").contains("\"Riverside\" | Claimed chunks: 1"));
            assertTrue(server.run("click Alex 12", "tick 2", "click Alex 12", "tick 2", "click Alex 22", "tick 2",
                    "show Alex").contains("PLAYER_HEAD \"Bob\""));
            assertTrue(server.run("close Alex", "as Alex claim", "click Alex 13", "tick 2", "show Alex")
                    .contains("ENDER_PEARL \"Home\" | world | 0.50 / 64.00 / 0.50"));
            assertTrue(server.run("use Bob 3 64 3").contains("[Bob] This block is locked."));
            assertTrue(server.run("as Admin claimadmin", "click Admin 4", "tick 2", "show Admin")
                    .contains("\"Safe Zone #1\""));
            // There are two lands, Riverside and the safe zone, with one claim each, and Bob is
            // the one member.
            assertTrue(server.run("claimadmin storage status mysql")
                    .contains("[console] MYSQL: 2 lands, 2 claims, 1 members."));
        }
    }

    @Test
    void migratesBothWaysRefusesOtherDataAndClearsOnlyTheInactiveStore() throws Exception {
        try (TestServer server = server().start()) {
            fill(server);
            // Migrating from MySQL to SQLite reports the moved counts, names a backup file, and
            // rewrites the storage type in config.yml.
            String out = server.run("claimadmin migrate sqlite confirm");
            assertTrue(out.contains("[console] Lands moved: 2 lands, 2 claims, 1 members. Backup: "
                    + "landward-mysql-to-sqlite-"), out);
            assertTrue(Files.readString(dir.resolve("plugins/LandWard/config.yml")).contains("type: sqlite"));

            server.restart();
            server.run("join Alex", "join Bob", "join Cara", "spawn-protection 0", "tp Cara world 100 64 100");
            assertTrue(server.run("as Alex claim", "show Alex").contains("\"Riverside\""));
            assertTrue(server.run("use Bob 3 64 3").contains("[Bob] This block is locked."));
            assertTrue(server.run("claimadmin storage status sqlite")
                    .contains("SQLITE: 2 lands, 2 claims, 1 members."));
            // MySQL still holds the copy, which no longer matches once a land is added to SQLite.
            server.createLand("Cara", "Hilltop");
            out = server.run("claimadmin migrate mysql confirm");
            // The failed move answers with both the cause and the note that the current store
            // stays active.
            assertTrue(out.contains("Target contains different LandWard data"), out);
            assertTrue(out.contains("[console] The move failed; the old storage stays in use."), out);

            // Clearing the store in use is refused, and clearing the other one needs every other
            // player offline.
            assertTrue(server.run("claimadmin storage clear sqlite confirm")
                    .contains("[console] That storage is the one in use."));
            assertTrue(server.run("claimadmin storage clear mysql confirm")
                    .contains("[console] Everyone else must be offline for this."));
            server.run("quit Alex", "quit Bob", "quit Cara");
            assertTrue(server.run("claimadmin storage clear mysql confirm")
                    .contains("[console] The storage has been cleared. Backup: landward-mysql-before-clear-"));
            // The backup is written as a .lwbak file in migration-backups.
            try (Stream<Path> backups = Files.list(dir.resolve("plugins/LandWard/migration-backups"))) {
                assertTrue(backups.anyMatch(file -> file.getFileName().toString()
                        .matches("landward-mysql-before-clear-.*\\.lwbak")));
            }
            assertTrue(server.run("claimadmin storage status mysql").contains("[console] MYSQL storage is empty."));

            out = server.run("claimadmin migrate mysql confirm");
            // Once MySQL is empty, the move succeeds and now carries Cara's Hilltop as a third
            // land with its claim.
            assertTrue(out.contains("[console] Lands moved: 3 lands, 3 claims, 1 members."), out);
            server.restart();
            assertTrue(server.run("join Cara", "as Cara claim", "show Cara").contains("\"Hilltop\""));
            assertTrue(server.run("claimadmin storage status mysql").contains("MYSQL: 3 lands, 3 claims, 1 members."));
        }
    }

    @Test
    void wrongFormsAnswerUsageAndNeedDbadmin() throws Exception {
        try (TestServer server = server().start()) {
            // The malformed forms are a missing subcommand, an unknown store, clear without
            // confirm and a wrong confirm word, and each gets the usage line.
            for (String line : new String[] {"claimadmin storage", "claimadmin storage status postgres",
                    "claimadmin storage clear mysql", "claimadmin storage clear mysql now"}) {
                assertTrue(server.run(line).contains("[console] Usage: /claimadmin storage <status|clear>"), line);
            }
            for (String line : new String[] {"claimadmin migrate sqlite", "claimadmin migrate h2 confirm"}) {
                assertTrue(server.run(line).contains("[console] Usage: /claimadmin migrate <sqlite|mysql> confirm"));
            }
            // Migrating to the store already in use is refused even with confirm.
            assertTrue(server.run("claimadmin migrate mysql confirm").contains("That storage is the one in use."));
            String out = server.run("join Alex", "perm Alex landward.admin true",
                    "as Alex claimadmin storage status mysql", "as Alex claimadmin migrate sqlite confirm");
            // Alex holds landward.admin, yet both storage commands are refused, so the count of
            // refusals must be 2.
            assertEquals(2, out.split("You don't have permission to do that.", -1).length - 1, out);
            // The refused migrate must not have created an SQLite database file.
            assertFalse(Files.exists(dir.resolve("plugins/LandWard/landward.db")));
        }
    }
}

/*
 * Stores lands, their chunk claims, members, admin markers, features and block protections in one
 * SQLite database file through JDBC. initialize must run before any other call: it loads the
 * driver, switches the file to WAL journaling, creates or extends the tables, and passes the same
 * connection to FeatureStorage.initialize and BlockProtectionStorage.initialize. Every method
 * opens its own short-lived connection through connection(), which enables foreign keys and a busy
 * timeout. The transactional write methods turn off auto-commit, commit at the end, and on any
 * SQLException roll back before wrapping the error in StorageException. load reads every table in
 * one transaction into an immutable StorageSnapshot, and the import and clear methods move whole
 * datasets in and out.
 */
package io.github.jalvito.landward.storage.sqlite;

import io.github.jalvito.landward.blockprotection.BlockKey;
import io.github.jalvito.landward.blockprotection.BlockPlacement;
import io.github.jalvito.landward.blockprotection.BlockProtection;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.LandProtectionSettings;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.storage.BlockProtectionStorage;
import io.github.jalvito.landward.storage.FeatureStorage;
import io.github.jalvito.landward.storage.LandStorage;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.storage.StorageSnapshot;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The only state kept between calls is the JDBC URL. No connection or transaction lasts past the
 * method that opened it, so grouping several writes atomically needs one of the combined methods
 * such as insertLandWithFeatures.
 */
public final class SqliteLandStorage implements LandStorage {
    /**
     * Built once in the constructor and passed unchanged to DriverManager for every connection.
     */
    private final String jdbcUrl;

    public SqliteLandStorage(Path databaseFile) {
        // toAbsolutePath fixes the file location when the object is built, so a relative path is
        // not resolved again against a different working directory later.
        this.jdbcUrl = "jdbc:sqlite:" + databaseFile.toAbsolutePath();
    }

    @Override public void initialize() throws StorageException {
        try {
            // Loading the class registers the SQLite JDBC driver with DriverManager. If the driver
            // jar is missing, this throws ClassNotFoundException, which is reported as a
            // StorageException below.
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = connection(); Statement statement = connection.createStatement()) {
                // This runs while auto-commit is still on, because SQLite refuses to switch into
                // WAL mode inside an open transaction. WAL mode persists in the database file, so
                // later connections inherit it.
                statement.execute("PRAGMA journal_mode=WAL");
                connection.setAutoCommit(false);
                // owner_uuid UNIQUE allows at most one land per owner. The NOCASE UNIQUE name
                // means "Home" and "home" collide. Boolean settings are stored as INTEGER 0 or 1,
                // with defaults that match those added by ensureLandColumns.
                statement.execute("""
                CREATE TABLE IF NOT EXISTS lands (
                    id TEXT PRIMARY KEY,
                    owner_uuid TEXT NOT NULL UNIQUE,
                    name TEXT NOT NULL COLLATE NOCASE UNIQUE,
                    created_at INTEGER NOT NULL,
                    member_build INTEGER NOT NULL DEFAULT 1,
                    member_containers INTEGER NOT NULL DEFAULT 1,
                    member_entities INTEGER NOT NULL DEFAULT 1,
                    member_pvp INTEGER NOT NULL DEFAULT 0,
                    allow_hostile_mob_kills INTEGER NOT NULL DEFAULT 1,
                    allow_passive_mob_kills INTEGER NOT NULL DEFAULT 1,
                    allow_hostile_mob_spawns INTEGER NOT NULL DEFAULT 1,
                    allow_doors INTEGER NOT NULL DEFAULT 1,
                    allow_interactions INTEGER NOT NULL DEFAULT 1
                )
                """);
                // Adds any setting column that an existing lands table lacks. CREATE TABLE IF NOT
                // EXISTS leaves a table that already exists untouched, so without this step the
                // SELECT in load and the INSERTs would fail on such a table.
                ensureLandColumns(connection);
                FeatureStorage.initialize(connection);
                BlockProtectionStorage.initialize(connection);
                // The primary key on world, x and z lets each chunk belong to at most one land.
                // With foreign keys enabled in connection(), deleting a lands row also removes its
                // claims.
                statement.execute("""
                CREATE TABLE IF NOT EXISTS claims (
                    world_uuid TEXT NOT NULL,
                    chunk_x INTEGER NOT NULL,
                    chunk_z INTEGER NOT NULL,
                    land_id TEXT NOT NULL,
                    PRIMARY KEY (world_uuid, chunk_x, chunk_z),
                    FOREIGN KEY (land_id) REFERENCES lands(id) ON DELETE CASCADE
                )
                """);
                // The primary key starts with world_uuid, so it cannot serve lookups by land
                // alone. This index supports the per-land deletes in deleteLandRecords.
                statement.execute("CREATE INDEX IF NOT EXISTS idx_claims_land_id ON claims(land_id)");
                // A land is administrative exactly when its id has a row here. The row disappears
                // with the land through the cascade.
                statement.execute("""
                CREATE TABLE IF NOT EXISTS admin_lands (
                    land_id TEXT PRIMARY KEY,
                    FOREIGN KEY (land_id) REFERENCES lands(id) ON DELETE CASCADE
                )
                """);
                // Each player appears at most once per land. The three permission flags are copied
                // per member, separately from the land-wide defaults in lands.
                statement.execute("""
                CREATE TABLE IF NOT EXISTS land_members (
                    land_id TEXT NOT NULL,
                    player_uuid TEXT NOT NULL,
                    can_build INTEGER NOT NULL,
                    can_containers INTEGER NOT NULL,
                    can_entities INTEGER NOT NULL,
                    PRIMARY KEY (land_id, player_uuid),
                    FOREIGN KEY (land_id) REFERENCES lands(id) ON DELETE CASCADE
                )
                """);
                // Every statement above runs in the transaction opened by setAutoCommit(false). If
                // any step throws, the connection closes without this commit, and SQLite discards
                // the uncommitted schema changes from this call.
                connection.commit();
            }
        } catch (ClassNotFoundException | SQLException exception) {
            // Both a missing driver and any SQL failure during setup surface as the same
            // StorageException.
            throw new StorageException("Could not initialize SQLite storage", exception);
        }
    }

    @Override
    public StorageSnapshot load() throws StorageException {
        List<Land> lands = new ArrayList<>();
        List<ClaimedChunk> claims = new ArrayList<>();
        List<LandMember> members = new ArrayList<>();
        List<UUID> adminLandIds = new ArrayList<>();
        try (Connection connection = connection()) {
            // Disabling auto-commit puts all the SELECTs below, including those inside
            // FeatureStorage and BlockProtectionStorage, in one read transaction. They therefore
            // see a single consistent state even if another connection commits midway.
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery(
                         "SELECT id, owner_uuid, name, created_at, member_build, member_containers, member_entities, member_pvp, allow_hostile_mob_kills, allow_passive_mob_kills, allow_hostile_mob_spawns, allow_doors, allow_interactions FROM lands")) {
                while (result.next()) {
                    // Ids are parsed from their text form and created_at from epoch milliseconds.
                    // getBoolean reads the INTEGER flags as true for any nonzero value, so a
                    // stored 2 loads as true.
                    lands.add(new Land(UUID.fromString(result.getString("id")),
                            UUID.fromString(result.getString("owner_uuid")),
                            result.getString("name"),
                            Instant.ofEpochMilli(result.getLong("created_at")),
                            new MemberPermissions(result.getBoolean("member_build"),
                                    result.getBoolean("member_containers"),
                                    result.getBoolean("member_entities")),
                            new LandProtectionSettings(result.getBoolean("member_pvp"),
                                    result.getBoolean("allow_hostile_mob_kills"),
                                    result.getBoolean("allow_passive_mob_kills"),
                                    result.getBoolean("allow_hostile_mob_spawns"),
                                    result.getBoolean("allow_doors"),
                                    result.getBoolean("allow_interactions"))));
                }
            }
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT land_id FROM admin_lands")) {
                while (result.next()) {
                    adminLandIds.add(UUID.fromString(result.getString("land_id")));
                }
            }
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT world_uuid, chunk_x, chunk_z, land_id FROM claims")) {
                while (result.next()) {
                    claims.add(new ClaimedChunk(new ChunkPosition(UUID.fromString(result.getString("world_uuid")),
                            result.getInt("chunk_x"), result.getInt("chunk_z")),
                            UUID.fromString(result.getString("land_id"))));
                }
            }
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery(
                         "SELECT land_id, player_uuid, can_build, can_containers, can_entities FROM land_members")) {
                while (result.next()) {
                    members.add(new LandMember(UUID.fromString(result.getString("land_id")),
                            UUID.fromString(result.getString("player_uuid")),
                            new MemberPermissions(result.getBoolean("can_build"),
                                    result.getBoolean("can_containers"),
                                    result.getBoolean("can_entities"))));
                }
            }
            // List.copyOf gives the snapshot unmodifiable lists. The feature, protection and
            // placement data are read through the same connection, so they belong to the same read
            // transaction as the four lists.
            StorageSnapshot snapshot = new StorageSnapshot(List.copyOf(lands), List.copyOf(claims),
                    List.copyOf(members), List.copyOf(adminLandIds), FeatureStorage.load(connection),
                    BlockProtectionStorage.load(connection), BlockProtectionStorage.placements(connection));
            // The commit only ends the read transaction; nothing was written.
            connection.commit();
            return snapshot;
        } catch (SQLException | IllegalArgumentException exception) {
            throw new StorageException("Could not load SQLite data", exception);
        }
    }

    @Override public void importSnapshotAtomically(StorageSnapshot snapshot) throws StorageException {
        // Inserts on top of whatever is already stored. A snapshot land whose id, owner or name
        // already exists violates a unique constraint, and the whole import rolls back.
        writeSnapshotAtomically(snapshot, false);
    }

    @Override public void clearSnapshotAtomically() throws StorageException {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                // All deletes in clearSnapshot share one transaction, so a failure partway
                // restores every table.
                clearSnapshot(connection);
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new StorageException("Could not clear SQLite snapshot", exception);
        }
    }

    /**
     * Rows are inserted parents first. Lands come before admin markers, claims, members and
     * features that reference them, so foreign key checks find their parent rows. Placements are
     * written before protections, the same order that writeBlockProtections uses.
     */
    private void writeSnapshotAtomically(StorageSnapshot snapshot, boolean replace) throws StorageException {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                for (Land land : snapshot.lands()) insertLand(connection, land);
                // A new prepared statement is built for each admin id. An id with no matching land
                // fails the foreign key check and rolls back the whole import.
                for (UUID landId : snapshot.adminLandIds()) try (PreparedStatement statement = connection.prepareStatement("INSERT INTO admin_lands(land_id) VALUES (?)")) {
                    statement.setString(1, landId.toString());
                    statement.executeUpdate();
                }
                for (ClaimedChunk claim : snapshot.claims()) insertClaim(connection, claim);
                for (LandMember member : snapshot.members()) insertMember(connection, member);
                for (LandFeatures features : snapshot.features()) FeatureStorage.insert(connection, features);
                for (BlockPlacement placement : snapshot.placements()) BlockProtectionStorage.placement(connection, placement);
                for (BlockProtection protection : snapshot.protections()) BlockProtectionStorage.insert(connection, protection);
                connection.commit();
            } catch (SQLException exception) {
                // Rolling back before rethrowing undoes every row already inserted. Either the
                // entire snapshot lands in the database or none of it does.
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new StorageException("Could not atomically import SQLite snapshot", exception);
        }
    }

    private void clearSnapshot(Connection connection) throws SQLException {
        // Block protection data is cleared first. Then each table keyed by land_id is emptied
        // before lands itself, so no remaining row points at a deleted land when foreign keys are
        // enforced.
        BlockProtectionStorage.clear(connection);
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM land_warps");
            statement.executeUpdate("DELETE FROM safe_zone_profiles");
            statement.executeUpdate("DELETE FROM land_environment");
            statement.executeUpdate("DELETE FROM land_members");
            statement.executeUpdate("DELETE FROM claims");
            statement.executeUpdate("DELETE FROM admin_lands");
            statement.executeUpdate("DELETE FROM lands");
        }
    }

    @Override public void insertLand(Land land) throws StorageException {
        // Runs as a single auto-committed statement. A duplicate id, an owner who already has a
        // land, or a name that matches another land ignoring case raises an SQLException, reported
        // as "Could not save land".
        String sql = "INSERT INTO lands(id, owner_uuid, name, created_at, member_build, member_containers, member_entities, member_pvp, allow_hostile_mob_kills, allow_passive_mob_kills, allow_hostile_mob_spawns, allow_doors, allow_interactions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) { bindLand(statement, land); statement.executeUpdate(); } catch (SQLException exception) { throw new StorageException("Could not save land", exception); }
    }
    @Override public void insertLandWithClaim(Land land, ClaimedChunk claim) throws StorageException {
        // The land and its first claim commit together. If the chunk is already claimed, the
        // primary key on claims rejects the insert and the land row is rolled back too. The
        // claim's land id is bound as given, so it must equal land.id() or already name an
        // existing land.
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO lands(id, owner_uuid, name, created_at, member_build, member_containers, member_entities, member_pvp, allow_hostile_mob_kills, allow_passive_mob_kills, allow_hostile_mob_spawns, allow_doors, allow_interactions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) { bindLand(statement, land); statement.executeUpdate(); }
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)")) {
                    statement.setString(1, claim.position().worldId().toString()); statement.setInt(2, claim.position().x()); statement.setInt(3, claim.position().z()); statement.setString(4, claim.landId().toString()); statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) { connection.rollback(); throw exception; }
        } catch (SQLException exception) { throw new StorageException("Could not save land and initial claim", exception); }
    }

    /**
     * Does the same as insertLandWithClaim through insertLandAndClaim, then adds the admin_lands
     * marker. All three rows commit together or not at all.
     */
    @Override public void insertAdminLandWithClaim(Land land, ClaimedChunk claim) throws StorageException {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try { insertLandAndClaim(connection, land, claim);
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO admin_lands(land_id) VALUES (?)")) { statement.setString(1, land.id().toString()); statement.executeUpdate(); }
                connection.commit();
            } catch (SQLException exception) { connection.rollback(); throw exception; }
        } catch (SQLException exception) { throw new StorageException("Could not save administrative land and initial claim", exception); }
    }

    @Override public void updateLandName(UUID landId, String name) throws StorageException {
        // A name that collides case-insensitively with another land fails on the unique
        // constraint. An unknown landId updates zero rows and is not reported.
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement("UPDATE lands SET name = ? WHERE id = ?")) { statement.setString(1, name); statement.setString(2, landId.toString()); statement.executeUpdate(); } catch (SQLException exception) { throw new StorageException("Could not rename land", exception); }
    }
    @Override public void updateLandOwner(UUID landId, UUID ownerId) throws StorageException {
        // The whole owner change is left to BlockProtectionStorage.transfer, run inside one
        // transaction. A failure there rolls back everything it wrote.
        try (Connection c = connection()) { c.setAutoCommit(false); try { BlockProtectionStorage.transfer(c, landId, ownerId); c.commit(); } catch (SQLException e) { c.rollback(); throw e; } } catch (SQLException e) { throw new StorageException("Could not atomically transfer land and reconcile protections", e); }
    }
    /**
     * Changes only the land-wide default flags in lands. Rows already in land_members keep their
     * own flags unless updateAllMemberPermissions is also called.
     */
    @Override public void updateLandMemberPermissions(UUID landId, MemberPermissions permissions) throws StorageException { updateLandPermissions(landId, permissions); }
    @Override public void updateLandProtectionSettings(UUID landId, LandProtectionSettings settings) throws StorageException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(
                "UPDATE lands SET member_pvp = ?, allow_hostile_mob_kills = ?, allow_passive_mob_kills = ?, allow_hostile_mob_spawns = ?, allow_doors = ?, allow_interactions = ? WHERE id = ?")) {
            // With offset 1 the six settings take parameters 1 to 6, leaving 7 for the WHERE id.
            // For example, memberPvp binds to 1 and interactions to 6.
            bindProtectionSettings(statement, settings, 1); statement.setString(7, landId.toString()); statement.executeUpdate();
        } catch (SQLException exception) { throw new StorageException("Could not update land protection settings", exception); }
    }
    @Override public void updateAllMemberPermissions(UUID landId, MemberPermissions permissions) throws StorageException {
        // Overwrites the flags of every member of the land in one statement. A land with no
        // members updates zero rows without error.
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement("UPDATE land_members SET can_build = ?, can_containers = ?, can_entities = ? WHERE land_id = ?")) { statement.setBoolean(1, permissions.build()); statement.setBoolean(2, permissions.containers()); statement.setBoolean(3, permissions.entities()); statement.setString(4, landId.toString()); statement.executeUpdate(); } catch (SQLException exception) { throw new StorageException("Could not update all land members", exception); }
    }
    @Override public void insertClaim(ClaimedChunk claim) throws StorageException {
        String sql = "INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)";
        // Fails with an SQLException if the chunk is already claimed by any land, or if the land
        // id does not exist while foreign keys are enabled.
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) { statement.setString(1, claim.position().worldId().toString()); statement.setInt(2, claim.position().x()); statement.setInt(3, claim.position().z()); statement.setString(4, claim.landId().toString()); statement.executeUpdate(); } catch (SQLException exception) { throw new StorageException("Could not save claim", exception); }
    }
    @Override public void deleteClaim(ClaimedChunk claim) throws StorageException {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            // Warps and block protections inside the chunk are removed before the claim row, all
            // in one transaction. The DELETE also matches land_id, so a claim passed with the
            // wrong land leaves the real claim in place and deletes zero claim rows.
            try { FeatureStorage.deleteChunkWarps(connection, claim); BlockProtectionStorage.removeChunk(connection, claim);
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM claims WHERE world_uuid = ? AND chunk_x = ? AND chunk_z = ? AND land_id = ?")) { statement.setString(1, claim.position().worldId().toString()); statement.setInt(2, claim.position().x()); statement.setInt(3, claim.position().z()); statement.setString(4, claim.landId().toString()); statement.executeUpdate(); }
                connection.commit();
            } catch (SQLException exception) { connection.rollback(); throw exception; }
        } catch (SQLException exception) { throw new StorageException("Could not remove claim and its warps", exception); }
    }

    @Override public void deleteLand(UUID landId) throws StorageException {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                // Block protections and every land_id-keyed table are cleared explicitly, then the
                // lands row is deleted. A failure in any step rolls back the whole deletion.
                deleteLandRecords(connection, landId);
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new StorageException("Could not delete land", exception);
        }
    }

    @Override public void insertMember(LandMember member) throws StorageException {
        String sql = "INSERT INTO land_members(land_id, player_uuid, can_build, can_containers, can_entities) VALUES (?, ?, ?, ?, ?)";
        // writeMember binds land, player and then the three flags, which matches the column order
        // of this INSERT.
        writeMember(sql, member, "Could not save land member");
    }

    @Override public void updateMember(LandMember member) throws StorageException {
        String sql = "UPDATE land_members SET can_build = ?, can_containers = ?, can_entities = ? WHERE land_id = ? AND player_uuid = ?";
        // Bound separately from writeMember because the WHERE keys come after the flags here.
        // Reusing writeMember's order would put the land id into can_build.
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setBoolean(1, member.permissions().build()); statement.setBoolean(2, member.permissions().containers()); statement.setBoolean(3, member.permissions().entities()); statement.setString(4, member.landId().toString()); statement.setString(5, member.playerId().toString()); statement.executeUpdate();
        } catch (SQLException exception) { throw new StorageException("Could not update land member", exception); }
    }

    @Override public void deleteMember(UUID landId, UUID playerId) throws StorageException {
        try (Connection c = connection()) { c.setAutoCommit(false); try {
            // Personal block protections tied to this member are cleared in the same transaction
            // as the membership row, so neither change is kept without the other.
            BlockProtectionStorage.removeMember(c, landId, playerId);
            try (PreparedStatement s = c.prepareStatement("DELETE FROM land_members WHERE land_id=? AND player_uuid=?")) { s.setString(1, landId.toString()); s.setString(2, playerId.toString()); s.executeUpdate(); }
            c.commit();
        } catch (SQLException e) { c.rollback(); throw e; } } catch (SQLException e) { throw new StorageException("Could not atomically remove member and personal protections", e); }
    }

    /**
     * Fixed identifier for this storage backend.
     */
    @Override public String type() { return "SQLITE"; }

    @Override
    public void writeBlockProtections(List<BlockProtection> saves, List<UUID> removes,
                                      List<BlockPlacement> placements, List<BlockKey> forget)
            throws StorageException {
        // All four batches share one transaction, applied in the order forget, removes,
        // placements, saves. An empty list simply skips its step, and a failure in any call rolls
        // back every earlier one.
        try (Connection c = connection()) { c.setAutoCommit(false); try {
            for (BlockKey b : forget) BlockProtectionStorage.forget(c, b);
            for (UUID id : removes) BlockProtectionStorage.delete(c, id);
            for (BlockPlacement p : placements) BlockProtectionStorage.placement(c, p);
            for (BlockProtection p : saves) BlockProtectionStorage.save(c, p);
            c.commit();
        } catch (SQLException e) { c.rollback(); throw e; } }
        catch (SQLException e) { throw new StorageException("Could not persist personal block protection transaction", e); }
    }

    private Connection connection() throws SQLException {
        // A new connection is opened on every call. Callers close it through try-with-resources.
        Connection connection = DriverManager.getConnection(jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys=ON");
            statement.execute("PRAGMA busy_timeout=5000");
        } catch (SQLException failure) {
            try {
                connection.close();
            } catch (SQLException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        return connection;
    }

    /**
     * Only fits SQL whose five parameters run land_id, player_uuid, build, containers, entities.
     * insertMember is the only caller.
     */
    private void writeMember(String sql, LandMember member, String failureMessage) throws StorageException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, member.landId().toString());
            statement.setString(2, member.playerId().toString());
            statement.setBoolean(3, member.permissions().build());
            statement.setBoolean(4, member.permissions().containers());
            statement.setBoolean(5, member.permissions().entities());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException(failureMessage, exception);
        }
    }

    /**
     * Runs inside the caller's transaction and does not commit. Committing or rolling back is left
     * to insertAdminLandWithClaim.
     */
    private static void insertLandAndClaim(Connection connection, Land land, ClaimedChunk claim) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO lands(id, owner_uuid, name, created_at, member_build, member_containers, member_entities, member_pvp, allow_hostile_mob_kills, allow_passive_mob_kills, allow_hostile_mob_spawns, allow_doors, allow_interactions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) { bindLand(statement, land); statement.executeUpdate(); }
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)")) {
            statement.setString(1, claim.position().worldId().toString()); statement.setInt(2, claim.position().x()); statement.setInt(3, claim.position().z()); statement.setString(4, claim.landId().toString()); statement.executeUpdate();
        }
    }

    private static void insertLand(Connection connection, Land land) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO lands(id, owner_uuid, name, created_at, member_build, member_containers, member_entities, member_pvp, allow_hostile_mob_kills, allow_passive_mob_kills, allow_hostile_mob_spawns, allow_doors, allow_interactions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) { bindLand(statement, land); statement.executeUpdate(); }
    }
    /**
     * landId.toString() is computed once and bound to every DELETE below. The table and column
     * names come from the fixed list in the code, not from input.
     */
    private static void deleteLandRecords(Connection connection, UUID landId) throws SQLException {
        BlockProtectionStorage.removeLand(connection, landId);
        String id = landId.toString();
        // Tables that hold land_id rows are listed before lands, and lands is last. Each child row
        // is gone before its parent, whether or not that table cascades.
        for (String table : List.of("land_warps", "safe_zone_profiles", "land_environment", "land_members", "claims", "admin_lands", "lands")) {
            // Only lands keys its rows by id; every other listed table uses land_id.
            String column = table.equals("lands") ? "id" : "land_id";
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE " + column + " = ?")) { statement.setString(1, id); statement.executeUpdate(); }
        }
    }
    private static void insertClaim(Connection connection, ClaimedChunk claim) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)")) { statement.setString(1, claim.position().worldId().toString()); statement.setInt(2, claim.position().x()); statement.setInt(3, claim.position().z()); statement.setString(4, claim.landId().toString()); statement.executeUpdate(); }
    }
    /**
     * Uses the caller's connection and transaction, unlike the public insertMember, which opens
     * its own connection.
     */
    private static void insertMember(Connection connection, LandMember member) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO land_members(land_id, player_uuid, can_build, can_containers, can_entities) VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, member.landId().toString()); statement.setString(2, member.playerId().toString()); statement.setBoolean(3, member.permissions().build()); statement.setBoolean(4, member.permissions().containers()); statement.setBoolean(5, member.permissions().entities()); statement.executeUpdate();
        }
    }

    /**
     * Touches only the three default permission columns of lands. The protection settings are left
     * unchanged.
     */
    private void updateLandPermissions(UUID landId, MemberPermissions permissions) throws StorageException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement("UPDATE lands SET member_build = ?, member_containers = ?, member_entities = ? WHERE id = ?")) {
            statement.setBoolean(1, permissions.build()); statement.setBoolean(2, permissions.containers()); statement.setBoolean(3, permissions.entities()); statement.setString(4, landId.toString()); statement.executeUpdate();
        } catch (SQLException exception) { throw new StorageException("Could not update land member permissions", exception); }
    }

    private static void ensureLandColumns(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            Set<String> existing = new HashSet<>();
            // table_info returns one row per column. Names are lower-cased with Locale.ROOT so the
            // check ignores case and does not depend on the system locale.
            try (ResultSet columns = statement.executeQuery("PRAGMA table_info(lands)")) {
                while (columns.next()) existing.add(columns.getString("name").toLowerCase(Locale.ROOT));
            }
            for (String column : List.of("member_build", "member_containers", "member_entities",
                    "member_pvp", "allow_hostile_mob_kills", "allow_passive_mob_kills",
                    "allow_hostile_mob_spawns", "allow_doors", "allow_interactions")) {
                if (!existing.contains(column)) {
                    // member_pvp defaults to 0 and the rest to 1, matching CREATE TABLE. SQLite
                    // only allows adding a NOT NULL column that has a non-null default, and the
                    // default fills the column for rows that already exist.
                    int defaultValue = column.equals("member_pvp") ? 0 : 1;
                    statement.execute("ALTER TABLE lands ADD COLUMN " + column + " INTEGER NOT NULL DEFAULT " + defaultValue);
                }
            }
        }
    }

    /**
     * Binds the six protection flags to consecutive parameters starting at offset. Both its
     * callers rely on that fixed order: memberPvp, hostile kills, passive kills, hostile spawns,
     * doors, interactions.
     */
    private static void bindProtectionSettings(PreparedStatement statement, LandProtectionSettings settings, int offset)
            throws SQLException {
        statement.setBoolean(offset, settings.memberPvp());
        statement.setBoolean(offset + 1, settings.hostileMobKills());
        statement.setBoolean(offset + 2, settings.passiveMobKills());
        statement.setBoolean(offset + 3, settings.hostileMobSpawns());
        statement.setBoolean(offset + 4, settings.doors());
        statement.setBoolean(offset + 5, settings.interactions());
    }

    /**
     * Fills parameters 1 to 13 in the column order of the lands INSERT. The id, owner, name and
     * created time in milliseconds take 1 to 4, the three member defaults take 5 to 7, and the
     * protection settings take 8 to 13.
     */
    private static void bindLand(PreparedStatement statement, Land land) throws SQLException {
        statement.setString(1, land.id().toString()); statement.setString(2, land.ownerId().toString()); statement.setString(3, land.name()); statement.setLong(4, land.createdAt().toEpochMilli());
        statement.setBoolean(5, land.memberPermissions().build()); statement.setBoolean(6, land.memberPermissions().containers()); statement.setBoolean(7, land.memberPermissions().entities());
        bindProtectionSettings(statement, land.protectionSettings(), 8);
    }

    @Override
    public void updateFeatures(LandFeatures features) throws StorageException {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                // Replaces the land's features by deleting and then reinserting them in one
                // transaction. A failed insert rolls back, so the old features stay.
                FeatureStorage.delete(connection, features.landId());
                FeatureStorage.insert(connection, features);
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new StorageException("Could not save land features", exception);
        }
    }

    @Override
    public void insertLandWithFeatures(Land land, ClaimedChunk claim,
                                       LandFeatures features, boolean admin) throws StorageException {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                // The land, its first claim, the optional admin marker and the features commit
                // together. For example, with admin false no admin_lands row is written, and a
                // chunk that is already claimed rolls back the land as well.
                insertLand(connection, land); insertClaim(connection, claim);
                if (admin) try (PreparedStatement s = connection.prepareStatement("INSERT INTO admin_lands(land_id) VALUES (?)")) { s.setString(1, land.id().toString()); s.executeUpdate(); }
                FeatureStorage.insert(connection, features); connection.commit();
            } catch (SQLException e) { connection.rollback(); throw e; }
        } catch (SQLException e) { throw new StorageException("Could not atomically create land with features", e); }
    }
}

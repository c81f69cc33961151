/*
 * Stores lands, their chunk claims, members and administrative markers in MySQL through a HikariCP
 * connection pool, and hands feature and block-protection rows to FeatureStorage and
 * BlockProtectionStorage on the same connection. initialize must run first: it builds the pool and
 * creates or extends the tables. Every data method borrows a connection through connection(),
 * which fails before initialize and again after close. Single-statement updates run in auto-commit
 * mode. Multi-table writes turn auto-commit off, commit once and roll back on any SQLException, so
 * none of their changes persist partially. load reads every table inside one repeatable-read
 * transaction and returns an immutable StorageSnapshot, and every SQL failure surfaces as
 * StorageException.
 */
package io.github.jalvito.landward.storage.mysql;

import io.github.jalvito.landward.blockprotection.BlockKey;
import io.github.jalvito.landward.blockprotection.BlockPlacement;
import io.github.jalvito.landward.blockprotection.BlockProtection;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class MySqlLandStorage implements LandStorage {
    /**
     * Column order here fixes the parameter indexes bindLand fills: 1 to 7 for id, owner, name,
     * creation time and the three member defaults, and 8 to 13 for the six protection flags.
     * Adding a column means changing both places and the count of placeholders together.
     */
    private static final String LAND_INSERT = "INSERT INTO lands(" +
        "id, owner_uuid, name, created_at, member_build, member_containers, member_entities, member_pvp, " +
        "allow_hostile_mob_kills, allow_passive_mob_kills, allow_hostile_mob_spawns, allow_doors, " +
        "allow_interactions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final boolean ssl;
    private final int poolSize;
    /**
     * Null until initialize succeeds and again after closeQuietly; connection() checks this to
     * reject use of a store that is not ready.
     */
    private HikariDataSource dataSource;

    public MySqlLandStorage(
        String host,
        int port,
        String database,
        String username,
        String password,
        boolean ssl,
        int poolSize
    ) {
        // Host, database and username must be non-blank or construction fails with
        // IllegalArgumentException; the password alone may be null and is then stored as an empty
        // string.
        this.host = requireText(host, "host");
        this.port = validatePort(port);
        this.database = requireText(database, "database");
        this.username = requireText(username, "username");
        this.password = password == null ? "" : password;
        this.ssl = ssl;
        // A pool size of zero or below is raised to one, e.g. 0 becomes 1, so HikariCP always
        // receives a legal maximum.
        this.poolSize = Math.max(1, poolSize);
    }

    @Override
    public void initialize() throws StorageException {
        // A second call does nothing while the pool exists; after a failed attempt the pool is
        // closed and nulled, so initialize can be called again.
        if (dataSource != null) return;
        HikariConfig config = new HikariConfig();
        config.setPoolName("LandWard-MySQL");
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database +
            "?useUnicode=true&characterEncoding=utf8&sslMode=" + (ssl ? "REQUIRED" : "DISABLED") +
            "&serverTimezone=UTC");
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(poolSize);
        // Keeps up to two idle connections but never more than the maximum: pool size 1 gives 1
        // idle connection, pool size 10 gives 2.
        config.setMinimumIdle(Math.min(2, poolSize));
        config.setConnectionTimeout(10_000L);
        config.setValidationTimeout(5_000L);
        // With a positive initialization-fail timeout the HikariDataSource constructor tries to
        // obtain a first connection and throws if it cannot within ten seconds, which the catch
        // below turns into a StorageException.
        config.setInitializationFailTimeout(10_000L);
        try {
            dataSource = new HikariDataSource(config);
            try (
                Connection connection = connection();
                Statement statement = connection.createStatement()
            ) {
                // The lands table is created before the others because claims, admin_lands and
                // land_members declare foreign keys to lands(id). UNIQUE on owner_uuid and name
                // allows one land per owner and no two lands with the same name; a violation makes
                // the inserts in this class fail.
                statement.execute("""
                    CREATE TABLE IF NOT EXISTS lands (
                        id CHAR(36) PRIMARY KEY,
                        owner_uuid CHAR(36) NOT NULL UNIQUE,
                        name VARCHAR(64) NOT NULL UNIQUE,
                        created_at BIGINT NOT NULL,
                        member_build BOOLEAN NOT NULL DEFAULT TRUE,
                        member_containers BOOLEAN NOT NULL DEFAULT TRUE,
                        member_entities BOOLEAN NOT NULL DEFAULT TRUE,
                        member_pvp BOOLEAN NOT NULL DEFAULT FALSE,
                        allow_hostile_mob_kills BOOLEAN NOT NULL DEFAULT TRUE,
                        allow_passive_mob_kills BOOLEAN NOT NULL DEFAULT TRUE,
                        allow_hostile_mob_spawns BOOLEAN NOT NULL DEFAULT TRUE,
                        allow_doors BOOLEAN NOT NULL DEFAULT TRUE,
                        allow_interactions BOOLEAN NOT NULL DEFAULT TRUE
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """);
                FeatureStorage.initialize(connection);
                BlockProtectionStorage.initialize(connection);
                // Older tables may lack these columns; only member_pvp defaults to FALSE.
                for (String column : List.of(
                    "member_build", "member_containers", "member_entities", "member_pvp",
                    "allow_hostile_mob_kills", "allow_passive_mob_kills",
                    "allow_hostile_mob_spawns", "allow_doors", "allow_interactions"
                )) ensureBooleanColumn(connection, column, !column.equals("member_pvp"));
                // Claims are keyed by world and chunk coordinates, so a chunk can belong to at
                // most one land; the land_id index serves lookups and cascading deletes by land.
                statement.execute("""
                    CREATE TABLE IF NOT EXISTS claims (
                        world_uuid CHAR(36) NOT NULL,
                        chunk_x INT NOT NULL,
                        chunk_z INT NOT NULL,
                        land_id CHAR(36) NOT NULL,
                        PRIMARY KEY (world_uuid, chunk_x, chunk_z),
                        INDEX idx_claims_land_id (land_id),
                        CONSTRAINT fk_claims_land FOREIGN KEY (land_id)
                            REFERENCES lands(id) ON DELETE CASCADE
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """);
                // A row here marks its land as administrative; deleting the land removes the
                // marker through the cascade.
                statement.execute("""
                    CREATE TABLE IF NOT EXISTS admin_lands (
                        land_id CHAR(36) PRIMARY KEY,
                        CONSTRAINT fk_admin_lands_land FOREIGN KEY (land_id)
                            REFERENCES lands(id) ON DELETE CASCADE
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """);
                // Each player appears at most once per land, and the can_ columns hold that
                // member's own permissions, kept apart from the land-wide member defaults stored
                // in lands.
                statement.execute("""
                    CREATE TABLE IF NOT EXISTS land_members (
                        land_id CHAR(36) NOT NULL,
                        player_uuid CHAR(36) NOT NULL,
                        can_build BOOLEAN NOT NULL,
                        can_containers BOOLEAN NOT NULL,
                        can_entities BOOLEAN NOT NULL,
                        PRIMARY KEY (land_id, player_uuid),
                        CONSTRAINT fk_members_land FOREIGN KEY (land_id)
                            REFERENCES lands(id) ON DELETE CASCADE
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """);
            }
        } catch (SQLException | RuntimeException exception) {
            // Closing here discards a half-built pool so a later initialize starts fresh;
            // RuntimeException is caught too because HikariCP reports startup failures as
            // unchecked exceptions.
            closeQuietly();
            throw new StorageException("Could not initialize MySQL storage", exception);
        }
    }

    @Override
    public StorageSnapshot load() throws StorageException {
        // Rows are gathered into mutable lists and copied into immutable ones only after every
        // query has succeeded.
        List<Land> lands = new ArrayList<>();
        List<ClaimedChunk> claims = new ArrayList<>();
        List<LandMember> members = new ArrayList<>();
        List<UUID> adminLandIds = new ArrayList<>();
        try (Connection connection = connection()) {
            // Repeatable read with auto-commit off keeps all reads below, including those inside
            // FeatureStorage and BlockProtectionStorage, in one transaction, so InnoDB serves them
            // from one consistent view and a concurrent write cannot appear in some tables but not
            // in others.
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            connection.setAutoCommit(false);
            try (
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT id, owner_uuid, name, created_at, member_build, member_containers, member_entities, member_pvp, allow_hostile_mob_kills, allow_passive_mob_kills, allow_hostile_mob_spawns, allow_doors, allow_interactions FROM lands")
            ) {
                while (result.next()) {
                    // Column values map onto MemberPermissions and LandProtectionSettings in the
                    // same order bindLand writes them; created_at holds epoch milliseconds.
                    lands.add(new Land(
                        UUID.fromString(result.getString("id")),
                        UUID.fromString(result.getString("owner_uuid")),
                        result.getString("name"),
                        Instant.ofEpochMilli(result.getLong("created_at")),
                        new MemberPermissions(result.getBoolean("member_build"), result.getBoolean("member_containers"), result.getBoolean("member_entities")),
                        new LandProtectionSettings(result.getBoolean("member_pvp"), result.getBoolean("allow_hostile_mob_kills"), result.getBoolean("allow_passive_mob_kills"), result.getBoolean("allow_hostile_mob_spawns"), result.getBoolean("allow_doors"), result.getBoolean("allow_interactions"))
                    ));
                }
            }
            try (
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT land_id FROM admin_lands")
            ) {
                while (result.next()) adminLandIds.add(UUID.fromString(result.getString("land_id")));
            }
            try (
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(
                    "SELECT world_uuid, chunk_x, chunk_z, land_id FROM claims"
                )
            ) {
                while (result.next()) {
                    claims.add(new ClaimedChunk(
                        new ChunkPosition(
                            UUID.fromString(result.getString("world_uuid")),
                            result.getInt("chunk_x"),
                            result.getInt("chunk_z")
                        ),
                        UUID.fromString(result.getString("land_id"))
                    ));
                }
            }
            try (
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(
                    "SELECT land_id, player_uuid, can_build, can_containers, can_entities FROM land_members"
                )
            ) {
                while (result.next()) {
                    members.add(new LandMember(
                        UUID.fromString(result.getString("land_id")),
                        UUID.fromString(result.getString("player_uuid")),
                        new MemberPermissions(
                            result.getBoolean("can_build"),
                            result.getBoolean("can_containers"),
                            result.getBoolean("can_entities")
                        )
                    ));
                }
            }
            // Protections and placements are read by separate calls but inside the same
            // transaction, so they agree with each other and with the lands read above.
            StorageSnapshot snapshot = new StorageSnapshot(
                List.copyOf(lands),
                List.copyOf(claims),
                List.copyOf(members),
                List.copyOf(adminLandIds),
                FeatureStorage.load(connection),
                BlockProtectionStorage.load(connection),
                BlockProtectionStorage.placements(connection)
            );
            // Committing ends the read transaction before the connection returns to the pool.
            connection.commit();
            return snapshot;
        } catch (SQLException | IllegalArgumentException exception) {
            // IllegalArgumentException is caught with SQLException because UUID.fromString throws
            // it for a stored id that is not a valid UUID, so a bad row fails the whole load as a
            // StorageException.
            throw new StorageException("Could not load MySQL data", exception);
        }
    }

    /**
     * Inserts the snapshot without clearing existing rows first; any row whose key already exists
     * makes its insert fail, which rolls back the entire import.
     */
    @Override public void importSnapshotAtomically(StorageSnapshot s) throws StorageException { writeSnapshotAtomically(s, false); }
    @Override public void clearSnapshotAtomically() throws StorageException {
        // Runs clearSnapshot in one transaction; on failure it rolls back, so either all deletions
        // apply or none do.
        try (Connection c = connection()) { c.setAutoCommit(false); try { clearSnapshot(c); c.commit(); } catch (SQLException e) { c.rollback(); throw e; } }
        catch (SQLException e) { throw new StorageException("Could not clear MySQL snapshot", e); }
    }
    /**
     * Inserts follow dependency order: lands first, then admin markers, claims and members that
     * reference lands, then features, placements and protections, all committed or rolled back
     * together.
     */
    private void writeSnapshotAtomically(StorageSnapshot s, boolean clean) throws StorageException {
        try (Connection c = connection()) { c.setAutoCommit(false); try {
            for (Land l : s.lands()) insertLand(c,l); for (UUID id : s.adminLandIds()) try(var st=c.prepareStatement("INSERT INTO admin_lands(land_id) VALUES (?)")){st.setString(1,id.toString());st.executeUpdate();}
            for (var k : s.claims()) insertClaim(c,k); for (var m : s.members()) insertMember(c,m); for (var f : s.features()) FeatureStorage.insert(c,f); for (var p : s.placements()) BlockProtectionStorage.placement(c,p); for (var p : s.protections()) BlockProtectionStorage.insert(c,p); c.commit(); } catch (SQLException e) { c.rollback(); throw e; } }
        catch (SQLException e) { throw new StorageException("Could not atomically import MySQL snapshot", e); }
    }
    /**
     * BlockProtectionStorage clears its own data first, then the listed tables are emptied with
     * lands last, after the rows that refer to lands are gone.
     */
    private void clearSnapshot(Connection c) throws SQLException { BlockProtectionStorage.clear(c); try(var st=c.createStatement()){ for(String t:List.of("land_warps","safe_zone_profiles","land_environment","land_members","claims","admin_lands","lands")) st.executeUpdate("DELETE FROM "+t); } }

    @Override
    public void insertLand(Land land) throws StorageException {
        // Runs as a single auto-commit statement; a duplicate id, owner or name surfaces as
        // StorageException.
        executeLand(LAND_INSERT, land, "Could not save land");
    }

    @Override
    public void insertLandWithClaim(Land land, ClaimedChunk claim) throws StorageException {
        // Land and first claim share one transaction, so a claim conflict, such as the chunk
        // already belonging to another land, rolls back the land insert too and no land is left
        // without its starting chunk.
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement statement = connection.prepareStatement(LAND_INSERT)) {
                    bindLand(statement, land);
                    statement.executeUpdate();
                }
                try (
                    PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)"
                    )
                ) {
                    bindClaim(statement, claim);
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new StorageException("Could not save land and initial claim", exception);
        }
    }

    @Override
    public void insertAdminLandWithClaim(Land land, ClaimedChunk claim) throws StorageException {
        // Same steps as insertLandWithClaim plus an admin_lands row for the new land id; all three
        // inserts commit together.
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement statement = connection.prepareStatement(LAND_INSERT)) {
                    bindLand(statement, land);
                    statement.executeUpdate();
                }
                try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)"
                )) {
                    bindClaim(statement, claim);
                    statement.executeUpdate();
                }
                try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO admin_lands(land_id) VALUES (?)"
                )) {
                    statement.setString(1, land.id().toString());
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new StorageException("Could not save administrative land and initial claim", exception);
        }
    }

    @Override
    public void insertClaim(ClaimedChunk claim) throws StorageException {
        // A chunk already claimed by any land violates the claims primary key and the insert
        // fails.
        executeClaim("INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)", claim, "Could not save claim");
    }

    @Override
    public void updateLandName(UUID landId, String name) throws StorageException {
        // A name already used by another land breaks the UNIQUE constraint and fails; an unknown
        // id updates zero rows without error.
        try (
            Connection connection = connection();
            PreparedStatement statement = connection.prepareStatement("UPDATE lands SET name = ? WHERE id = ?")
        ) {
            statement.setString(1, name);
            statement.setString(2, landId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Could not rename land", exception);
        }
    }

    @Override
    public void updateLandOwner(UUID landId, UUID ownerId) throws StorageException {
        // The whole change is delegated to BlockProtectionStorage.transfer inside one transaction,
        // which commits only if that call raises no SQLException.
        try (Connection c = connection()) { c.setAutoCommit(false); try { BlockProtectionStorage.transfer(c,landId,ownerId); c.commit(); } catch (SQLException e) { c.rollback(); throw e; } }
        catch (SQLException e) { throw new StorageException("Could not atomically transfer land and reconcile protections", e); }
    }

    @Override
    public void updateLandMemberPermissions(UUID landId, MemberPermissions permissions) throws StorageException {
        // Changes only the land-wide defaults stored on lands; rows in land_members keep their own
        // values unless updateAllMemberPermissions is also called.
        try (
            Connection connection = connection();
            PreparedStatement statement = connection.prepareStatement(
                "UPDATE lands SET member_build = ?, member_containers = ?, member_entities = ? WHERE id = ?"
            )
        ) {
            statement.setBoolean(1, permissions.build());
            statement.setBoolean(2, permissions.containers());
            statement.setBoolean(3, permissions.entities());
            statement.setString(4, landId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Could not update land member permissions", exception);
        }
    }

    @Override
    public void updateAllMemberPermissions(UUID landId, MemberPermissions permissions)
        throws StorageException {
        // Overwrites every member row of the land with the same permissions; a land without
        // members updates nothing.
        try (
            Connection connection = connection();
            PreparedStatement statement = connection.prepareStatement(
                "UPDATE land_members SET can_build = ?, can_containers = ?, "
                    + "can_entities = ? WHERE land_id = ?"
            )
        ) {
            statement.setBoolean(1, permissions.build());
            statement.setBoolean(2, permissions.containers());
            statement.setBoolean(3, permissions.entities());
            statement.setString(4, landId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Could not update all land members", exception);
        }
    }

    @Override
    public void updateLandProtectionSettings(UUID landId, LandProtectionSettings settings)
        throws StorageException {
        try (
            Connection connection = connection();
            PreparedStatement statement = connection.prepareStatement(
                "UPDATE lands SET member_pvp = ?, allow_hostile_mob_kills = ?, "
                    + "allow_passive_mob_kills = ?, allow_hostile_mob_spawns = ?, "
                    + "allow_doors = ?, allow_interactions = ? WHERE id = ?"
            )
        ) {
            bindProtectionSettings(statement, settings, 1);
            // The id goes to placeholder 7 because the six flags occupy placeholders 1 to 6.
            statement.setString(7, landId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Could not update land protection settings", exception);
        }
    }

    @Override
    public void deleteClaim(ClaimedChunk claim) throws StorageException {
        // Warps and block protections in the chunk are removed before the claim row, all in one
        // transaction. The DELETE also matches land_id, so if the chunk belongs to a different
        // land no claims row is deleted, while the two helper calls still run with the given
        // claim.
        try (Connection c = connection()) { c.setAutoCommit(false); try { FeatureStorage.deleteChunkWarps(c,claim); BlockProtectionStorage.removeChunk(c,claim); try(var s=c.prepareStatement("DELETE FROM claims WHERE world_uuid = ? AND chunk_x = ? AND chunk_z = ? AND land_id = ?")){s.setString(1,claim.position().worldId().toString());s.setInt(2,claim.position().x());s.setInt(3,claim.position().z());s.setString(4,claim.landId().toString());s.executeUpdate();} c.commit(); } catch (SQLException e){c.rollback();throw e;}}
        catch (SQLException exception) { throw new StorageException("Could not remove claim and its warps", exception); }
    }

    @Override
    public void deleteLand(UUID landId) throws StorageException {
        // deleteLandRecords removes the land's rows in one transaction; an unknown id deletes
        // nothing and still commits.
        try (Connection c = connection()) { c.setAutoCommit(false); try { deleteLandRecords(c, landId); c.commit(); } catch (SQLException e) { c.rollback(); throw e; } }
        catch (SQLException exception) { throw new StorageException("Could not delete land", exception); }
    }

    @Override
    public void insertMember(LandMember member) throws StorageException {
        // Binds keys before permissions, unlike updateMember, which is why writeMember takes the
        // update flag.
        writeMember("INSERT INTO land_members(land_id, player_uuid, can_build, can_containers, can_entities) VALUES (?, ?, ?, ?, ?)", member, false);
    }

    @Override
    public void updateMember(LandMember member) throws StorageException {
        // Changes zero rows, without error, if the player is not a member of that land.
        writeMember("UPDATE land_members SET can_build = ?, can_containers = ?, can_entities = ? WHERE land_id = ? AND player_uuid = ?", member, true);
    }

    @Override public void deleteMember(UUID land, UUID player) throws StorageException {
        // The player's personal block protections are removed before the membership row, and both
        // changes commit together.
        try(Connection c=connection()){c.setAutoCommit(false);try{BlockProtectionStorage.removeMember(c,land,player);try(var s=c.prepareStatement("DELETE FROM land_members WHERE land_id=? AND player_uuid=?")){s.setString(1,land.toString());s.setString(2,player.toString());s.executeUpdate();}c.commit();}catch(SQLException e){c.rollback();throw e;}}
        catch(SQLException e){throw new StorageException("Could not atomically remove member and personal protections",e);}
    }
    @Override public String type() { return "MYSQL"; }
    /**
     * Repeated calls are harmless, and any later data call fails in connection() until initialize
     * runs again.
     */
    @Override public void close() { closeQuietly(); }

    /**
     * Applies one batch of block-protection changes in a single transaction in this order:
     * forgotten block keys, removed protection ids, recorded placements, then saved protections. A
     * failing step rolls back the whole batch, and an empty list just skips its step.
     */
    @Override public void writeBlockProtections(List<BlockProtection> saves, List<UUID> removes, List<BlockPlacement> placements, List<BlockKey> forget) throws StorageException { try(Connection c=connection()){c.setAutoCommit(false);try{for(var b:forget)BlockProtectionStorage.forget(c,b);for(var id:removes)BlockProtectionStorage.delete(c,id);for(var p:placements)BlockProtectionStorage.placement(c,p);for(var p:saves)BlockProtectionStorage.save(c,p);c.commit();}catch(SQLException e){c.rollback();throw e;}}catch(SQLException e){throw new StorageException("Could not persist personal block protection transaction",e);} }

    private Connection connection() throws SQLException {
        // Reporting the missing pool as SQLException lets each caller's existing catch wrap it in
        // a StorageException with that caller's message.
        if (dataSource == null) throw new SQLException("MySQL storage has not been initialized");
        return dataSource.getConnection();
    }

    /**
     * Auto-commit helper: one connection and one statement per call, with message used as the
     * StorageException text on failure.
     */
    private void executeLand(String sql, Land land, String message) throws StorageException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bindLand(statement, land); statement.executeUpdate();
        } catch (SQLException exception) { throw new StorageException(message, exception); }
    }

    private void executeClaim(String sql, ClaimedChunk claim, String message) throws StorageException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bindClaim(statement, claim); statement.executeUpdate();
        } catch (SQLException exception) { throw new StorageException(message, exception); }
    }

    /**
     * Fills all thirteen LAND_INSERT parameters; createdAt is stored as epoch milliseconds to
     * match the BIGINT column and the Instant.ofEpochMilli read in load.
     */
    private static void bindLand(PreparedStatement statement, Land land) throws SQLException {
        statement.setString(1, land.id().toString());
        statement.setString(2, land.ownerId().toString());
        statement.setString(3, land.name());
        statement.setLong(4, land.createdAt().toEpochMilli());
        statement.setBoolean(5, land.memberPermissions().build());
        statement.setBoolean(6, land.memberPermissions().containers());
        statement.setBoolean(7, land.memberPermissions().entities());
        bindProtectionSettings(statement, land.protectionSettings(), 8);
    }

    /**
     * Writes the six flags to consecutive placeholders starting at offset, in the same order as
     * the lands columns: offset 8 from bindLand fills 8 to 13, offset 1 fills 1 to 6.
     */
    private static void bindProtectionSettings(
        PreparedStatement statement,
        LandProtectionSettings settings,
        int offset
    ) throws SQLException {
        statement.setBoolean(offset, settings.memberPvp());
        statement.setBoolean(offset + 1, settings.hostileMobKills());
        statement.setBoolean(offset + 2, settings.passiveMobKills());
        statement.setBoolean(offset + 3, settings.hostileMobSpawns());
        statement.setBoolean(offset + 4, settings.doors());
        statement.setBoolean(offset + 5, settings.interactions());
    }

    /**
     * Parameter order matches the column list of every claims INSERT in this class: world, chunk
     * x, chunk z, land.
     */
    private static void bindClaim(PreparedStatement statement, ClaimedChunk claim) throws SQLException {
        statement.setString(1, claim.position().worldId().toString());
        statement.setInt(2, claim.position().x());
        statement.setInt(3, claim.position().z());
        statement.setString(4, claim.landId().toString());
    }

    /**
     * Transaction-bound form of insertLand: it uses the caller's connection and leaves commit or
     * rollback to the caller.
     */
    private static void insertLand(Connection c, Land land) throws SQLException { try(var s=c.prepareStatement(LAND_INSERT)){bindLand(s,land);s.executeUpdate();} }

    /**
     * Block protections go first, then the listed tables, with lands last so that no row pointing
     * at the land is left behind during the transaction. Every table is matched on land_id except
     * lands itself, which is matched on id.
     */
    private static void deleteLandRecords(Connection c, UUID landId) throws SQLException {
        BlockProtectionStorage.removeLand(c, landId); String id=landId.toString();
        for (String table : List.of("land_warps","safe_zone_profiles","land_environment","land_members","claims","admin_lands","lands")) {
            String col=table.equals("lands")?"id":"land_id";
            try(var s=c.prepareStatement("DELETE FROM "+table+" WHERE "+col+" = ?")){s.setString(1,id);s.executeUpdate();}
        }
    }
    /**
     * Uses the caller's connection, so the insert joins the caller's transaction.
     */
    private static void insertClaim(Connection c, ClaimedChunk k) throws SQLException { try(var s=c.prepareStatement("INSERT INTO claims(world_uuid, chunk_x, chunk_z, land_id) VALUES (?, ?, ?, ?)")){bindClaim(s,k);s.executeUpdate();} }
    /**
     * Same column order as insertMember's statement, bound on the caller's connection without
     * committing.
     */
    private static void insertMember(Connection c, LandMember m) throws SQLException { try(var s=c.prepareStatement("INSERT INTO land_members(land_id, player_uuid, can_build, can_containers, can_entities) VALUES (?, ?, ?, ?, ?)")){s.setString(1,m.landId().toString());s.setString(2,m.playerId().toString());s.setBoolean(3,m.permissions().build());s.setBoolean(4,m.permissions().containers());s.setBoolean(5,m.permissions().entities());s.executeUpdate();} }

    /**
     * The update binds the permission flags first and the keys last to match its SET and WHERE
     * clauses, while the insert binds the keys first, following its column list.
     */
    private void writeMember(String sql, LandMember member, boolean update) throws StorageException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            if (update) {
                statement.setBoolean(1, member.permissions().build()); statement.setBoolean(2, member.permissions().containers()); statement.setBoolean(3, member.permissions().entities());
                statement.setString(4, member.landId().toString()); statement.setString(5, member.playerId().toString());
            } else {
                statement.setString(1, member.landId().toString()); statement.setString(2, member.playerId().toString());
                statement.setBoolean(3, member.permissions().build()); statement.setBoolean(4, member.permissions().containers()); statement.setBoolean(5, member.permissions().entities());
            }
            statement.executeUpdate();
        } catch (SQLException exception) { throw new StorageException(update ? "Could not update land member" : "Could not save land member", exception); }
    }

    /**
     * Adds a missing lands column as BOOLEAN NOT NULL with the given default, so rows written
     * before the column existed take that value, e.g. false for member_pvp and true for the other
     * flags. An existing column is left unchanged.
     */
    private static void ensureBooleanColumn(
        Connection connection,
        String column,
        boolean defaultValue
    ) throws SQLException {
        if (hasLandColumn(connection, column)) return;
        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE lands ADD COLUMN "+column+" BOOLEAN NOT NULL DEFAULT "+(defaultValue?"TRUE":"FALSE"));
        } catch (SQLException exception) {
            // 1060 is MySQL's duplicate column error; ignore it if the column now exists
            if (exception.getErrorCode() != 1060 || !hasLandColumn(connection, column))
                throw exception;
        }
    }

    /**
     * Scans the JDBC metadata for lands in the connection's current catalog and compares names
     * case-insensitively, so member_pvp also matches MEMBER_PVP.
     */
    private static boolean hasLandColumn(Connection connection, String column) throws SQLException {
        try (ResultSet columns = connection.getMetaData().getColumns(
            connection.getCatalog(), null, "lands", null
        )) {
            while (columns.next())
                if (column.equalsIgnoreCase(columns.getString("COLUMN_NAME"))) return true;
        }
        return false;
    }

    /**
     * Nulling the field after close makes repeated calls harmless and lets initialize build a new
     * pool.
     */
    private void closeQuietly() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    /**
     * Whitespace-only values count as empty, e.g. a string of two spaces is rejected.
     */
    private static String requireText(String value, String field) {
        if (value != null && !value.isBlank()) return value;
        throw new IllegalArgumentException("MySQL " + field + " must not be empty");
    }

    /**
     * Accepts 1 through 65535; 0 or 70000 throw IllegalArgumentException.
     */
    private static int validatePort(int value) {
        if (value < 1 || value > 65_535)
            throw new IllegalArgumentException("MySQL port must be between 1 and 65535");
        return value;
    }

    /**
     * Replaces the land's features by deleting the old rows and inserting the new set in one
     * transaction, so a failed insert leaves the previous features in place.
     */
    @Override public void updateFeatures(LandFeatures features) throws StorageException { try(Connection c=connection()){c.setAutoCommit(false);try{FeatureStorage.delete(c,features.landId());FeatureStorage.insert(c,features);c.commit();}catch(SQLException e){c.rollback();throw e;}}catch(SQLException e){throw new StorageException("Could not save land features",e);} }

    /**
     * Creates the land, its first claim, an optional admin marker and its features in one
     * transaction; when admin is false no admin_lands row is written.
     */
    @Override public void insertLandWithFeatures(Land land, ClaimedChunk claim, LandFeatures features, boolean admin) throws StorageException {
        try(Connection c=connection()){c.setAutoCommit(false);try{insertLand(c,land);insertClaim(c,claim);if(admin){try(var s=c.prepareStatement("INSERT INTO admin_lands(land_id) VALUES (?)")){s.setString(1,land.id().toString());s.executeUpdate();}}FeatureStorage.insert(c,features);c.commit();}catch(SQLException e){c.rollback();throw e;}}catch(SQLException e){throw new StorageException("Could not atomically create land with features",e);}
    }
}

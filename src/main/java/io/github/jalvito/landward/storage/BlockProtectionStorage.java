/*
 * Static JDBC helpers store block protections and block placements in four tables, on SQLite or on
 * a MySQL-style server. A protection is one block_protections row plus its positions in
 * protected_blocks and its shared players in protection_members, linked by protection_id.
 * Placements stand alone in block_placements, keyed by position. Child rows are never updated in
 * place: save deletes and reinserts, and forget, removeChunk, removeMember and removeLand all
 * delete child rows before parent rows. No method commits or opens a transaction, so any grouping
 * of these statements depends on the caller's connection.
 */
package io.github.jalvito.landward.storage;

import io.github.jalvito.landward.blockprotection.BlockKey;
import io.github.jalvito.landward.blockprotection.BlockPlacement;
import io.github.jalvito.landward.blockprotection.BlockProtection;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BlockProtectionStorage {
    private BlockProtectionStorage() {
    }

    public static void initialize(Connection c) throws SQLException {
        // The product name picks the dialect: SQLite gets a plain CREATE TABLE, and any other
        // database gets the InnoDB/utf8mb4 suffix appended to every statement.
        boolean sqlite = c.getMetaData().getDatabaseProductName().equalsIgnoreCase("SQLite");
        String engine = sqlite ? "" : " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        try (Statement s = c.createStatement()) {
            // Ids are 36-character text, which matches the UUID.toString form that bind writes.
            // protected_blocks and block_placements use world plus x/y/z as the primary key, so a
            // position can hold at most one protection row and one placement row.
            s.execute("CREATE TABLE IF NOT EXISTS block_protections (id VARCHAR(36) PRIMARY KEY, land_id VARCHAR(36) NOT NULL, owner_uuid VARCHAR(36) NOT NULL, material VARCHAR(80) NOT NULL, created_at BIGINT NOT NULL, revision BIGINT NOT NULL)" + engine);
            s.execute("CREATE TABLE IF NOT EXISTS protected_blocks (world_uuid VARCHAR(36) NOT NULL, block_x INT NOT NULL, block_y INT NOT NULL, block_z INT NOT NULL, protection_id VARCHAR(36) NOT NULL, PRIMARY KEY(world_uuid, block_x, block_y, block_z))" + engine);
            s.execute("CREATE TABLE IF NOT EXISTS protection_members (protection_id VARCHAR(36) NOT NULL, player_uuid VARCHAR(36) NOT NULL, PRIMARY KEY(protection_id, player_uuid))" + engine);
            s.execute("CREATE TABLE IF NOT EXISTS block_placements (world_uuid VARCHAR(36) NOT NULL, block_x INT NOT NULL, block_y INT NOT NULL, block_z INT NOT NULL, land_id VARCHAR(36) NOT NULL, owner_uuid VARCHAR(36) NOT NULL, material VARCHAR(80) NOT NULL, generation VARCHAR(36) NOT NULL, PRIMARY KEY(world_uuid, block_x, block_y, block_z))" + engine);
        }
        // Indexes go through index(), which checks the metadata first because a plain CREATE INDEX
        // fails when the index already exists.
        index(c, "block_protections", "idx_protection_land_owner", "land_id, owner_uuid");
        index(c, "protected_blocks", "idx_protected_unit", "protection_id");
        index(c, "protection_members", "idx_protection_member", "player_uuid");
        index(c, "block_placements", "idx_placement_land", "land_id");
    }

    /**
     * Creates the index only when the metadata lacks it. A failed creation is swallowed only if
     * its error code is MySQL's duplicate-name code and a second lookup now finds the index; any
     * other failure is rethrown.
     */
    private static void index(Connection c, String table, String name, String columns) throws SQLException {
        if (hasIndex(c, table, name)) return;
        try (Statement s = c.createStatement()) {
            s.execute("CREATE INDEX " + name + " ON " + table + "(" + columns + ")");
        } catch (SQLException failure) {
            // 1061: MySQL duplicate index name, tolerated when the index now exists
            if (failure.getErrorCode() != 1061 || !hasIndex(c, table, name)) throw failure;
        }
    }

    private static boolean hasIndex(Connection c, String table, String name) throws SQLException {
        // Passing false for unique lists all of the table's indexes, not only the unique ones, and
        // names are compared case-insensitively.
        try (ResultSet r = c.getMetaData().getIndexInfo(c.getCatalog(), null, table, false, false)) {
            while (r.next()) if (name.equalsIgnoreCase(r.getString("INDEX_NAME"))) return true;
        }
        return false;
    }

    /**
     * Reads all three tables in full and joins them in memory: positions and member sets are
     * grouped by protection_id, then each protection row claims its group. The whole load fails
     * with SQLException if a protection has no positions, or if any position or member group is
     * left unclaimed afterwards.
     */
    public static List<BlockProtection> load(Connection c) throws SQLException {
        Map<UUID, List<BlockKey>> positions = new HashMap<>();
        Map<UUID, Set<UUID>> members = new HashMap<>();
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT * FROM protected_blocks")) {
            while (r.next()) positions.computeIfAbsent(uuid(r, "protection_id"), k -> new ArrayList<>()).add(key(r));
        }
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT * FROM protection_members")) {
            while (r.next()) members.computeIfAbsent(uuid(r, "protection_id"), k -> new HashSet<>()).add(uuid(r, "player_uuid"));
        }
        List<BlockProtection> result = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT * FROM block_protections")) {
            while (r.next()) {
            UUID id = uuid(r, "id");
                // The group is removed, not just read, so any group still in the map after the
                // loop is orphaned.
                List<BlockKey> blocks = positions.remove(id);
                if (blocks == null) throw new SQLException("Protection without block locations: " + id);
                result.add(new BlockProtection(id, uuid(r, "land_id"), uuid(r, "owner_uuid"), r.getString("material"),
                        blocks.stream().sorted(Comparator.comparingInt(BlockKey::x).thenComparingInt(BlockKey::y).thenComparingInt(BlockKey::z)).toList(),
                        members.getOrDefault(id, Set.of()), r.getLong("created_at"), r.getLong("revision")));
                // Removing claimed member sets leaves only orphans for the check below; a
                // protection with no member rows got an empty set.
                members.remove(id);
            }
        }
        if (!positions.isEmpty() || !members.isEmpty()) throw new SQLException("Orphaned block protection records");
        return List.copyOf(result);
    }

    public static List<BlockPlacement> placements(Connection c) throws SQLException {
        List<BlockPlacement> result = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT * FROM block_placements")) {
            // Each row maps straight to a BlockPlacement, with no ordering applied.
            while (r.next()) result.add(new BlockPlacement(key(r), uuid(r, "land_id"), uuid(r, "owner_uuid"),
                    r.getString("material"), uuid(r, "generation")));
        }
        return List.copyOf(result);
    }

    public static void insert(Connection c, BlockProtection p) throws SQLException {
        // The parent row is written first, then one row per block and one per shared player, each
        // as its own statement. A position already held by another protection fails on the
        // protected_blocks key, and rows written before that failure stay.
        update(c, "INSERT INTO block_protections(id, land_id, owner_uuid, material, created_at, revision) VALUES(?,?,?,?,?,?)",
                p.id(), p.landId(), p.owner(), p.material(), p.created(), p.revision());
        for (BlockKey b : p.blocks()) update(c, "INSERT INTO protected_blocks(world_uuid, block_x, block_y, block_z, protection_id) VALUES(?,?,?,?,?)",
                b.world(), b.x(), b.y(), b.z(), p.id());
        for (UUID m : p.shared()) update(c, "INSERT INTO protection_members(protection_id, player_uuid) VALUES(?,?)", p.id(), m);
    }

    public static void save(Connection c, BlockProtection p) throws SQLException {
        // Deleting first clears blocks and members that p no longer has, so after the reinsert the
        // child rows match p's current sets exactly.
        delete(c, p.id());
        insert(c, p);
    }

    public static void delete(Connection c, UUID id) throws SQLException {
        // Deleting an id that has no rows changes nothing and does not fail.
        update(c, "DELETE FROM protection_members WHERE protection_id = ?", id);
        update(c, "DELETE FROM protected_blocks WHERE protection_id = ?", id);
        update(c, "DELETE FROM block_protections WHERE id = ?", id);
    }

    public static void placement(Connection c, BlockPlacement p) throws SQLException {
        // Runs first because block_placements is keyed by position: it drops any earlier placement
        // at the block and also deletes every protection covering that block before the new row
        // goes in.
        forget(c, p.position());
        BlockKey b = p.position();
        update(c, """
                INSERT INTO block_placements(world_uuid, block_x, block_y, block_z, land_id, owner_uuid, material, generation)
                VALUES(?,?,?,?,?,?,?,?)""", b.world(), b.x(), b.y(), b.z(), p.landId(), p.owner(), p.material(), p.generation());
    }

    /**
     * Each whole protection that includes the position is deleted, not only that one block row,
     * together with any placement there. The ids are gathered and the query closed before any
     * delete runs.
     */
    public static void forget(Connection c, BlockKey b) throws SQLException {
        List<UUID> ids = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement("SELECT protection_id FROM protected_blocks WHERE world_uuid=? AND block_x=? AND block_y=? AND block_z=?")) {
            bind(s, b.world(), b.x(), b.y(), b.z());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) ids.add(uuid(r, "protection_id"));
            }
        }
        for (UUID id : ids) delete(c, id);
        update(c, "DELETE FROM block_placements WHERE world_uuid=? AND block_x=? AND block_y=? AND block_z=?", b.world(), b.x(), b.y(), b.z());
    }

    public static void removeMember(Connection c, UUID land, UUID player) throws SQLException {
        // owned is spliced into the IN clauses, so each of the next two statements binds land and
        // then player.
        String owned = "SELECT id FROM block_protections WHERE land_id=? AND owner_uuid=?";
        update(c, "DELETE FROM protection_members WHERE protection_id IN (" + owned + ")", land, player);
        update(c, "DELETE FROM protected_blocks WHERE protection_id IN (" + owned + ")", land, player);
        // Has to come after the two IN deletes, because their subqueries look up ids in
        // block_protections and would match nothing once these rows are gone.
        update(c, "DELETE FROM block_protections WHERE land_id=? AND owner_uuid=?", land, player);
        // Beyond removing the player's own protections, this drops the player as a shared member
        // from other owners' protections on the same land.
        update(c, "DELETE FROM protection_members WHERE player_uuid=? AND protection_id IN (SELECT id FROM block_protections WHERE land_id=?)", player, land);
        update(c, "DELETE FROM block_placements WHERE land_id=? AND owner_uuid=?", land, player);
    }

    public static void removeLand(Connection c, UUID land) throws SQLException {
        update(c, "DELETE FROM protection_members WHERE protection_id IN (SELECT id FROM block_protections WHERE land_id=?)", land);
        update(c, "DELETE FROM protected_blocks WHERE protection_id IN (SELECT id FROM block_protections WHERE land_id=?)", land);
        update(c, "DELETE FROM block_protections WHERE land_id=?", land);
        update(c, "DELETE FROM block_placements WHERE land_id=?", land);
    }

    public static void removeChunk(Connection c, ClaimedChunk claim) throws SQLException {
        ChunkPosition p = claim.position();
        List<BlockKey> keys = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement("SELECT b.* FROM protected_blocks b JOIN block_protections p ON p.id=b.protection_id WHERE p.land_id=? AND b.world_uuid=? AND b.block_x BETWEEN ? AND ? AND b.block_z BETWEEN ? AND ?")) {
            // Chunk coordinates become block ranges by multiplying by 16: chunk x = -2 covers
            // block x -32 to -17, and chunk 3 covers 48 to 63. y is not filtered, so every height
            // matches.
            bind(s, claim.landId(), p.worldId(), p.x() * 16, p.x() * 16 + 15, p.z() * 16, p.z() * 16 + 15);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) keys.add(key(r));
            }
        }
        // Each position goes through forget, so a protection that reaches into this chunk is
        // deleted whole, including its blocks in other chunks.
        for (BlockKey b : keys) forget(c, b);
        // Deletes the remaining placements of this land inside the chunk; placements of other
        // lands in the same chunk stay.
        update(c, "DELETE FROM block_placements WHERE land_id=? AND world_uuid=? AND block_x BETWEEN ? AND ? AND block_z BETWEEN ? AND ?",
                claim.landId(), p.worldId(), p.x() * 16, p.x() * 16 + 15, p.z() * 16, p.z() * 16 + 15);
    }

    public static void clear(Connection c) throws SQLException {
        // Deletes parents after their children, as delete does; block_placements is independent.
        for (String t : List.of("protection_members", "protected_blocks", "block_protections", "block_placements"))
            update(c, "DELETE FROM " + t);
    }

    /**
     * Reads the current owner from lands, and a missing land aborts before any write. If the old
     * owner is not also in land_members, their protections and placements on this land go through
     * removeMember; if they are, their blocks stay.
     */
    public static void transfer(Connection c, UUID land, UUID newOwner) throws SQLException {
        UUID old;
        try (PreparedStatement s = c.prepareStatement("SELECT owner_uuid FROM lands WHERE id=?")) {
            bind(s, land);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) throw new SQLException("Missing transfer land");
                old = uuid(r, "owner_uuid");
            }
        }
        boolean stays;
        try (PreparedStatement s = c.prepareStatement("SELECT player_uuid FROM land_members WHERE land_id=? AND player_uuid=?")) {
            bind(s, land, old);
            try (ResultSet r = s.executeQuery()) {
                stays = r.next();
            }
        }
        if (!stays) removeMember(c, land, old);
        // The new owner's member row is deleted before the owner column changes, so the new owner
        // does not stay listed as a member.
        update(c, "DELETE FROM land_members WHERE land_id=? AND player_uuid=?", land, newOwner);
        update(c, "UPDATE lands SET owner_uuid=? WHERE id=?", newOwner, land);
    }

    private static List<UUID> ids(Connection c, String sql, Object... args) throws SQLException {
        List<UUID> ids = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) ids.add(UUID.fromString(r.getString(1)));
            }
        }
        return ids;
    }

    private static UUID uuid(ResultSet r, String name) throws SQLException {
        // A NULL column or non-UUID text makes UUID.fromString throw.
        return UUID.fromString(r.getString(name));
    }

    private static BlockKey key(ResultSet r) throws SQLException {
        // Reads the position columns that protected_blocks and block_placements share.
        return new BlockKey(uuid(r, "world_uuid"), r.getInt("block_x"), r.getInt("block_y"), r.getInt("block_z"));
    }

    private static void bind(PreparedStatement s, Object... args) throws SQLException {
        // Parameters are 1-based. UUIDs are bound in string form to match the VARCHAR(36) columns,
        // and all other values pass to setObject unchanged.
        for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i] instanceof UUID u ? u.toString() : args[i]);
    }

    /**
     * The affected-row count is ignored, so an update that matches nothing is not reported.
     */
    private static void update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            s.executeUpdate();
        }
    }
}

/*
 * Static JDBC helpers store per-land features: the allowed environment rules, an optional
 * safe-zone profile and any number of warps. Each table is keyed or linked by land_id, and its
 * rows cascade away when the lands row is deleted. load builds one LandFeatures for each
 * land_environment row and attaches that land's warps and profile; a warp or profile without an
 * environment row counts as corrupt. Writes are insert-only here, and delete removes all three
 * parts for a land. Rule sets are stored as sorted, comma-joined enum names.
 */
package io.github.jalvito.landward.storage;

import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.EnvironmentSettings;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.model.SafeZoneProfile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public final class FeatureStorage {
    private FeatureStorage() {
    }

    public static void initialize(Connection connection) throws SQLException {
        // SQLite gets plain CREATE TABLE statements; any other database gets the InnoDB/utf8mb4
        // suffix.
        boolean sqlite = connection.getMetaData().getDatabaseProductName().equalsIgnoreCase("SQLite");
        String suffix = sqlite ? "" : " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS land_environment (
                    land_id CHAR(36) PRIMARY KEY, allowed_rules VARCHAR(1000) NOT NULL,
                    FOREIGN KEY (land_id) REFERENCES lands(id) ON DELETE CASCADE)""" + suffix);
            // zone_number is UNIQUE across all lands, not only within one land.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS safe_zone_profiles (
                    land_id CHAR(36) PRIMARY KEY, zone_number INTEGER NOT NULL UNIQUE,
                    custom_name VARCHAR(96) NOT NULL, public_rules VARCHAR(1000) NOT NULL,
                    FOREIGN KEY (land_id) REFERENCES lands(id) ON DELETE CASCADE)""" + suffix);
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS land_warps (
                    id CHAR(36) PRIMARY KEY, land_id CHAR(36) NOT NULL, name VARCHAR(96) NOT NULL,
                    world_uuid CHAR(36) NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,
                    yaw FLOAT NOT NULL, pitch FLOAT NOT NULL,
                    FOREIGN KEY (land_id) REFERENCES lands(id) ON DELETE CASCADE)""" + suffix);
            // Only SQLite gets an explicit index, because InnoDB creates one for the land_id
            // foreign key on its own.
            if (sqlite) statement.execute("CREATE INDEX IF NOT EXISTS idx_land_warps_land_id ON land_warps(land_id)");
        }
    }

    public static List<LandFeatures> load(Connection connection) throws SQLException {
        // LinkedHashMap keeps the result in the row order of land_environment. The warp and zone
        // maps are used only for lookups.
        Map<UUID, EnvironmentSettings> environments = new LinkedHashMap<>();
        Map<UUID, List<LandWarp>> warps = new HashMap<>();
        Map<UUID, SafeZoneProfile> zones = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT land_id, allowed_rules FROM land_environment")) {
            while (rows.next()) {
                EnumSet<EnvironmentSettings.Rule> allowed = EnumSet.noneOf(EnvironmentSettings.Rule.class);
                String value = rows.getString(2);
                // An empty string means no rules. Otherwise each comma-separated name must match a
                // Rule constant exactly, or valueOf throws IllegalArgumentException, which is not
                // a SQLException.
                if (!value.isEmpty()) for (String name : value.split(",")) allowed.add(EnvironmentSettings.Rule.valueOf(name));
                environments.put(UUID.fromString(rows.getString(1)), new EnvironmentSettings(allowed));
            }
        }
        // yaw and pitch are widened to double in the query before being read back as floats
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT id, land_id, name, world_uuid, x, y, z, yaw + 0e0 AS yaw, pitch + 0e0 AS pitch FROM land_warps")) {
            while (rows.next()) {
                UUID landId = UUID.fromString(rows.getString(2));
                // Environment rows are read before warps so that this check can run.
                if (!environments.containsKey(landId)) throw new SQLException("Warp has no environmental land record");
                // Each land's warps keep the query's row order; no ordering is imposed.
                warps.computeIfAbsent(landId, ignored -> new ArrayList<>()).add(new LandWarp(UUID.fromString(rows.getString(1)),
                        rows.getString(3), UUID.fromString(rows.getString(4)), rows.getDouble(5), rows.getDouble(6),
                        rows.getDouble(7), rows.getFloat(8), rows.getFloat(9)));
            }
        }
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT land_id, zone_number, custom_name, public_rules FROM safe_zone_profiles")) {
            while (rows.next()) {
                UUID landId = UUID.fromString(rows.getString(1));
                if (!environments.containsKey(landId)) throw new SQLException("Safe Zone has no environmental land record");
                EnumSet<SafeZoneProfile.Rule> rules = EnumSet.noneOf(SafeZoneProfile.Rule.class);
                String value = rows.getString(4);
                if (!value.isEmpty()) for (String rule : value.split(",")) rules.add(SafeZoneProfile.Rule.valueOf(rule));
                // There is at most one profile per land because land_id is this table's primary
                // key.
                zones.put(landId, new SafeZoneProfile(rows.getInt(2), rows.getString(3), rules));
            }
        }
        // A land without warps gets an empty list, and a land without a profile gets null.
        return environments.entrySet().stream().map(entry -> new LandFeatures(entry.getKey(), entry.getValue(),
                warps.getOrDefault(entry.getKey(), List.of()), zones.get(entry.getKey()))).toList();
    }

    /**
     * Only inserts, so an existing row for the land fails on its primary key. Each warp is written
     * with its own prepared statement.
     */
    public static void insert(Connection connection, LandFeatures features) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO land_environment(land_id, allowed_rules) VALUES (?, ?)")) {
            statement.setString(1, features.landId().toString());
            // Names are sorted before joining, so the same set always produces the same text.
            statement.setString(2, features.environment().allowed().stream().map(Enum::name).sorted().collect(Collectors.joining(",")));
            statement.executeUpdate();
        }
        for (LandWarp warp : features.warps()) {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO land_warps(id, land_id, name, world_uuid, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""")) {
                statement.setString(1, warp.id().toString());
                statement.setString(2, features.landId().toString());
                statement.setString(3, warp.name());
                statement.setString(4, warp.worldId().toString());
                statement.setDouble(5, warp.x());
                statement.setDouble(6, warp.y());
                statement.setDouble(7, warp.z());
                statement.setFloat(8, warp.yaw());
                statement.setFloat(9, warp.pitch());
                statement.executeUpdate();
            }
        }
        SafeZoneProfile zone = features.safeZone();
        // A null profile writes no row, which load reads back as null.
        if (zone != null) try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO safe_zone_profiles(land_id, zone_number, custom_name, public_rules) VALUES (?, ?, ?, ?)")) {
            statement.setString(1, features.landId().toString());
            statement.setInt(2, zone.number());
            statement.setString(3, zone.customName());
            statement.setString(4, zone.publicRules().stream().map(Enum::name).sorted().collect(Collectors.joining(",")));
            statement.executeUpdate();
        }
    }

    public static void delete(Connection connection, UUID landId) throws SQLException {
        // Removes warps, profile and environment rows for the land; a land with none of them is a
        // no-op.
        for (String table : List.of("land_warps", "safe_zone_profiles", "land_environment")) try (PreparedStatement statement =
                connection.prepareStatement("DELETE FROM " + table + " WHERE land_id = ?")) {
            statement.setString(1, landId.toString());
            statement.executeUpdate();
        }
    }

    /**
     * A warp's chunk is worked out in Java: floor the coordinate, then an arithmetic shift by 4
     * divides by 16 rounding down. So x = -0.5 gives -1 and chunk -1, and x = 31.9 gives 31 and
     * chunk 1. Matches are tested with equals against the claim's position, and ids are collected
     * before any delete runs.
     */
    public static void deleteChunkWarps(Connection connection, ClaimedChunk claim) throws SQLException {
        ArrayList<String> remove = new ArrayList<>();
        try (PreparedStatement query = connection.prepareStatement("SELECT id, world_uuid, x, z FROM land_warps WHERE land_id = ?")) {
            query.setString(1, claim.landId().toString());
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    ChunkPosition position = new ChunkPosition(UUID.fromString(rows.getString(2)),
                            (int) Math.floor(rows.getDouble(3)) >> 4, (int) Math.floor(rows.getDouble(4)) >> 4);
                    if (position.equals(claim.position())) remove.add(rows.getString(1));
                }
            }
        }
        for (String id : remove) try (PreparedStatement delete = connection.prepareStatement("DELETE FROM land_warps WHERE id = ?")) {
            delete.setString(1, id);
            delete.executeUpdate();
        }
    }
}

/*
 * Explains on one line why two storage snapshots differ, for use in error messages. describe first
 * reports per-category counts, then checks categories in a fixed order and stops at the first one
 * that yields a difference. Within a category, compare indexes both lists by a key and walks the
 * keys in sorted text order, and fields reports the first differing field of a matched pair.
 * Values that are strings are shown only by their length.
 */
package io.github.jalvito.landward.storage.migration;

import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.storage.StorageSnapshot;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

final class SnapshotDifference {
    private SnapshotDifference() {}

    /**
     * Returns the counts prefix followed by either the first difference found or a fallback
     * phrase. The fallback appears when compare cannot see the mismatch, such as two entries
     * sharing one key, where the later one overwrites the earlier, or records that differ only in
     * fields not listed.
     */
    static String describe(StorageSnapshot source, StorageSnapshot target) {
        String counts = "counts(source/target): lands=" + source.lands().size() + "/" + target.lands().size()
                + ", chunks=" + source.claims().size() + "/" + target.claims().size()
                + ", members=" + source.members().size() + "/" + target.members().size()
                + ", safeZones=" + source.adminLandIds().size() + "/" + target.adminLandIds().size()
                + ", features=" + source.features().size() + "/" + target.features().size()
                + ", warps=" + warps(source) + "/" + warps(target) + "; ";
        // Each detail lambda lists fields in priority order and fields returns only the first
        // mismatch, so a land whose owner and name both differ reports only ownerUuid.
        String difference = compare("land", source.lands(), target.lands(), Land::id, (a, b) -> fields(
                new Field("ownerUuid", a.ownerId(), b.ownerId()),
                new Field("name", a.name(), b.name()), new Field("createdAt", a.createdAt(), b.createdAt()),
                new Field("memberPermissions", a.memberPermissions(), b.memberPermissions()),
                new Field("protectionSettings", a.protectionSettings(), b.protectionSettings())));
        if (difference == null) difference = compare("chunk", source.claims(), target.claims(),
                ClaimedChunk::position, (a, b) -> fields(new Field("landId", a.landId(), b.landId())));
        // Members have no single ID, so the key joins the land and player IDs as
        // "landId:playerId".
        if (difference == null) difference = compare("member", source.members(), target.members(),
                m -> m.landId() + ":" + m.playerId(), (a, b) -> fields(new Field("permissions",
                        a.permissions(), b.permissions())));
        // Admin land IDs are their own keys and the detail returns null, so only keys present on
        // one side are ever reported here.
        if (difference == null) difference = compare("safeZone", source.adminLandIds(), target.adminLandIds(),
                Function.identity(), (a, b) -> null);
        // Because the safe zone is checked before the environment result is used, a safe-zone
        // mismatch is reported even when the environment also differs; warps are compared only
        // when both match.
        if (difference == null) difference = compare("features", source.features(), target.features(),
                LandFeatures::landId, (a, b) -> {
                    String environment = fields(new Field("environment", a.environment().allowed(),
                            b.environment().allowed()));
                    String zone = fields(new Field("safe zone", a.safeZone(), b.safeZone()));
                    if (zone != null) return zone;
                    // Warp lists go through the same keyed routine, nesting the message as
                    // "features=<landId> warp=<warpId> field=x source=<value> target=<value>".
                    return environment != null ? environment : compare("warp", a.warps(), b.warps(),
                            LandWarp::id, (x, y) -> fields(new Field("name", x.name(), y.name()),
                            new Field("worldUuid", x.worldId(), y.worldId()),
                            new Field("x", x.x(), y.x()), new Field("y", x.y(), y.y()),
                            new Field("z", x.z(), y.z()), new Field("yaw", x.yaw(), y.yaw()),
                            new Field("pitch", x.pitch(), y.pitch())));
                });
        // Protections and placements are compared as whole records, so the message names
        // field=record and prints each record through String.valueOf.
        if (difference == null) difference = compare("protection", source.protections(),
                target.protections(), p -> p.id(), (a, b) -> fields(new Field("record", a, b)));
        if (difference == null) difference = compare("placement", source.placements(),
                target.placements(), p -> p.position(), (a, b) -> fields(new Field("record", a, b)));
        return counts + (difference == null ? "no differing field found" : difference);
    }

    /**
     * Totals warps across every features entry, since warps sit inside LandFeatures rather than in
     * a top-level list.
     */
    private static long warps(StorageSnapshot snapshot) {
        return snapshot.features().stream().mapToLong(f -> f.warps().size()).sum();
    }

    /**
     * Returns the first problem in sorted key order, or null when every shared key maps to equal
     * values or detail declines to explain each mismatch; if one list repeats a key, the later
     * element replaces the earlier one in its map.
     */
    private static <T, K> String compare(String category, List<T> source, List<T> target,
            Function<T, K> key, BiFunction<T, T, String> detail) {
        Map<K, T> a = new HashMap<>();
        Map<K, T> b = new HashMap<>();
        source.forEach(v -> a.put(key.apply(v), v));
        target.forEach(v -> b.put(key.apply(v), v));
        HashSet<K> keys = new HashSet<>(a.keySet());
        keys.addAll(b.keySet());
        // Sorting by toString makes the reported difference repeatable across runs instead of
        // depending on HashSet iteration order.
        for (K id : keys.stream().sorted(Comparator.comparing(Object::toString)).toList()) {
            // A key found only in target is reported as unexpected, and one found only in source
            // as missing.
            if (!a.containsKey(id)) return category + "=" + id + " unexpected in target";
            if (!b.containsKey(id)) return category + "=" + id + " missing from target";
            if (!Objects.equals(a.get(id), b.get(id))) {
                String message = detail.apply(a.get(id), b.get(id));
                // A null message means no listed field differs, so the loop moves on to the next
                // key.
                if (message != null) return category + "=" + id + " " + message;
            }
        }
        return null;
    }

    private record Field(String name, Object source, Object target) {}

    /**
     * Compares each pair with Objects.equals and formats the first mismatch as "field=<name>
     * source=<value> target=<value>", or returns null when all match.
     */
    private static String fields(Field... fields) {
        for (Field f : fields) if (!Objects.equals(f.source, f.target)) return "field=" + f.name
                + " source=" + value(f.source) + " target=" + value(f.target);
        return null;
    }

    /**
     * A string such as "Home" becomes <text length=4>; every other value, including null, goes
     * through String.valueOf.
     */
    private static String value(Object v) {
        return v instanceof String s ? "<text length=" + s.length() + ">" : String.valueOf(v);
    }
}

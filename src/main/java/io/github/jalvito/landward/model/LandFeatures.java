/*
 * Bundles a land's environment rules, warps and optional safe-zone profile, putting warps in a
 * fixed order and rejecting duplicates when the record is built.
 */
package io.github.jalvito.landward.model;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record LandFeatures(
        UUID landId,
        EnvironmentSettings environment,
        List<LandWarp> warps,
        SafeZoneProfile safeZone) {
    public LandFeatures(UUID landId, EnvironmentSettings environment, List<LandWarp> warps) {
        // This shorter constructor leaves safeZone null.
        this(landId, environment, warps, null);
    }

    public LandFeatures {
        Objects.requireNonNull(landId);
        Objects.requireNonNull(environment);
        // Sorting by the string form of each id gives the same order whatever order the caller
        // supplied; toList returns an unmodifiable list.
        warps = warps.stream()
                .sorted(Comparator.comparing(warp -> warp.id().toString()))
                .toList();
        Set<String> names = new HashSet<>();
        Set<UUID> ids = new HashSet<>();
        for (LandWarp warp : warps) {
            // Names are compared in lower case, so "Home" and "home" collide; a repeated id also
            // fails.
            if (!names.add(warp.normalizedName()) || !ids.add(warp.id())) {
                throw new IllegalArgumentException("Duplicate warp");
            }
        }
    }
}

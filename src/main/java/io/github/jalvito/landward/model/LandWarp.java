/*
 * Validates and stores a named teleport destination, and derives its lower-case lookup name and
 * its chunk; renamed runs the same checks again on the new name.
 */
package io.github.jalvito.landward.model;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record LandWarp(
        UUID id,
        String name,
        UUID worldId,
        double x,
        double y,
        double z,
        float yaw,
        float pitch) {
    public LandWarp {
        Objects.requireNonNull(id);
        Objects.requireNonNull(worldId);
        // Null becomes empty and then fails the pattern, which after stripping accepts 1 to 24
        // letters, digits, spaces, underscores or hyphens.
        name = name == null ? "" : name.strip();
        if (!name.matches("[\\p{L}\\p{N} _-]{1,24}")) {
            throw new IllegalArgumentException("Invalid warp name");
        }
        // Only x and z have a range limit; y may be any finite value.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000) {
            throw new IllegalArgumentException("Invalid warp destination");
        }
    }

    public String normalizedName() {
        return name.toLowerCase(Locale.ROOT);
    }

    public ChunkPosition chunk() {
        // Flooring before the shift places negative coordinates in the right chunk: x = -0.5
        // floors to -1, and -1 >> 4 is -1, while truncating would give chunk 0.
        return new ChunkPosition(worldId, (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public LandWarp renamed(String replacement) {
        return new LandWarp(id, replacement, worldId, x, y, z, yaw, pitch);
    }
}

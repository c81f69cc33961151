/*
 * An immutable 9×5 chunk grid around an origin shifted by a pan offset. move returns a new
 * viewport with each offset clamped to ±limit, and chunk maps an inventory slot to a chunk around
 * center().
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.model.ChunkPosition;

import java.util.Objects;

record ChunkMapViewport(ChunkPosition origin, int offsetX, int offsetZ) {
    ChunkMapViewport {
        Objects.requireNonNull(origin);
    }

    static int limit(int configured) {
        // Negative values clamp to 0 and values above 1024 to 1024, so the pan range never exceeds
        // ±1024 chunks.
        return Math.clamp(configured, 0, 1_024);
    }

    ChunkMapViewport move(int dx, int dz, int configured) {
        int maximum = limit(configured);
        return new ChunkMapViewport(
                origin,
                Math.clamp((long) offsetX + dx, -maximum, maximum),
                Math.clamp((long) offsetZ + dz, -maximum, maximum));
    }

    ChunkPosition center() {
        return new ChunkPosition(origin.worldId(), Math.addExact(origin.x(), offsetX),
                Math.addExact(origin.z(), offsetZ));
    }

    ChunkPosition chunk(int slot) {
        if (slot < 0 || slot >= 45) throw new IllegalArgumentException("Not a map chunk slot");
        ChunkPosition center = center();
        // Column = slot % 9 and row = slot / 9: slot 0 → x-4, z-2; slot 22 → the center; slot 44 →
        // x+4, z+2.
        return new ChunkPosition(center.worldId(), center.x() + slot % 9 - 4,
                center.z() + slot / 9 - 2);
    }
}

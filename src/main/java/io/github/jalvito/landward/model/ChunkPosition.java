/*
 * Chunk coordinates within one world, with derived block bounds.
 */
package io.github.jalvito.landward.model;

import java.util.UUID;

public record ChunkPosition(UUID worldId, int x, int z) {

    public int minBlockX() {
        // Shifting left by 4 multiplies by 16, so chunk -1 starts at block -16.
        return x << 4;
    }

    public int maxBlockXExclusive() {
        return minBlockX() + 16;
    }

    public int minBlockZ() {
        return z << 4;
    }

    public int maxBlockZExclusive() {
        return minBlockZ() + 16;
    }
}

/*
 * Picks the chunk an admin claim map centers on. With a land selected, that is the land's claim
 * that sorts first by world UUID string, then x, then z. With no selection, or when the land has
 * no claims, the current position is kept.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;

import java.util.Collection;
import java.util.Comparator;
import java.util.UUID;

final class AdminClaimMapCenter {
    private AdminClaimMapCenter() {}

    static ChunkPosition select(ChunkPosition current, UUID selectedLand,
            Collection<ClaimedChunk> claims) {
        if (selectedLand == null) return current;
        // The ordering is total, so the same claims always give the same center whatever the
        // collection's iteration order.
        return claims.stream()
                .filter(claim -> claim.landId().equals(selectedLand))
                .map(ClaimedChunk::position)
                .min(Comparator.comparing((ChunkPosition position) -> position.worldId().toString())
                        .thenComparingInt(ChunkPosition::x)
                        .thenComparingInt(ChunkPosition::z))
                .orElse(current);
    }
}

/*
 * Static helper that returns the name of the land claiming a chunk position, or an empty string
 * when the chunk is unclaimed.
 */
package io.github.jalvito.landward.integration.placeholder;

import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;

final class CurrentClaimName {
    private CurrentClaimName() {
    }

    static String resolve(LandManager lands, ChunkPosition position) {
        return lands.landAt(position).map(Land::name).orElse("");
    }
}

/*
 * Links one chunk position to the id of the land claiming it.
 */
package io.github.jalvito.landward.model;

import java.util.UUID;

public record ClaimedChunk(ChunkPosition position, UUID landId) {
}

/*
 * Block coordinate with a required world id; chunk() uses an arithmetic shift by 4, so x = -1
 * falls in chunk -1 and x = 16 in chunk 1.
 */
package io.github.jalvito.landward.blockprotection;

import io.github.jalvito.landward.model.ChunkPosition;

import java.util.Objects;
import java.util.UUID;

public record BlockKey(UUID world, int x, int y, int z) {
  public BlockKey {
    Objects.requireNonNull(world);
  }

  public ChunkPosition chunk() {
    return new ChunkPosition(world, x >> 4, z >> 4);
  }

  public String label() {
    return x + ", " + y + ", " + z;
  }
}

/*
 * Immutable record of one placed block: position, land, owner, material name and generation id,
 * where the constructor rejects any null component.
 */
package io.github.jalvito.landward.blockprotection;

import java.util.Objects;
import java.util.UUID;

public record BlockPlacement(
    BlockKey position, UUID landId, UUID owner, String material, UUID generation) {
  public BlockPlacement {
    Objects.requireNonNull(position);
    Objects.requireNonNull(landId);
    Objects.requireNonNull(owner);
    Objects.requireNonNull(material);
    Objects.requireNonNull(generation);
  }
}

/*
 * Immutable protection unit of one or two blocks owned by a player on a land, with shared member
 * ids, a creation value and a revision counter. The canonical constructor sorts blocks by x, then
 * y, then z, and copies the shared set before validating. As a result, the same blocks given in
 * either order produce equal records.
 */
package io.github.jalvito.landward.blockprotection;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record BlockProtection(
    UUID id,
    UUID landId,
    UUID owner,
    String material,
    List<BlockKey> blocks,
    Set<UUID> shared,
    long created,
    long revision) {
  public BlockProtection(
      final UUID id,
      final UUID landId,
      final UUID owner,
      final String material,
      List<BlockKey> blocks,
      Set<UUID> shared,
      final long created,
      final long revision) {
    Objects.requireNonNull(id);
    Objects.requireNonNull(landId);
    Objects.requireNonNull(owner);
    Objects.requireNonNull(material);
    // Sorting happens before validation, so blocks.getFirst() below is the lowest block rather
    // than the first one supplied.
    blocks =
        blocks.stream()
            .sorted(
                Comparator.comparingInt(BlockKey::x)
                    .thenComparingInt(BlockKey::y)
                    .thenComparingInt(BlockKey::z))
            .toList();
    shared = Set.copyOf(shared);
    // unitWorld is null only when blocks is empty, and that case is rejected by the first
    // condition before the world comparison runs.
    final UUID unitWorld = blocks.isEmpty() ? null : blocks.getFirst().world();
    // A unit is one or two distinct blocks in a single world.
    if (blocks.isEmpty()
        || blocks.size() > 2
        || Set.copyOf(blocks).size() != blocks.size()
        || blocks.stream().anyMatch(b -> !b.world().equals(unitWorld)))
      throw new IllegalArgumentException("Invalid protection unit");
    this.id = id;
    this.landId = landId;
    this.owner = owner;
    this.material = material;
    this.blocks = blocks;
    this.shared = shared;
    this.created = created;
    this.revision = revision;
  }

  /**
   * Returns a copy with a new member set and revision + 1 (revision 4 becomes 5); the id, land,
   * owner, blocks and created value stay unchanged.
   */
  public BlockProtection sharing(final Set<UUID> members) {
    return new BlockProtection(
        this.id,
        this.landId,
        this.owner,
        this.material,
        this.blocks,
        members,
        this.created,
        this.revision + 1);
  }

  /**
   * Matches on the stored material name; the suffix checks cover every name ending in COPPER_CHEST
   * or SHULKER_BOX, while doors, gates, levers and buttons return false.
   */
  public boolean storage() {
    return material.equals("CHEST")
        || material.equals("TRAPPED_CHEST")
        || material.endsWith("COPPER_CHEST")
        || material.equals("BARREL")
        || material.endsWith("SHULKER_BOX");
  }
}

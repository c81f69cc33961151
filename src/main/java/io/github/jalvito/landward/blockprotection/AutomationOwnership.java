/*
 * Decides which hoppers are private. build() indexes hopper placements and blocks of storage
 * protections. It then walks each face-connected group of hoppers sharing one owner. A group
 * becomes private when any member touches storage protected by that same owner. The result is an
 * immutable Snapshot, tagged with a caller-supplied revision, that maps each private hopper to its
 * owner and to the ids of the protections its group touches.
 */
package io.github.jalvito.landward.blockprotection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class AutomationOwnership {
  private AutomationOwnership() {}

  /**
   * The compact constructor replaces both maps, and each origin set, with unmodifiable copies; the
   * two-argument form supplies empty origins.
   */
  public record Snapshot(
      long revision, Map<BlockKey, UUID> privateHoppers, Map<BlockKey, Set<UUID>> origins) {
    public Snapshot(final long revision, final Map<BlockKey, UUID> privateHoppers) {
      this(revision, privateHoppers, Map.of());
    }

    public Snapshot {
      privateHoppers = Map.copyOf(privateHoppers);
      origins =
          origins.entrySet().stream()
              .collect(
                  Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> Set.copyOf(e.getValue())));
    }
  }

  public static Snapshot build(
      final long revision,
      final List<BlockPlacement> placements,
      final List<BlockProtection> protections) {
    final HashMap<BlockKey, UUID> hoppers = new HashMap<>();
    // storage holds each protected storage block's owner and storageIds its protection id; a block
    // listed twice keeps the later protection.
    final HashMap<BlockKey, UUID> storage = new HashMap<>();
    final HashMap<BlockKey, UUID> storageIds = new HashMap<>();
    final HashMap<BlockKey, Set<UUID>> originsByHopper = new HashMap<>();
    for (final BlockPlacement p : placements) {
      if (p.material().equals("HOPPER")) {
        hoppers.put(p.position(), p.owner());
      }
    }
    for (final BlockProtection p : protections) {
      if (p.storage()) {
        for (final BlockKey b : p.blocks()) {
          storage.put(b, p.owner());
          storageIds.put(b, p.id());
        }
      }
    }
    // Each connected group of same-owner hoppers touching that owner's protected storage
    // becomes private, remembering which protections it is attached to.
    final HashSet<BlockKey> visited = new HashSet<>();
    final HashMap<BlockKey, UUID> privateHoppers = new HashMap<>();
    for (final Map.Entry<BlockKey, UUID> entry : hoppers.entrySet()) {
      // visited.add returns false for hoppers already swept into an earlier group, so each group
      // is walked once.
      if (!visited.add(entry.getKey())) continue;
      final UUID owner = entry.getValue();
      final ArrayDeque<BlockKey> pending = new ArrayDeque<>();
      final ArrayList<BlockKey> component = new ArrayList<>();
      final HashSet<UUID> origins = new HashSet<>();
      pending.add(entry.getKey());
      while (!pending.isEmpty()) {
        final BlockKey b = pending.removeFirst();
        component.add(b);
        for (final BlockKey neighbor : neighbors(b)) {
          // Origins are gathered from the neighbors of every hopper in the group. In a chain of
          // three hoppers where only the last touches the owner's chest, all three become private
          // with that chest's protection id.
          if (owner.equals(storage.get(neighbor))) origins.add(storageIds.get(neighbor));
          // Marking the neighbor visited before queuing keeps a hopper from entering the queue
          // twice through different paths.
          if (owner.equals(hoppers.get(neighbor)) && visited.add(neighbor))
            pending.addLast(neighbor);
        }
      }
      // Groups without any adjacent storage of their owner are left out of both maps entirely.
      if (!origins.isEmpty()) {
        final Set<UUID> immutable = Set.copyOf(origins);
        component.forEach(
            block -> {
              privateHoppers.put(block, owner);
              originsByHopper.put(block, immutable);
            });
      }
    }
    return new Snapshot(revision, privateHoppers, originsByHopper);
  }

  /**
   * Only the six face neighbors in the same world count; diagonal contact does not connect hoppers
   * or storage.
   */
  private static List<BlockKey> neighbors(final BlockKey b) {
    return List.of(
        new BlockKey(b.world(), b.x() + 1, b.y(), b.z()),
        new BlockKey(b.world(), b.x() - 1, b.y(), b.z()),
        new BlockKey(b.world(), b.x(), b.y() + 1, b.z()),
        new BlockKey(b.world(), b.x(), b.y() - 1, b.z()),
        new BlockKey(b.world(), b.x(), b.y(), b.z() + 1),
        new BlockKey(b.world(), b.x(), b.y(), b.z() - 1));
  }
}

/*
 * Writes protections and block placements to a binary stream and reads them back, and checks a
 * storage snapshot for consistency. write() emits a count then fixed-order fields for each
 * protection, followed by a count and records for placements. read() must consume exactly the same
 * order. A UUID is two longs and a block key is a world UUID plus three ints. validate() gathers
 * eligible players per non-admin land and claimed chunks per land, then rejects any protection or
 * placement that breaks those rules.
 */
package io.github.jalvito.landward.blockprotection;

import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.storage.StorageSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ProtectionBackup {
  private ProtectionBackup() {}

  public record Data(List<BlockProtection> locks, List<BlockPlacement> placements) {}

  public static void write(final DataOutputStream out, final StorageSnapshot snapshot)
      throws IOException {
    // Each protection record is id, land, owner, material in modified UTF, created, revision,
    // block count, blocks, shared count and shared ids.
    out.writeInt(snapshot.protections().size());
    for (final BlockProtection p : snapshot.protections()) {
      uuid(out, p.id());
      uuid(out, p.landId());
      uuid(out, p.owner());
      out.writeUTF(p.material());
      out.writeLong(p.created());
      out.writeLong(p.revision());
      out.writeInt(p.blocks().size());
      for (final BlockKey b : p.blocks()) key(out, b);
      out.writeInt(p.shared().size());
      for (final UUID m : p.shared()) uuid(out, m);
    }
    // Placements follow all protections: position, land, owner, material and generation.
    out.writeInt(snapshot.placements().size());
    for (final BlockPlacement p : snapshot.placements()) {
      key(out, p.position());
      uuid(out, p.landId());
      uuid(out, p.owner());
      out.writeUTF(p.material());
      uuid(out, p.generation());
    }
  }

  public static Data read(final DataInputStream in) throws IOException {
    final ArrayList<BlockProtection> locks = new ArrayList<>();
    final ArrayList<BlockPlacement> placements = new ArrayList<>();
    for (int i = count(in); i > 0; i--) {
      final UUID id = uuid(in);
      final UUID land = uuid(in);
      final UUID owner = uuid(in);
      final String material = in.readUTF();
      final long created = in.readLong();
      final long revision = in.readLong();
      final int n = count(in);
      // The unit size is checked here so a bad stream fails as an IOException rather than as the
      // constructor's IllegalArgumentException.
      if (n < 1 || n > 2) throw new IOException("Invalid protection unit size");
      final ArrayList<BlockKey> blocks = new ArrayList<>();
      for (int k = 0; k < n; k++) blocks.add(key(in));
      final HashSet<UUID> members = new HashSet<>();
      for (int k = count(in); k > 0; k--) members.add(uuid(in));
      locks.add(new BlockProtection(id, land, owner, material, blocks, members, created, revision));
    }
    for (int i = count(in); i > 0; i--)
      placements.add(new BlockPlacement(key(in), uuid(in), uuid(in), in.readUTF(), uuid(in)));
    return new Data(List.copyOf(locks), List.copyOf(placements));
  }

  public static void validate(final StorageSnapshot s) throws StorageException {
    // A snapshot with neither protections nor placements passes without looking at lands or
    // claims.
    if (s.protections().isEmpty() && s.placements().isEmpty()) return;
    final Set<UUID> adminLands = Set.copyOf(s.adminLandIds());
    final Map<UUID, Set<UUID>> eligiblePlayers = new HashMap<>();
    for (final Land land : s.lands()) {
      // Admin lands get no entry, so any protection or placement on them finds an empty eligible
      // set and fails.
      if (!adminLands.contains(land.id()))
        eligiblePlayers.computeIfAbsent(land.id(), ignored -> new HashSet<>()).add(land.ownerId());
    }
    for (final LandMember member : s.members()) {
      final Set<UUID> eligible = eligiblePlayers.get(member.landId());
      // Members of admin lands or of unknown lands are skipped, since their land has no entry.
      if (eligible != null) eligible.add(member.playerId());
    }
    final Map<UUID, Set<ChunkPosition>> chunks = new HashMap<>();
    for (final ClaimedChunk claim : s.claims())
      chunks.computeIfAbsent(claim.landId(), ignored -> new HashSet<>()).add(claim.position());
    final HashSet<UUID> ids = new HashSet<>();
    final HashSet<BlockKey> locations = new HashSet<>();
    final HashSet<BlockKey> placed = new HashSet<>();
    for (final BlockProtection p : s.protections()) {
      final Set<UUID> eligible = eligiblePlayers.getOrDefault(p.landId(), Set.of());
      final Set<ChunkPosition> claimed = chunks.getOrDefault(p.landId(), Set.of());
      // Protection ids must be unique, and the owner must be that land's owner or member.
      if (!ids.add(p.id()) || !eligible.contains(p.owner()))
        throw new StorageException("Invalid personal protection owner/land: " + p.id(), null);
      // Each block must be unused by every earlier protection and lie in a chunk claimed by the
      // protection's own land.
      for (final BlockKey b : p.blocks())
        if (!locations.add(b) || !claimed.contains(b.chunk()))
          throw new StorageException("Invalid or duplicate protected location: " + b, null);
      // Sharing is limited to players eligible on the same land.
      for (final UUID m : p.shared())
        if (!eligible.contains(m))
          throw new StorageException("Ineligible shared protection member: " + m, null);
    }
    // Placement positions are checked for uniqueness only among placements, independently of
    // protection locations.
    for (final BlockPlacement p : s.placements())
      if (!placed.add(p.position())
          || !eligiblePlayers.getOrDefault(p.landId(), Set.of()).contains(p.owner())
          || !chunks.getOrDefault(p.landId(), Set.of()).contains(p.position().chunk()))
        throw new StorageException("Invalid block placement record: " + p.position(), null);
  }

  private static int count(final DataInputStream in) throws IOException {
    final int n = in.readInt();
    // Negative counts and counts above 10,000,000 are rejected before any loop runs on them.
    if (n < 0 || n > 10_000_000) throw new IOException("Invalid protection backup count");
    return n;
  }

  private static UUID uuid(final DataInputStream in) throws IOException {
    return new UUID(in.readLong(), in.readLong());
  }

  private static void uuid(final DataOutputStream out, final UUID id) throws IOException {
    out.writeLong(id.getMostSignificantBits());
    out.writeLong(id.getLeastSignificantBits());
  }

  private static void key(final DataOutputStream out, final BlockKey b) throws IOException {
    uuid(out, b.world());
    out.writeInt(b.x());
    out.writeInt(b.y());
    out.writeInt(b.z());
  }

  private static BlockKey key(final DataInputStream in) throws IOException {
    return new BlockKey(uuid(in), in.readInt(), in.readInt(), in.readInt());
  }
}

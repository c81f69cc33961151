/*
 * Keeps personal locks and block placements in memory, with a reverse lookup from block to lock id
 * and a per-chunk set of blocks covered by either. Every mutating call bumps revision so readers
 * can tell that something changed. all, placements and inChunk return copies, so callers can
 * iterate them while the index changes.
 */
package io.github.jalvito.landward.blockprotection;

import io.github.jalvito.landward.model.ChunkPosition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public final class ProtectionIndex {

    /**
     * Incremented on each mutating call, even when a remove finds nothing.
     */
    private final AtomicLong revision = new AtomicLong();
    public long revision() { return revision.get(); }
    private final Map<ChunkPosition, Set<BlockKey>> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, BlockProtection> locks = new ConcurrentHashMap<>();
    /**
     * A block maps to at most one lock; a later put covering the same block overwrites it.
     */
    private final Map<BlockKey, UUID> locations = new ConcurrentHashMap<>();
    private final Map<BlockKey, BlockPlacement> placements = new ConcurrentHashMap<>();

    public BlockProtection at(BlockKey b) { var id = locations.get(b); return id == null ? null : locks.get(id); }
    public BlockProtection get(UUID id) { return locks.get(id); }
    public BlockPlacement placement(BlockKey b) { return placements.get(b); }
    public List<BlockProtection> all() { return List.copyOf(locks.values()); }
    public List<BlockPlacement> placements() { return List.copyOf(placements.values()); }

    public void put(BlockProtection p) {
        locks.put(p.id(), p);
        p.blocks().forEach(b -> { locations.put(b, p.id()); indexed(b); });
        revision.incrementAndGet();
    }

    public void put(BlockPlacement p) {
        placements.put(p.position(), p);
        indexed(p.position());
        revision.incrementAndGet();
    }

    public void remove(UUID id) {
        var p = locks.remove(id);
        // The two-argument remove clears a block only if it still points at this lock, so a block
        // taken over by another lock keeps its entry.
        if (p != null) p.blocks().forEach(b -> { locations.remove(b, id); unindexed(b); });
        revision.incrementAndGet();
    }

    /**
     * Drops the whole lock covering b, with all its blocks, and also the placement at b.
     */
    public void forget(BlockKey b) {
        var p = at(b);
        if (p != null) remove(p.id());
        placements.remove(b);
        unindexed(b);
        revision.incrementAndGet();
    }

    public void clear() { locks.clear(); locations.clear(); placements.clear(); chunks.clear(); revision.incrementAndGet(); }

    public void prune(Predicate<BlockProtection> keep, Predicate<BlockPlacement> keepPlacement) {
        all().stream().filter(keep.negate()).forEach(p -> remove(p.id()));
        // Placements are removed only if unchanged since the snapshot, and each removal bumps
        // revision.
        for (var p : placements()) if (!keepPlacement.test(p)) { placements.remove(p.position(), p); revision.incrementAndGet(); unindexed(p.position()); }
    }

    public Set<BlockKey> inChunk(ChunkPosition chunk) { return Set.copyOf(chunks.getOrDefault(chunk, Set.of())); }

    private void indexed(BlockKey b) {
        chunks.compute(b.chunk(), (c, keys) -> {
            if (keys == null) keys = ConcurrentHashMap.newKeySet();
            keys.add(b);
            return keys;
        });
    }

    /**
     * A chunk keeps a block while a lock or a placement still covers it; returning null removes a
     * chunk set once it is empty.
     */
    private void unindexed(BlockKey b) {
        // The check runs inside the chunk's compute, so a put that indexes the block meanwhile is seen.
        chunks.computeIfPresent(b.chunk(), (c, keys) -> {
            if (at(b) == null && !placements.containsKey(b)) keys.remove(b);
            return keys.isEmpty() ? null : keys;
        });
    }

    /**
     * The member's own locks are removed outright. Other locks lose only the member's share,
     * through a sharing copy. Placements owned by the member are dropped.
     */
    public void removeMember(UUID land, UUID member) {
        for (var p : all()) if (p.landId().equals(land)) {
            if (p.owner().equals(member)) {
                remove(p.id());
                continue;
            }
            if (p.shared().contains(member)) {
                var shared = new HashSet<>(p.shared());
                shared.remove(member);
                put(p.sharing(shared));
            }
        }
        for (var p : placements()) if (p.landId().equals(land) && p.owner().equals(member)) {
            placements.remove(p.position(), p);
            revision.incrementAndGet();
            unindexed(p.position());
        }
    }
}

/*
 * Guards personal block locks in player lands and keeps that guard conservative while ownership
 * writes are in flight or have failed. Every mutation first marks its block keys in an in-memory
 * uncertain map with a fresh marker. It then runs on one background writer thread and clears only
 * the keys still carrying that marker. Failed writes are journaled to a quarantine file, which is
 * reloaded at startup. Access checks (denied, mechanical, automation) treat any uncertain key as
 * locked. Block-state reads and edits are scheduled onto the owning chunk's thread, and player
 * feedback onto the player's thread.
 */
package io.github.jalvito.landward.blockprotection;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.Land;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;

public final class ProtectionService implements AutoCloseable {
    private final LandWardPlugin plugin;
    private final LandManager lands;
    private final ThreadPoolExecutor writer;
    /**
     * Key to the marker of the latest operation claiming it; a key stays here until that same
     * marker is resolved or an unconditional removal runs.
     */
    private final Map<BlockKey, UUID> uncertain = new ConcurrentHashMap<>();
    /**
     * Keys whose pending uncertainty comes only from a paired-block metadata write, tagged with
     * the same marker as in uncertain.
     */
    private final Map<BlockKey, UUID> metadataWrites = new ConcurrentHashMap<>();
    /**
     * Lock that makes "check then mark" on the uncertain map atomic across callers.
     */
    private final Object markers = new Object();
    private volatile boolean closed;
    /**
     * Starts at revision -1 so the first revision comparison misses and a rebuild is queued.
     */
    private volatile AutomationOwnership.Snapshot automation = new AutomationOwnership.Snapshot(-1, Map.of());
    /**
     * Ensures at most one hopper-ownership rebuild sits in the writer queue at a time.
     */
    private final AtomicBoolean automationQueued = new AtomicBoolean();
    private ProtectionQuarantine quarantine;
    /**
     * Once set, uncertain() denies every block in a non-administrative land, because failures can
     * no longer be journaled.
     */
    private volatile boolean quarantineUnavailable;
    private volatile boolean storageUnavailable;

    /**
     * Once flagged, uncertain() reports every block in a land world as uncertain, and "locked"
     * messages become "storage-error".
     */
    public void storageUnavailable() { storageUnavailable = true; }

    public ProtectionService(LandWardPlugin plugin, LandManager lands) {
        this.plugin = plugin;
        this.lands = lands;
        lands.personalCleanup(this::lifecycleCleanup);
        try {
            quarantine = new ProtectionQuarantine(plugin.getDataFolder().toPath().resolve("block-protection-quarantine.txt"));
            // Each journaled location gets a random marker that no operation holds, so resolved()
            // can never clear it; only resolvedRemoval does.
            quarantine.locations().forEach(b -> uncertain.put(b, UUID.randomUUID()));
        } catch (IOException error) {
            quarantineUnavailable = true;
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Cannot verify block-protection-quarantine.txt; personal block interactions in player lands are denied until repaired", error);
        }
        // Single-thread executor: every write runs serially in submission order. The bounded queue
        // of 4096 with AbortPolicy makes overflow throw RejectedExecutionException, which callers
        // turn into quarantine or a storage-error message.
        writer = new ThreadPoolExecutor(1, 1, 0L, java.util.concurrent.TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(4096), r -> {Thread t = new Thread(r, "LandWard-block-protection"); t.setDaemon(true); return t;},
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Protection is off unless block-protection.enabled is explicitly true, and always off after
     * close().
     */
    public boolean enabled() { return !closed && plugin.getConfig().getBoolean("block-protection.enabled", false); }
    public boolean enabledIn(org.bukkit.World world) { return enabled() && world != null && plugin.isLandWorld(world); }
    /**
     * A world that is not loaded counts as enabled, so protection is not lifted just because the
     * world lookup fails.
     */
    boolean enabledAt(BlockKey key) { if (!enabled()) return false; org.bukkit.World world = org.bukkit.Bukkit.getWorld(key.world()); return world == null || plugin.isLandWorld(world); }
    /**
     * True if the key is uncertain, directly locked, or has a recorded placement.
     */
    boolean tracked(BlockKey key) { return uncertain.containsKey(key) || lands.personalProtections().at(key) != null || lands.personalProtections().placement(key) != null; }
    /**
     * With storage down, any block in a land world is uncertain. Otherwise a key is uncertain if
     * marked, or if the journal is unusable and it sits in a non-administrative land.
     */
    public boolean uncertain(BlockKey b) { if (storageUnavailable) { var world = org.bukkit.Bukkit.getWorld(b.world()); return world != null && plugin.isLandWorld(world); } return uncertain.containsKey(b) || (quarantineUnavailable && lands.landAt(b.chunk()).filter(l -> !lands.isAdministrative(l)).isPresent()); }
    public record AutomationState(UUID owner, boolean uncertain) {}
    /**
     * True only while this key's metadata marker is also its current uncertain marker and both
     * storage and journal are healthy. This separates a metadata-only pending write from a real
     * ownership change.
     */
    public boolean metadataOnly(BlockKey key) { UUID marker = metadataWrites.get(key); return marker != null && marker.equals(uncertain.get(key)) && !storageUnavailable && !quarantineUnavailable; }

    /**
     * Only placements recorded as HOPPER can carry automation ownership; every other block reports
     * no owner and not uncertain.
     */
    public AutomationState automation(BlockKey key) {
        BlockPlacement placement = lands.personalProtections().placement(key);
        if (placement == null || !placement.material().equals("HOPPER")) return new AutomationState(null, false);
        long revision = lands.personalProtections().revision(); AutomationOwnership.Snapshot snapshot = automation;
        // A stale snapshot is never used. The caller gets "uncertain" while a rebuild is queued on
        // the writer.
        if (snapshot.revision() != revision) {
            if (automationQueued.compareAndSet(false, true))
                try { writer.execute(() -> {try { long version = lands.personalProtections().revision(); AutomationOwnership.Snapshot updated = AutomationOwnership.build(version, lands.personalProtections().placements(), lands.personalProtections().all()); if (version == lands.personalProtections().revision()) automation = updated; } finally { automationQueued.set(false); }}); } catch (java.util.concurrent.RejectedExecutionException full) { automationQueued.set(false); }
            return new AutomationState(null, true);
        }
        return new AutomationState(snapshot.privateHoppers().get(key), false);
    }

    public Set<UUID> automationOrigins(BlockKey key) { return automation.origins().getOrDefault(key, Set.of()); }

    /**
     * Outside any land, automation is allowed. Administrative lands need container permission or
     * the safe-zone CONTAINERS rule. Player lands need personal membership plus container
     * permission.
     */
    public boolean automationRights(UUID owner, BlockKey key) { Land land = lands.landAt(key.chunk()).orElse(null); if (land == null) return true; if (lands.isAdministrative(land)) return lands.permissions(owner, land.id()).containers() || plugin.safeZoneAllows(land.id(), io.github.jalvito.landward.model.SafeZoneProfile.Rule.CONTAINERS); return lands.personalMember(land.id(), owner) && lands.permissions(owner, land.id()).containers(); }
    /**
     * Captures the four protection permission nodes at call time; later permission changes do not
     * alter this actor.
     */
    public ProtectionActor actor(Player p) { return new ProtectionActor(p.getUniqueId(), p.hasPermission("landward.protection.create"), p.hasPermission("landward.protection.own"), p.hasPermission("landward.protection.manage"), p.hasPermission("landward.admin.protection.manage")); }
    /**
     * Visible to land members holding any of create, own or manage. Admin managers also see it,
     * but only for non-administrative lands; nothing is visible while storage is down.
     */
    public boolean visible(Player p, UUID land) { ProtectionActor a = actor(p); return enabledIn(p.getWorld()) && !storageUnavailable && (lands.personalMember(land, a.id()) && (a.create() || a.own() || a.landManage()) || a.adminManage() && lands.land(land).filter(l -> !lands.isAdministrative(l)).isPresent()); }

    /**
     * Checks are ordered: disabled allows, uncertain denies, and a direct lock decides by personal
     * access. After that, hopper automation is consulted.
     */
    public boolean denied(Player p, BlockKey b) {
        if (!enabledAt(b)) return false;
        if (uncertain(b)) return true;
        var lock = lands.personalProtections().at(b);
        if (lock != null) return !lands.personalAccess(p.getUniqueId(), lock, plugin.getConfig().getBoolean("block-protection.land-owner-bypass", false), p.hasPermission("landward.admin.protection.bypass"));
        AutomationState state = automation(b);
        if (state.uncertain()) return true;
        // Not a private hopper and not locked, so the block is open.
        if (state.owner() == null) return false;
        Set<UUID> origins = automation.origins().getOrDefault(b, Set.of());
        // A private hopper whose origin locks are unknown is denied rather than opened.
        if (origins.isEmpty()) return true;
        // Every origin lock must still exist and grant the player personal access, plus admin
        // bypass or container permission; one failing origin denies the whole hopper.
        for (UUID id : origins) {
            var source = lands.personalProtections().get(id);
            if (source == null || !lands.personalAccess(p.getUniqueId(), source, plugin.getConfig().getBoolean("block-protection.land-owner-bypass", false), p.hasPermission("landward.admin.protection.bypass")) || !(plugin.adminBypasses().isEnabled(p) || lands.permissions(p.getUniqueId(), source.landId()).containers())) return true;
        }
        return false;
    }
    /**
     * Reports whether machines should treat the block as protected: uncertain, directly locked, or
     * a private or unresolved hopper.
     */
    public boolean mechanical(BlockKey b) { if (!enabledAt(b)) return false; if (uncertain(b) || lands.personalProtections().at(b) != null) return true; AutomationState state = automation(b); return state.uncertain() || state.owner() != null; }
    public void tell(Player p, String key) { if (storageUnavailable && key.equals("locked")) key = "storage-error"; p.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(p), "block-protection." + key)); }
    public void tell(Player p, String key, Map<String, ?> data) { p.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(p), "block-protection." + key, data)); }

    /**
     * The compact constructor copies blocks and generations, so a selection is immutable and
     * equals() compares values; create() relies on this when re-inspecting.
     */
    public record Selection(UUID land, String material, List<BlockKey> blocks, Map<BlockKey, UUID> generations, String shape) { public Selection {blocks = List.copyOf(blocks); generations = Map.copyOf(generations);} }
    @FunctionalInterface public interface Checked { void run() throws Exception; }

    /**
     * Reads the clicked block on its chunk thread, then every block of its unit on their own chunk
     * threads (x >> 4 floors, so x = -1 maps to chunk -1). Each part must match the first in
     * material, unit set and shape, lie in the given land, and not be uncertain, or the future
     * fails with "changed".
     */
    public CompletableFuture<Selection> inspect(UUID land, BlockKey key) {
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(key.world());
        if (world == null || !enabledIn(world)) return CompletableFuture.failedFuture(new IllegalArgumentException("changed"));
        return plugin.scheduler().atChunk(world, key.x() >> 4, key.z() >> 4, () -> ProtectionBlocks.part(world.getBlockAt(key.x(), key.y(), key.z()))).thenCompose(first -> {
            List<CompletableFuture<ProtectionBlocks.Part>> tasks = first.unit().stream().map(b -> plugin.scheduler().atChunk(world, b.x() >> 4, b.z() >> 4, () -> ProtectionBlocks.part(world.getBlockAt(b.x(), b.y(), b.z())))).toList();
            return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).thenApply(v -> {
                if (!enabledIn(world)) throw new IllegalArgumentException("changed");
                HashMap<BlockKey,UUID> generations=new HashMap<>();
                // Unit membership is compared as sets, so a double chest reported as [A,B] from
                // one half and [B,A] from the other still matches.
                for (var task : tasks) { ProtectionBlocks.Part part = task.join(); if (!part.material().equals(first.material()) || !Set.copyOf(part.unit()).equals(Set.copyOf(first.unit())) || !part.shape().equals(first.shape()) || !lands.landAt(part.key().chunk()).map(l -> l.id().equals(land)).orElse(false) || uncertain(part.key())) throw new IllegalArgumentException("changed"); var placed = lands.personalProtections().placement(part.key()); if (placed != null) generations.put(part.key(), placed.generation()); }
                return new Selection(land, first.material(), first.unit(), generations, first.shape());
            });
        });
    }

    public void submit(Player p, Checked action, Runnable success) {
        enqueue(p, action, success, () -> {}, this::enabled);
    }

    void submit(Player p, BlockKey location, Checked action, Runnable success) { submit(p, location, action, success, () -> {}); }
    /**
     * Runs whenever the service is open, even with block protection disabled in config.
     */
    public void maintenance(Player p, Checked action, Runnable success) { enqueue(p, action, success, () -> {}, () -> true); }
    /**
     * The player's world is captured at submission, so availability is judged against the world
     * where the request started.
     */
    private void submit(Player p, BlockKey location, Checked action, Runnable success, Runnable cleanup) {
        org.bukkit.World initiatingWorld = p.getWorld();
        enqueue(p, action, success, cleanup, () -> enabledIn(initiatingWorld) && enabledAt(location));
    }

    /**
     * Availability is checked before queueing, on the writer before the action, and on the player
     * thread before success. Cleanup runs exactly once on every path: early exit, the writer's
     * finally, or rejection.
     */
    private void enqueue(Player p, Checked action, Runnable success, Runnable cleanup, BooleanSupplier available) {
        if (closed || !available.getAsBoolean()) { cleanup.run(); tell(p, "disabled"); return; }
        // A StorageException quarantines every currently locked block. Known
        // IllegalArgumentException messages reach the player as their own locale key; everything
        // else shows storage-error.
        try { writer.execute(() -> { try { if (closed || !available.getAsBoolean()) return; action.run(); plugin.scheduler().player(p, () -> {if (!closed && available.getAsBoolean()) success.run();}); } catch (Exception error) { if (error instanceof io.github.jalvito.landward.storage.StorageException) failed(lands.personalProtections().all().stream().flatMap(lock -> lock.blocks().stream()).toList()); plugin.getLogger().log(java.util.logging.Level.WARNING, "Personal block protection mutation failed for " + p.getUniqueId(), error); plugin.scheduler().player(p, () -> tell(p, error instanceof IllegalArgumentException && Set.of("denied", "changed", "unknown-owner", "limit", "unsupported").contains(error.getMessage()) ? error.getMessage() : "storage-error")); } finally { cleanup.run(); }}); }
        catch (java.util.concurrent.RejectedExecutionException e) { cleanup.run(); tell(p, "storage-error"); }
    }

    /**
     * The public variant forgets all removed keys; the invalid-block variant forgets a key only if
     * the given lock and placement are still current.
     */
    public void observe(List<BlockPlacement> placements, List<BlockKey> removed, Runnable committed) { observe(placements, removed, committed, false, () -> lands.forgetPersonal(removed)); }
    void observePairedBlock(List<BlockPlacement> placements, List<BlockKey> removed) { observe(placements, removed, null, true, () -> lands.forgetPersonal(removed)); }
    void observeInvalidBlock(BlockKey key, BlockProtection lock, BlockPlacement placement) { observe(List.of(), List.of(key), null, false, () -> lands.forgetPersonalIfCurrent(key, lock, placement)); }
    private void observe(List<BlockPlacement> placements, List<BlockKey> removed, Runnable committed, boolean pairedBlockMetadata, Checked persistRemoval) {
        // All touched keys share one new marker. Paired metadata writes tag the key only when it
        // was not already uncertain for another reason.
        HashSet<BlockKey> keys=new HashSet<>(removed); placements.forEach(p->keys.add(p.position())); UUID marker=UUID.randomUUID(); synchronized(markers){for(BlockKey key : keys){if(pairedBlockMetadata&&(!uncertain(key)||metadataOnly(key)))metadataWrites.put(key,marker); uncertain.put(key,marker);}}
        // Removals persist before placements, then only keys still holding this marker are
        // cleared, so a newer operation's mark survives. Map.remove(key, marker) likewise leaves a
        // newer metadata tag intact.
        try { writer.execute(() -> { try { if(!removed.isEmpty()) persistRemoval.run(); for (BlockPlacement p : placements) lands.recordPlacement(p); resolved(keys, marker); if(committed != null) committed.run(); } catch (Exception error) { failed(keys); plugin.getLogger().log(java.util.logging.Level.SEVERE, "Cannot persist block ownership at " + keys + "; locations remain quarantined across restarts until verified recovery", error); } finally { keys.forEach(k -> metadataWrites.remove(k, marker)); }}); }
        catch (java.util.concurrent.RejectedExecutionException e) { failed(keys); keys.forEach(k -> metadataWrites.remove(k, marker)); plugin.getLogger().severe("Personal protection writer is full; locations quarantined: " + keys); }
    }
    /**
     * Records placements first, then creates the lock only if protection is still enabled at the
     * first block; when disabled, placements are stored without a lock.
     */
    public void automatic(Player player, ProtectionActor actor, UUID land, String material, List<BlockKey> unit, List<BlockPlacement> placements) {
        UUID marker=UUID.randomUUID(); synchronized(markers){unit.forEach(b->uncertain.put(b,marker));}
        // Rejections (IllegalArgumentException) just release this marker and tell the player,
        // while any other failure quarantines the unit.
        try { writer.execute(() -> { try { for(BlockPlacement placement:placements) lands.recordPlacement(placement); if(enabledAt(unit.getFirst())){ if(unit.stream().anyMatch(b->!marker.equals(uncertain.get(b)))) throw new IllegalArgumentException("changed"); HashMap<BlockKey,UUID> generations=new HashMap<>(); for(BlockKey b:unit){var placement=lands.personalProtections().placement(b); if(placement!=null) generations.put(b,placement.generation());} BlockProtection saved=lands.protect(actor,land,material,unit,generations,plugin.getConfig().getInt("block-protection.max-blocks-per-player",-1)); seal(saved);} resolved(unit,marker);} catch(IllegalArgumentException rejected){unit.forEach(b->uncertain.remove(b,marker)); plugin.scheduler().player(player,()->tell(player,Set.of("limit","unknown-owner","changed","denied").contains(rejected.getMessage())?rejected.getMessage():"changed"));} catch(Exception failure){failed(unit); plugin.getLogger().log(java.util.logging.Level.SEVERE,"Automatic personal protection failed at "+unit+"; locations remain quarantined",failure);} });
        } catch(java.util.concurrent.RejectedExecutionException error){failed(unit); plugin.getLogger().severe("Automatic personal protection queue is full; locations quarantined: "+unit);}
    }

    /**
     * The new unit is the existing blocks plus the placed half. The lock revision is passed so the
     * store can reject a stale lock.
     */
    public void expandChest(ProtectionActor actor,BlockProtection lock,BlockPlacement placed,Chest shape){ ArrayList<BlockKey> unit=new ArrayList<>(lock.blocks()); unit.add(placed.position()); resizeStorage(unit,()->lands.extendPersonalChest(actor,lock.id(),lock.revision(),placed),saved->refreshChest(saved,placed.position(),shape)); }
    public void breakStorage(ProtectionActor actor,BlockProtection lock,BlockKey destroyed){ resizeStorage(lock.blocks(),()->lands.breakPersonalStorage(actor,lock.id(),lock.revision(),destroyed),saved->refreshChest(saved,null,null)); }
    /**
     * Any exception, including a lost marker ("changed"), quarantines the whole unit here, unlike
     * automatic() which releases on rejection.
     */
    private void resizeStorage(List<BlockKey> unit,java.util.concurrent.Callable<BlockProtection> change,Consumer<BlockProtection> refresh){UUID marker=UUID.randomUUID();synchronized(markers){unit.forEach(b->uncertain.put(b,marker));} try{writer.execute(()->{try{if(unit.stream().anyMatch(b->!marker.equals(uncertain.get(b))))throw new IllegalArgumentException("changed");BlockProtection saved=change.call();refresh.accept(saved);resolved(unit,marker);}catch(Exception error){failed(unit);plugin.getLogger().log(java.util.logging.Level.SEVERE,"Cannot safely resize personal storage protection at "+unit+"; locations remain quarantined",error);}});}catch(java.util.concurrent.RejectedExecutionException failure){failed(unit);plugin.getLogger().log(java.util.logging.Level.SEVERE,"Personal storage resize queue is full at "+unit,failure);}}
    /**
     * On each chunk thread, applies only if enabled, the lock is still at the saved revision, and
     * the block is still that material and a chest. The placed half takes the given type and
     * others the opposite; placing a LEFT half makes the existing half RIGHT. A one-block lock
     * becomes SINGLE; the data is set without physics.
     */
    private void refreshChest(BlockProtection saved,BlockKey placed,Chest shape){if(saved==null)return;for(var key:saved.blocks()){var world=org.bukkit.Bukkit.getWorld(key.world()); if(world==null)continue; plugin.scheduler().atChunk(world,key.x()>>4,key.z()>>4,()->{if(!enabledIn(world))return false; var current=lands.personalProtections().get(saved.id()); if(current==null||current.revision()!=saved.revision())return false; var block=world.getBlockAt(key.x(),key.y(),key.z()); if(!block.getType().name().equals(saved.material()) || !(block.getBlockData() instanceof Chest chest))return false; if(saved.blocks().size()==1)chest.setType(Chest.Type.SINGLE); else {chest.setFacing(shape.getFacing()); var opposite=shape.getType()==Chest.Type.LEFT?Chest.Type.RIGHT:Chest.Type.LEFT; chest.setType(key.equals(placed)?shape.getType():opposite);} block.setBlockData(chest,false); return true;});}}

    /**
     * Re-inspects the selection and requires an exact match, generations included, so any
     * placement change since inspection aborts with "changed".
     */
    public void create(Player p, Selection selected, Consumer<BlockProtection> success) {
        inspect(selected.land(), selected.blocks().getFirst()).whenComplete((now, error) -> plugin.scheduler().player(p, () -> {
            if (error != null || !selected.equals(now) || !enabledIn(p.getWorld()) || !p.getWorld().getUID().equals(selected.blocks().getFirst().world())) {tell(p, "changed"); return;}
            // Refuses if any block is already uncertain, otherwise claims all blocks with one
            // marker under the same lock, so two creates cannot interleave.
            ProtectionActor currentActor = actor(p); UUID marker=UUID.randomUUID(); synchronized(markers){if(selected.blocks().stream().anyMatch(uncertain::containsKey)){tell(p,"changed");return;} selected.blocks().forEach(b->uncertain.put(b,marker));}
            submit(p, selected.blocks().getFirst(), () -> {
                if (!enabledAt(selected.blocks().getFirst()) || selected.blocks().stream().anyMatch(b -> !marker.equals(uncertain.get(b)))) throw new IllegalArgumentException("changed");
                // A storage failure quarantines the selected blocks before rethrowing; enqueue
                // then also quarantines all locked blocks.
                BlockProtection saved; try{ saved = lands.protect(
                    currentActor, selected.land(), selected.material(), selected.blocks(), selected.generations(),
                    plugin.getConfig().getInt("block-protection.max-blocks-per-player", -1));} catch(io.github.jalvito.landward.storage.StorageException storageFailure){failed(selected.blocks()); throw storageFailure;}
                seal(saved);
                plugin.scheduler().player(p, () -> {if (enabledIn(p.getWorld()) && enabledAt(selected.blocks().getFirst())) success.accept(saved);});
            }, () -> tell(p, "created"), () -> selected.blocks().forEach(b -> {if(quarantine!=null&&!quarantine.locations().contains(b))uncertain.remove(b,marker);}));
        }));
    }

    /**
     * Called by the land manager after committed land or chunk cleanup; a null chunk means the
     * whole land.
     */
    private void lifecycleCleanup(UUID land, io.github.jalvito.landward.model.ChunkPosition chunk) {
        // Returns immediately when the journal is absent or empty, leaving uncertain entries
        // untouched.
        if (quarantine == null || quarantine.locations().isEmpty()) return; HashSet<BlockKey> affected = new HashSet<>();
        for (BlockKey key : quarantine.locations()) if ((chunk == null || key.chunk().equals(chunk)) && lands.landAt(key.chunk()).map(l -> l.id().equals(land)).orElse(false)) affected.add(key);
        // Adds every block of each lock in this land that touches the chunk (or any lock in the
        // land when chunk is null).
        for (BlockProtection lock : lands.personalProtections().all()) if (lock.landId().equals(land) && (chunk == null || lock.blocks().stream().anyMatch(b -> b.chunk().equals(chunk)))) affected.addAll(lock.blocks());
        try { resolvedRemoval(affected); } catch (IOException error) { quarantineUnavailable = true; plugin.getLogger().log(java.util.logging.Level.SEVERE, "Cannot clear failure markers after committed land/chunk cleanup", error); }
    }
    /**
     * Fresh random markers mean no in-flight resolved() call can clear these keys. A failed
     * journal write flips quarantineUnavailable, widening denial to all non-administrative land
     * blocks.
     */
    private void failed(Collection<BlockKey> blocks) { blocks.forEach(b -> uncertain.put(b, UUID.randomUUID())); try { if (quarantine == null) throw new IOException("Quarantine journal unavailable"); quarantine.fail(blocks); } catch (IOException error) { quarantineUnavailable = true; plugin.getLogger().log(java.util.logging.Level.SEVERE, "Cannot persist personal protection failure journal; player-land block access is denied until administrator recovery", error); } }
    /**
     * Journals first and clears memory second; if the journal write fails, the keys stay
     * uncertain.
     */
    private void resolved(Collection<BlockKey> blocks, UUID marker) { var current=blocks.stream().filter(b->marker.equals(uncertain.get(b))).toList(); try { if (quarantine == null) throw new IOException("Quarantine journal unavailable"); quarantine.resolve(current); current.forEach(b->uncertain.remove(b,marker)); } catch (IOException error) { quarantineUnavailable = true; plugin.getLogger().log(java.util.logging.Level.SEVERE, "Cannot clear verified protection failure journal", error); } }
    /**
     * Clears keys regardless of marker and propagates journal failures to the caller.
     */
    public void resolvedRemoval(Collection<BlockKey> blocks) throws IOException { if (quarantine == null) throw new IOException("Quarantine journal unavailable"); quarantine.resolve(blocks); blocks.forEach(uncertain::remove); }

    /**
     * Closes openable blocks and unpowers powerable ones of a new lock on their chunk threads,
     * only while the lock still exists, without physics updates.
     */
    private void seal(BlockProtection saved) {
        for (BlockKey key: saved.blocks()) { var world=org.bukkit.Bukkit.getWorld(key.world()); if(world==null)continue; plugin.scheduler().atChunk(world,key.x()>>4,key.z()>>4,()->{if(!enabledIn(world) || lands.personalProtections().get(saved.id())==null)return false; var block=world.getBlockAt(key.x(),key.y(),key.z()); var data=block.getBlockData(); if(data instanceof Openable o){o.setOpen(false); if(data instanceof Powerable p)p.setPowered(false); block.setBlockData(data,false);} return true;});} }
    /**
     * Setting closed makes queued tasks skip their work. Running work may finish within ten
     * seconds before shutdown is logged as incomplete.
     */
    @Override public void close(){closed=true;writer.shutdown(); try { if(!writer.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS)) plugin.getLogger().severe("Block protection writer did not drain before shutdown"); } catch(InterruptedException e){Thread.currentThread().interrupt();}}
}

/*
 * Enforces per-block locks inside claimed land and keeps the lock store in step with what happens
 * in the world. HIGHEST-priority handlers cancel or trim events that would open, move, break or
 * destroy a locked block, or the block holding one up. MONITOR handlers run once the outcome is
 * settled and report placements, removals and suspect changes to ProtectionService. Door and lever
 * handlers do their work later through plugin.scheduler() and recheck every condition when it
 * runs. The doorBreaks map connects completeDoorBreak to physics, so the partner half of an
 * approved door break is allowed to drop.
 */
package io.github.jalvito.landward.blockprotection;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.integration.VanillaSpawnProtectionIntegration;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.protection.ClaimBlockAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameEvent;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Switch;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.util.Vector;

public final class ProtectionListener implements Listener {
    private final LandWardPlugin plugin;
    private final LandManager lands;
    private final ProtectionService service;
    /**
     * Claim-level check (container and door targets) built from the same plugin and LandManager;
     * it runs before any block lock is consulted.
     */
    private final ClaimBlockAccess blockAccess;
    // Door halves whose removal belongs to an approved break of the owner's own door.
    private final Map<BlockKey, DoorBreak> doorBreaks = new ConcurrentHashMap<>();

    /**
     * Pairs an approved break event with the lock it removes; physics accepts the entry only while
     * the event is not cancelled and the lock currently at the key has the same id.
     */
    private record DoorBreak(BlockBreakEvent event, BlockProtection lock) {}

    public ProtectionListener(LandWardPlugin plugin, LandManager lands, ProtectionService service) {
        this.plugin = plugin;
        this.lands = lands;
        this.service = service;
        blockAccess = new ClaimBlockAccess(plugin, lands);
    }

    /**
     * Checks the block's own key first, then every key of its multi-block unit; the unit lookup
     * runs only when scheduler().ownsBlock(b) is true and the type is supported, otherwise only
     * the single key decides.
     */
    private boolean mechanical(Block b) {
        if (!service.enabledIn(b.getWorld())) return false;
        if (service.mechanical(ProtectionBlocks.key(b))) return true;
        return plugin.scheduler().ownsBlock(b) && ProtectionBlocks.supported(b.getType())
                && ProtectionBlocks.part(b).unit().stream().anyMatch(service::mechanical);
    }

    /**
     * Two passes over the inventory's block positions: claim container access first, where the
     * first denying land produces its own message, then block locks with the "locked" message. An
     * inventory with no block positions yields an empty list and is never denied here.
     */
    private boolean inventoryDenied(Player player, Inventory inventory, boolean notify) {
        var positions = keys(inventory);
        for (var position : positions) {
            var land = blockAccess.denied(player, position.chunk(), ClaimBlockAccess.Target.CONTAINER);
            if (land != null) {
                if (notify) blockAccess.tellDenied(player, land);
                return true;
            }
        }
        if (positions.stream().noneMatch(position -> service.denied(player, position))) return false;
        if (notify) service.tell(player, "locked");
        return true;
    }

    /**
     * Same shape as mechanical but tested per player and without the ownsBlock guard; for a double
     * chest whose other half is locked by someone else, the unit check returns true even though
     * the clicked half has no lock.
     */
    private boolean denied(Player p, Block b) {
        if (!service.enabledIn(b.getWorld())) return false;
        if (service.denied(p, ProtectionBlocks.key(b))) return true;
        return ProtectionBlocks.supported(b.getType())
                && ProtectionBlocks.part(b).unit().stream().anyMatch(k -> service.denied(p, k));
    }

    /**
     * Cancels every interaction with a clicked block the player is denied, whatever the action or
     * hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void interact(PlayerInteractEvent e) {
        if (e.getClickedBlock() != null && denied(e.getPlayer(), e.getClickedBlock())) {
            e.setCancelled(true);
            service.tell(e.getPlayer(), "locked");
        }
    }

    /**
     * Runs at MONITOR, after interact has allowed the click. It handles only main-hand right
     * clicks on non-iron doors whose lock material still matches the block, and keeps the two
     * halves of a locked door in one state.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void protectedDoor(PlayerInteractEvent e) {
        Block clicked = e.getClickedBlock();
        if (e.getHand() != EquipmentSlot.HAND || e.getAction() != Action.RIGHT_CLICK_BLOCK
                || clicked == null || !service.enabledIn(clicked.getWorld())
                || !plugin.scheduler().ownsBlock(clicked) || clicked.getType() == Material.IRON_DOOR
                || !(clicked.getBlockData() instanceof Door door)) return;
        var key = ProtectionBlocks.key(clicked);
        var lock = lands.personalProtections().at(key);
        if (lock == null || !lock.material().equals(clicked.getType().name())) {
            return;
        }
        var player = e.getPlayer();
        // A sneaking player holding something in either hand does not use the block unless the
        // event explicitly allows it, so the door is left as it is.
        if (player.isSneaking() && (e.hasItem() || !player.getInventory().getItemInOffHand().getType().isAir())
                && e.useInteractedBlock() != Event.Result.ALLOW) return;
        // Both halves must agree before the click; door is the snapshot taken before the toggle,
        // and its isOpen value fixes the target state used below.
        if (!canUseDoor(player, lock) || !(doorPartner(clicked, door).getBlockData() instanceof Door beforePartner)
                || door.isOpen() != beforePartner.isOpen()) return;
        // Once the interaction has toggled only one half, bring both halves into line.
        plugin.scheduler().player(player, () -> {
            // The deferred task rechecks cancellation, world, ownership, lock identity, door
            // access and material, because any of them may have changed since the event.
            if (e.isCancelled() || !service.enabledIn(clicked.getWorld()) || !plugin.scheduler().ownsBlock(clicked)
                    || !lock.equals(lands.personalProtections().at(key)) || !canUseDoor(player, lock)
                    || !(clicked.getBlockData() instanceof Door current)
                    || !lock.material().equals(clicked.getType().name())) return;
            var partner = doorPartner(clicked, current);
            if (!(partner.getBlockData() instanceof Door other) || current.isOpen() == other.isOpen()) return;
            // The target is the opposite of the pre-click state: a door closed when clicked
            // (isOpen false) is set open on both halves. Effects are off because the interaction
            // itself already toggled one half.
            setDoor(clicked, current, lock, !door.isOpen(), player, false);
        });
    }

    /**
     * Runs at MONITOR on right clicks of a locked lever the player is not denied. It snapshots the
     * lever's Switch data and defers the work, so that nearby doors sharing the lever's owner and
     * land follow the lever's new power state.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void protectedLever(PlayerInteractEvent event) {
        var lever = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || lever == null
                || !service.enabledIn(lever.getWorld()) || !plugin.scheduler().ownsBlock(lever)
                || lever.getType() != Material.LEVER || !(lever.getBlockData() instanceof Switch before)) return;
        var key = ProtectionBlocks.key(lever);
        var lock = lands.personalProtections().at(key);
        var player = event.getPlayer();
        if (lock == null || !lock.material().equals("LEVER") || service.denied(player, key)) return;
        plugin.scheduler().player(player, () -> {
            // The task continues only if the lever really flipped power while keeping its attached
            // face and facing, which means the same lever was toggled rather than replaced.
            if (event.isCancelled() || !service.enabledIn(lever.getWorld()) || !plugin.scheduler().ownsBlock(lever)
                    || lever.getType() != Material.LEVER
                    || !lock.equals(lands.personalProtections().at(key)) || service.denied(player, key)
                    || !(lever.getBlockData() instanceof Switch current)
                    || current.isPowered() == before.isPowered()
                    || current.getAttachedFace() != before.getAttachedFace()
                    || current.getFacing() != before.getFacing()) return;
            // Doors next to the lever, or next to the solid block it is attached to, follow its state.
            var backing = lever.getRelative(supportFace(current));
            // A LinkedHashSet removes duplicates and keeps order; the lever itself is a neighbour
            // of its backing block, and the backing is a neighbour of the lever.
            var targets = new LinkedHashSet<Block>();
            for (var face : DIRECT_NEIGHBORS) {
                targets.add(lever.getRelative(face));
            }
            if (plugin.scheduler().ownsBlock(backing) && backing.getType().isOccluding()) {
                for (var face : DIRECT_NEIGHBORS) targets.add(backing.getRelative(face));
            }
            for (var target : targets) {
                // Each candidate door must be loaded for this scheduler, carry a lock with the
                // lever's owner and land, and be usable by the player.
                if (!plugin.scheduler().ownsBlock(target)) continue;
                var doorLock = lands.personalProtections().at(ProtectionBlocks.key(target));
                if (doorLock == null || !doorLock.owner().equals(lock.owner())
                        || !doorLock.landId().equals(lock.landId()) || !canUseDoor(player, doorLock)) continue;
                // Skips doors already matching the power state. After externalDoorUseAllowed fires
                // its synthetic event, the lever lock, door lock, material and access are all read
                // again, because other listeners run inside that call.
                if (!(target.getBlockData() instanceof Door door)
                        || !doorLock.material().equals(target.getType().name())
                        || door.isOpen() == current.isPowered() || !externalDoorUseAllowed(player, target)
                        || !lock.equals(lands.personalProtections().at(key))
                        || !doorLock.equals(lands.personalProtections().at(ProtectionBlocks.key(target)))
                        || !target.getType().name().equals(doorLock.material())
                        || !canUseDoor(player, doorLock)
                        || !(target.getBlockData() instanceof Door fresh)) continue;
                // Effects are on here because no vanilla interaction toggled these doors, so sound
                // and game event come only from setDoor.
                setDoor(target, fresh, doorLock, current.isPowered(), player, true);
            }
        });
    }

    /**
     * The six face-adjacent directions, shared by the lever search, nearSupportedLock and
     * revalidateNeighbors.
     */
    private static final List<BlockFace> DIRECT_NEIGHBORS = List.of(BlockFace.UP,
            BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST);

    /**
     * Direction from a switch to the block it hangs on; a wall lever's facing points away from the
     * wall, so a lever facing NORTH hangs on the block to its SOUTH.
     */
    private static BlockFace supportFace(Switch control) {
        return switch (control.getAttachedFace()) {
            case FLOOR -> BlockFace.DOWN;
            case CEILING -> BlockFace.UP;
            case WALL -> control.getFacing().getOppositeFace();
        };
    }

    /**
     * The lock's first block must still lie in a land whose id is the lock's land, the player
     * needs DOOR access there, and no block of the lock may be denied. lock.blocks() must be
     * non-empty, because getFirst throws on an empty list.
     */
    private boolean canUseDoor(Player player, BlockProtection lock) {
        var location = lock.blocks().getFirst();
        var land = lands.landAt(location.chunk()).orElse(null);
        return land != null && land.id().equals(lock.landId())
                && blockAccess.allowed(player, land, ClaimBlockAccess.Target.DOOR)
                && lock.blocks().stream().noneMatch(b -> service.denied(player, b));
    }

    /**
     * Spawn protection is checked first. Then a synthetic main-hand right click with no item is
     * fired on the door so other listeners can cancel it; this class's own interact handlers
     * receive it too.
     */
    private boolean externalDoorUseAllowed(Player player, Block target) {
        if (VanillaSpawnProtectionIntegration.blocksInteraction(player, target.getLocation())) return false;
        var interaction = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, target,
                BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(interaction);
        return !interaction.isCancelled();
    }

    /**
     * A top half's partner is the block below it; a bottom half's partner is the block above.
     */
    private static Block doorPartner(Block clicked, Door door) {
        return clicked.getRelative(door.getHalf() == Bisected.Half.TOP
                ? BlockFace.DOWN : BlockFace.UP);
    }

    /**
     * Writes an open state to both halves and returns false without changing anything unless the
     * partner is in the same lock, of the same type, the opposite half, and has the same facing
     * and hinge. It returns true when both halves already match.
     */
    private boolean setDoor(Block clicked, Door door, BlockProtection lock, boolean open, Player player, boolean effects) {
        var partner = doorPartner(clicked, door);
        if (!lock.blocks().contains(ProtectionBlocks.key(partner))
                || partner.getType() != clicked.getType()
                || !(partner.getBlockData() instanceof Door otherHalf)
                || otherHalf.getHalf() == door.getHalf()
                || otherHalf.getFacing() != door.getFacing()
                || otherHalf.getHinge() != door.getHinge()) return false;
        if (door.isOpen() == open && otherHalf.isOpen() == open) return true;
        door.setOpen(open); otherHalf.setOpen(open);
        // Powered is cleared on both halves, and setBlockData is called with physics off, so
        // neighbours get no physics update from this write.
        door.setPowered(false); otherHalf.setPowered(false);
        clicked.setBlockData(door, false);
        partner.setBlockData(otherHalf, false);
        if (!effects) return true;
        var world = clicked.getWorld();
        // Sound and game event are centred in the clicked block by offsetting its corner by half a
        // block on each axis.
        var location = clicked.getLocation().add(0.5, 0.5, 0.5);
        world.playSound(location, doorSound(clicked.getType(), open),
                SoundCategory.BLOCKS, 1, 1);
        if (CAN_SEND_GAME_EVENT) {
            // The player is looked up again by UUID; Bukkit.getPlayer returns null for a player
            // who is no longer online.
            world.sendGameEvent(Bukkit.getPlayer(player.getUniqueId()), open
                    ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, location.toVector());
        }
        return true;
    }

    // Whether this server's World API offers sendGameEvent.
    private static final boolean CAN_SEND_GAME_EVENT = canSendGameEvent();

    /**
     * Runs once at class initialisation by reflection; when the method is absent, the flag is
     * false and setDoor skips the game event instead of failing at call time.
     */
    private static boolean canSendGameEvent() {
        try {
            World.class.getMethod("sendGameEvent", Entity.class, GameEvent.class, Vector.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * Builds a namespaced sound key from the door material: CHERRY_DOOR opening gives
     * "minecraft:block.cherry_wood_door.open", OAK_DOOR closing falls to
     * "minecraft:block.wooden_door.close", and any name ending in COPPER_DOOR maps to copper.
     */
    private static String doorSound(Material material, boolean open) {
        var family = switch (material) {
            case IRON_DOOR -> "iron";
            case CRIMSON_DOOR, WARPED_DOOR -> "nether_wood";
            case BAMBOO_DOOR -> "bamboo_wood";
            case CHERRY_DOOR -> "cherry_wood";
            default -> material.name().endsWith("COPPER_DOOR") ? "copper" : "wooden";
        };
        return "minecraft:block." + family + "_door." + (open ? "open" : "close");
    }

    /**
     * Only opening sends a message; the click and drag handlers check silently.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void open(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player p && inventoryDenied(p, e.getInventory(), true))
            e.setCancelled(true);
    }

    /**
     * The top inventory of the view is checked; on denial the click is cancelled and the view is
     * closed through a player task rather than from inside the handler.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void click(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player p && inventoryDenied(p, e.getView()
                .getTopInventory(), false)) {
            e.setCancelled(true);
            plugin.scheduler().player(p, p::closeInventory);
        }
    }

    /**
     * Same rule as click, applied to drags across the top inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void drag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p && inventoryDenied(p, e.getView()
                .getTopInventory(), false)) {
            e.setCancelled(true);
            plugin.scheduler().player(p, p::closeInventory);
        }
    }

    /**
     * Blocks a break when a mechanical lock covers the block, unless the player owns the hopper's
     * automation network, may break their own lock, or the block is an unlocked paired block.
     * Breaking the support of a locked door, lever or button is always refused, even for an
     * unlocked block such as stone under a stranger's door.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent e) {
        if (!service.enabledIn(e.getBlock().getWorld())) return;
        var key = ProtectionBlocks.key(e.getBlock());
        // Non-hopper blocks get an empty automation state, so ownHopper is false for them.
        var network = e.getBlock().getType() == Material.HOPPER
                ? service.automation(key) : new ProtectionService.AutomationState(null, false);
        // An uncertain key never counts as the player's hopper; the bypass permission substitutes
        // only for network ownership.
        var ownHopper = network.owner() != null && !service.uncertain(key)
                && (network.owner().equals(e.getPlayer().getUniqueId())
                        || e.getPlayer().hasPermission("landward.admin.protection.bypass"));
        var lock = lands.personalProtections().at(key);
        var ownBlock = canBreakOwnLock(e, lock);
        if ((mechanical(e.getBlock()) && !ownHopper && !ownBlock
                && !ordinaryPairedBlock(e.getBlock())) || nearSupportedLock(e.getBlock())) {
            e.setCancelled(true);
            service.tell(e.getPlayer(), "locked");
        }
    }

    /**
     * Allowed only when the lock's material still matches the block, the type is supported, the
     * player owns the lock, has the own permission and is still a personal member of the lock's
     * land, and none of the lock's blocks is uncertain.
     */
    private boolean canBreakOwnLock(BlockBreakEvent event, BlockProtection lock) {
        if (lock == null || !lock.material().equals(event.getBlock().getType().name())) return false;
        var player = event.getPlayer();
        return ProtectionBlocks.supported(event.getBlock().getType())
                && lock.owner().equals(player.getUniqueId()) && service.actor(player).own()
                && lands.personalMember(lock.landId(), player.getUniqueId())
                && lock.blocks().stream().noneMatch(service::uncertain);
    }

    /**
     * Placing into a protected unit is refused unless the block is an unlocked paired block or
     * canExtend accepts turning the neighbour's single-chest lock into a double-chest lock.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent e) {
        if (mechanical(e.getBlockPlaced()) && !ordinaryPairedBlock(e.getBlockPlaced())
                && !canExtend(e.getPlayer(), e.getBlockPlaced(), mergedLock(e.getBlockPlaced()))) {
            e.setCancelled(true);
            service.tell(e.getPlayer(), "locked");
        }
    }

    /**
     * For a chest, returns the first lock found on another block of its unit; non-chests and
     * chests with no locked partner give null.
     */
    private BlockProtection mergedLock(Block b) {
        if (!(b.getBlockData() instanceof org.bukkit.block.data.type.Chest)) return null;
        var key = ProtectionBlocks.key(b);
        return ProtectionBlocks.part(b).unit().stream().filter(k -> !k.equals(key))
                .map(lands.personalProtections()::at).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /**
     * Requires a one-block lock owned by the player with the same material, create and own rights,
     * and land membership. The new unit must be exactly two blocks, the new block unlocked, no
     * part uncertain, and both parts in chunks of the lock's land. For example, a lock on chest A
     * plus a placed chest B forming {A, B} inside land L is accepted.
     */
    private boolean canExtend(Player player, Block b, BlockProtection lock) {
        if (lock == null || lock.blocks().size() != 1 || !lock.owner().equals(player.getUniqueId())
                || !lock.material().equals(b.getType().name())
                || !service.actor(player).create() || !service.actor(player).own()
                || !lands.personalMember(lock.landId(), player.getUniqueId())) return false;
        var unit = ProtectionBlocks.part(b).unit();
        return unit.size() == 2 && lands.personalProtections().at(ProtectionBlocks.key(b)) == null
                && unit.stream().noneMatch(service::uncertain)
                && unit.stream().allMatch(k -> lands.landAt(k.chunk())
                        .map(l -> l.id().equals(lock.landId())).orElse(false));
    }

    /**
     * Records a finished placement. It first extends a merged chest lock, then drops tracking for
     * unsupported non-hoppers, collects stale chest locks in disabled worlds, and ignores
     * placements outside the player's land. Otherwise it builds placements, covering both door
     * halves, and sends them to auto-protect, paired-block or plain observation.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placed(BlockPlaceEvent e) {
        Block b = e.getBlockPlaced();
        var key = ProtectionBlocks.key(b);
        var active = service.enabledIn(b.getWorld());
        var merged = active ? mergedLock(b) : null;
        if (canExtend(e.getPlayer(), b, merged)) {
            var shape = (org.bukkit.block.data.type.Chest) b.getBlockData();
            service.expandChest(service.actor(e.getPlayer()), merged, new BlockPlacement(key,
                    merged.landId(), e.getPlayer().getUniqueId(), b.getType().name(), UUID.randomUUID()), shape);
            return;
        }
        // An unsupported block that is not a hopper can hold no lock, so a tracked key at that
        // position is reported as removed.
        if (!ProtectionBlocks.supported(b.getType()) && b.getType() != Material.HOPPER) {
            if (service.tracked(key))
                service.observe(List.of(), List.of(key), null);
            return;
        }
        // When the world is enabled, stale is an immutable empty list; every addition below
        // happens only in the disabled-world branch, where it is an ArrayList.
        var stale = active ? List.<BlockKey>of() : new ArrayList<BlockKey>();
        if (!active && b.getBlockData() instanceof org.bukkit.block.data.type.Chest) {
            for (var part : ProtectionBlocks.part(b).unit())
                if (lands.personalProtections().at(part) != null) stale.add(part);
        }
        var land = lands.landAt(key.chunk()).orElse(null);
        if (land == null || !lands.personalMember(land.id(), e.getPlayer().getUniqueId())) {
            if (!active) {
                // The placed key is added only if it is not already in stale, so no key is
                // reported twice.
                if (service.tracked(key) && !stale.contains(key)) stale.add(key);
                if (!stale.isEmpty()) service.observe(List.of(), stale, null);
            }
            return;
        }
        var positions = new ArrayList<BlockKey>();
        positions.add(key);
        // A door's other half is one block below a top half and one above a bottom half.
        if (b.getBlockData() instanceof Door door) {
            positions.add(new BlockKey(key.world(), key.x(),
                    key.y() + (door.getHalf() == Bisected.Half.TOP ? -1 : 1), key.z()));
        }
        var placements = positions.stream().map(k -> new BlockPlacement(k, land.id(), e.getPlayer().getUniqueId(),
                b.getType().name(), UUID.randomUUID())).toList();
        var p = e.getPlayer();
        var actor = service.actor(p);
        // Auto-protection needs a supported type, an enabled world, the
        // block-protection.auto-protect setting (false when absent) and create rights.
        if (ProtectionBlocks.supported(b.getType()) && active
                && plugin.getConfig().getBoolean("block-protection.auto-protect", false) && actor.create()) {
            service.automatic(p, actor, land.id(), b.getType().name(), ProtectionBlocks.part(b).unit(), placements);
        } else if (isPairedBlock(b) && stale.isEmpty()) {
            service.observePairedBlock(placements, List.of());
        } else {
            service.observe(placements, stale, null);
        }
    }

    /**
     * Records a finished break. A locked door is removed only through completeDoorBreak when the
     * breaker may break their own lock. A storage lock owned by the breaker goes to breakStorage.
     * Any other case reports the block, its lock's blocks and a door's partner half as removed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(BlockBreakEvent e) {
        Block b = e.getBlock();
        var key = ProtectionBlocks.key(b);
        var p = lands.personalProtections().at(key);
        var active = service.enabledIn(b.getWorld());
        if (!active) revalidateNeighbors(b);
        if (active && p != null && b.getBlockData() instanceof Door) {
            if (canBreakOwnLock(e, p)) completeDoorBreak(e, p);
            return;
        }
        if (active && p != null && p.storage() && p.owner().equals(e.getPlayer().getUniqueId())) {
            service.breakStorage(service.actor(e.getPlayer()), p, key);
            return;
        }
        var keys = new ArrayList<BlockKey>();
        keys.add(key);
        if (p != null) keys.addAll(p.blocks());
        if (b.getBlockData() instanceof Door d) keys.add(new BlockKey(key.world(), key.x(),
                key.y() + (d.getHalf() == Bisected.Half.TOP ? -1 : 1), key.z()));
        // The else belongs to the inner if; nothing is reported unless a lock existed or some
        // collected key was tracked.
        if (p != null || keys.stream().anyMatch(service::tracked))
            if (p == null && isPairedBlock(b)) {
                service.observePairedBlock(List.of(), keys);
            } else {
                service.observe(List.of(), keys, null);
            }
    }

    /**
     * Proceeds only when the door's unit equals the lock's block set. Both halves are registered
     * in doorBreaks so physics lets the partner drop, and the rest is scheduled on the chunk,
     * whose coordinates come from shifting block x and z right by four (x = -17 gives chunk -2).
     */
    private void completeDoorBreak(BlockBreakEvent event, BlockProtection lock) {
        var block = event.getBlock();
        var key = ProtectionBlocks.key(block);
        var unit = Set.copyOf(ProtectionBlocks.part(block).unit());
        if (!unit.equals(Set.copyOf(lock.blocks()))) return;
        var approved = new DoorBreak(event, lock);
        unit.forEach(part -> doorBreaks.put(part, approved));
        plugin.scheduler().atChunk(block.getWorld(), key.x() >> 4, key.z() >> 4, () -> {
            // Stops if the break was cancelled, the block still shows the lock material because
            // the break did not happen, or the lock is already gone.
            if (event.isCancelled() || block.getType().name().equals(lock.material())
                    || lands.personalProtections().get(lock.id()) == null) return false;
            if (service.enabledIn(block.getWorld())) {
                for (var part : unit) {
                    if (part.equals(key)) continue;
                    var other = block.getWorld().getBlockAt(part.x(), part.y(), part.z());
                    // The remaining half is set to air with physics off, and only while it still
                    // has the lock material and forms the same unit.
                    if (other.getType().name().equals(lock.material())
                            && Set.copyOf(ProtectionBlocks.part(other).unit()).equals(unit)) {
                        other.setType(Material.AIR, false);
                    }
                }
            }
            service.observe(List.of(), lock.blocks(), null);
            return true;
        }).whenComplete((result, error) -> unit.forEach(part -> doorBreaks.remove(part, approved)));
    }

    /**
     * A transfer is allowed only between blocks with one protected owner, started by that owner's
     * hopper, with owner rights at every position. Unknown owners cancel the transfer, and an
     * unprotected pair on both sides passes. Moving out of a locked source also requires the owner
     * among the destination's owners, so items cannot leave into unowned storage.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(InventoryMoveItemEvent e) {
        if (!service.enabled()) return;
        var source = owners(e.getSource());
        var target = owners(e.getDestination());
        if (source == null || target == null) {
            e.setCancelled(true);
            return;
        }
        var protectedOwners = new HashSet<>(source);
        protectedOwners.addAll(target);
        if (protectedOwners.isEmpty()) return;
        if (protectedOwners.size() != 1) {
            e.setCancelled(true);
            return;
        }
        var owner = protectedOwners.iterator().next();
        var initiator = hopperOwner(e.getInitiator());
        if (!owner.equals(initiator) || (!source.isEmpty() && !target.contains(owner))
                || Stream.concat(keys(e.getSource()).stream(),
                        keys(e.getDestination()).stream()).anyMatch(b -> !service.automationRights(owner, b)))
            e.setCancelled(true);
    }

    /**
     * A hopper picking up items into a protected inventory must belong to one of that inventory's
     * owners; unknown ownership always cancels.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void pickup(InventoryPickupItemEvent e) {
        if (!service.enabled()) return;
        var owner = hopperOwner(e.getInventory());
        var scope = owners(e.getInventory());
        if (scope == null || (!scope.isEmpty()
                && (owner == null || !scope.contains(owner)))) e.setCancelled(true);
    }

    // Owners of the protected blocks behind an inventory, or null when they cannot be determined.
    private Set<UUID> owners(Inventory inventory) {
        // Collects lock owners, or automation network owners for unlocked blocks; disabled
        // positions are skipped, and an empty set means nothing is protected.
        var result = new HashSet<UUID>();
        for (var b : keys(inventory)) {
            if (!service.enabledAt(b)) continue;
            if (service.uncertain(b)) return null;
            var p = lands.personalProtections().at(b);
            if (p != null) {
                result.add(p.owner());
                continue;
            }
            var network = service.automation(b);
            // An uncertain network or key makes the whole result null, which the callers treat as
            // a cancel.
            if (network.uncertain()) return null;
            if (network.owner() == null) continue;
            // Every lock the network draws from must still exist and grant the network owner
            // rights at its first block; otherwise the owners are unknown.
            for (var id : service.automationOrigins(b)) {
                var origin = lands.personalProtections().get(id);
                if (origin == null || !service.automationRights(network.owner(), origin.blocks().getFirst()))
                    return null;
            }
            result.add(network.owner());
        }
        return result;
    }

    /**
     * Only a block hopper at a single enabled position qualifies; its placement record must be a
     * HOPPER with automation rights for its owner, else null.
     */
    private UUID hopperOwner(Inventory inventory) {
        if (!(inventory.getHolder() instanceof Hopper)) return null;
        var positions = keys(inventory);
        if (positions.size() != 1 || !service.enabledAt(positions.getFirst())) return null;
        var p = lands.personalProtections().placement(positions.getFirst());
        return p != null && p.material().equals("HOPPER")
                && service.automationRights(p.owner(), p.position()) ? p.owner() : null;
    }

    /**
     * A double chest gives its left then right side, each only when it is a block state; any other
     * block-state holder gives one key, and holders without a block give an empty list.
     */
    private List<BlockKey> keys(Inventory inventory) {
        var holder = inventory.getHolder();
        if (holder instanceof DoubleChest d) {
            var result = new ArrayList<BlockKey>();
            if (d.getLeftSide() instanceof BlockState b) result.add(ProtectionBlocks.key(b.getBlock()));
            if (d.getRightSide() instanceof BlockState b) result.add(ProtectionBlocks.key(b.getBlock()));
            return result;
        }
        if (holder instanceof BlockState b) return List.of(ProtectionBlocks.key(b.getBlock()));
        return List.of();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extend(BlockPistonExtendEvent e) {
        if (piston(e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void retract(BlockPistonRetractEvent e) {
        if (piston(e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    /**
     * The global enabled check comes first. A push or pull is refused if any moved block or its
     * destination is protected, or if a moved block supports a lock.
     */
    private boolean piston(List<Block> blocks, BlockFace direction) {
        return service.enabled() && blocks.stream().anyMatch(b -> mechanical(b)
                || mechanical(b.getRelative(direction)) || nearSupportedLock(b));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityExplosion(EntityExplodeEvent e) {
        // Protected blocks and supports are removed from the blast list instead of cancelling the
        // whole explosion, so the MONITOR handlers see only what was destroyed.
        e.blockList().removeIf(b -> mechanical(b) || nearSupportedLock(b));
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blockExplosion(BlockExplodeEvent e) {
        e.blockList().removeIf(b -> mechanical(b) || nearSupportedLock(b));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void entityExploded(EntityExplodeEvent e) { exploded(e.blockList()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void blockExploded(BlockExplodeEvent e) { exploded(e.blockList()); }

    /**
     * Tracked keys in the final blast list are reported as removed; in disabled worlds the
     * neighbours of each destroyed block are rechecked.
     */
    private void exploded(List<Block> blocks) {
        var changed = new ArrayList<BlockKey>();
        for (var block : blocks) {
            var key = ProtectionBlocks.key(block);
            if (service.tracked(key)) changed.add(key);
            if (!service.enabledIn(block.getWorld())) revalidateNeighbors(block);
        }
        if (!changed.isEmpty()) service.observe(List.of(), changed, null);
    }

    /**
     * BlockRedstoneEvent cannot be cancelled, so the new current is forced to zero for openable
     * blocks under a mechanical lock, which keeps redstone from powering them.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void redstone(BlockRedstoneEvent e) {
        if (mechanical(e.getBlock()) && e.getBlock().getBlockData() instanceof Openable)
            e.setNewCurrent(0);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent e) {
        var block = e.getBlock();
        if (!service.enabledIn(block.getWorld())) return;
        var key = ProtectionBlocks.key(block);
        var doorBreak = doorBreaks.get(key);
        var lock = lands.personalProtections().at(key);
        // Allows the physics update for a door half whose approved break is still live and whose
        // lock id matches the lock now at this key.
        var approvedDoorRemoval = doorBreak != null && !doorBreak.event().isCancelled()
                && lock != null && doorBreak.lock().id().equals(lock.id());
        // Allows the update for a block already turned to air whose key carries only metadata and
        // no lock.
        var ordinaryRemoval = block.getType().isAir() && service.metadataOnly(key)
                && lands.personalProtections().at(key) == null;
        // Hoppers, approved door removals, metadata-only removals and unlocked paired blocks are
        // exempt; support blocks of locks are always held.
        if ((mechanical(block) && block.getType() != Material.HOPPER
                && !approvedDoorRemoval && !ordinaryRemoval
                && !ordinaryPairedBlock(block)) || nearSupportedLock(block)) e.setCancelled(true);
    }

    /**
     * True for any door or chest block, whether or not it actually has a partner.
     */
    private static boolean isPairedBlock(Block block) {
        var data = block.getBlockData();
        return data instanceof Door || data instanceof org.bukkit.block.data.type.Chest;
    }

    /**
     * A door or chest counts as ordinary when every part of its unit is unlocked and each part is
     * either certain or metadata-only; it also requires scheduler ownership of the block.
     */
    private boolean ordinaryPairedBlock(Block block) {
        return plugin.scheduler().ownsBlock(block) && isPairedBlock(block)
                && ProtectionBlocks.part(block).unit().stream().allMatch(key ->
                        lands.personalProtections().at(key) == null
                                && (!service.uncertain(key) || service.metadataOnly(key)));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void burn(BlockBurnEvent e) {
        if (mechanical(e.getBlock()) || nearSupportedLock(e.getBlock())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void flow(BlockFromToEvent e) {
        if (mechanical(e.getToBlock()) || nearSupportedLock(e.getToBlock())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityChange(EntityChangeBlockEvent e) {
        if (mechanical(e.getBlock()) || nearSupportedLock(e.getBlock())) e.setCancelled(true);
    }
    /**
     * Entity interactions such as pressure-plate triggers are refused only on mechanical blocks;
     * supports are not checked here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityInteract(EntityInteractEvent e) {
        if (mechanical(e.getBlock())) e.setCancelled(true);
    }
    /**
     * Only directional dispensers are checked, against the block they face; others pass.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void dispense(BlockDispenseEvent e) {
        var data = e.getBlock().getBlockData();
        if (data instanceof Directional d) {
            var target = e.getBlock().getRelative(d.getFacing());
            if (mechanical(target) || nearSupportedLock(target)) e.setCancelled(true);
        }
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void bucket(PlayerBucketEmptyEvent e) {
        // Checks the block the fluid would fill, next to the clicked face.
        var target = e.getBlockClicked().getRelative(e.getBlockFace());
        if (mechanical(target) || nearSupportedLock(target)) e.setCancelled(true);
    }

    /**
     * A burnt block or one changed by an entity stops being tracked; disabled worlds also recheck
     * its neighbours.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void burnt(BlockBurnEvent e) { invalidateDestroyed(e.getBlock()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void changed(EntityChangeBlockEvent e) { invalidateDestroyed(e.getBlock()); }

    /**
     * In worlds with protection off, moved blocks are reported and rechecked after the piston
     * acts.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void moved(BlockPistonExtendEvent e) {
        if (!service.enabledIn(e.getBlock().getWorld()))
            observePiston(e.getBlocks(), e.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void pulled(BlockPistonRetractEvent e) {
        if (!service.enabledIn(e.getBlock().getWorld()))
            observePiston(e.getBlocks(), e.getDirection());
    }

    /**
     * Each moved block's source and destination keys are reported if tracked, deduplicated in
     * insertion order, and the neighbours of both positions are rechecked.
     */
    private void observePiston(List<Block> blocks, BlockFace direction) {
        var changed = new LinkedHashSet<BlockKey>();
        for (var block : blocks) {
            var destination = block.getRelative(direction);
            var sourceKey = ProtectionBlocks.key(block);
            var destinationKey = ProtectionBlocks.key(destination);
            if (service.tracked(sourceKey)) changed.add(sourceKey);
            if (service.tracked(destinationKey)) changed.add(destinationKey);
            revalidateNeighbors(block);
            revalidateNeighbors(destination);
        }
        if (!changed.isEmpty()) service.observe(List.of(),
                List.copyOf(changed), null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fade(BlockFadeEvent e) {
        if (mechanical(e.getBlock()) || nearSupportedLock(e.getBlock())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void form(BlockFormEvent e) {
        if (mechanical(e.getBlock()) || nearSupportedLock(e.getBlock())) e.setCancelled(true);
    }

    /**
     * After flow, fade or form, the changed block is revalidated, and its neighbours too in
     * disabled worlds.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void flowed(BlockFromToEvent e) { revalidateChanged(e.getToBlock()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void faded(BlockFadeEvent e) { revalidateChanged(e.getBlock()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void formed(BlockFormEvent e) { revalidateChanged(e.getBlock()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void physicsObserved(BlockPhysicsEvent e) {
        // Physics in a disabled world can drop blocks without a break event, so the block is
        // revalidated later.
        if (!service.enabledIn(e.getBlock().getWorld())) revalidateLater(e.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void dispensed(BlockDispenseEvent e) {
        // In disabled worlds, the block a directional dispenser faced is revalidated.
        if (!service.enabledIn(e.getBlock().getWorld())
                && e.getBlock().getBlockData() instanceof Directional directional) {
            revalidateChanged(e.getBlock().getRelative(directional.getFacing()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void bucketEmptied(PlayerBucketEmptyEvent e) {
        var target = e.getBlockClicked().getRelative(e.getBlockFace());
        if (!service.enabledIn(target.getWorld())) revalidateChanged(target);
    }

    /**
     * ChunkLoadEvent cannot be cancelled. Each locked or placed block recorded in the loaded chunk
     * is checked against what is actually there.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void chunkLoaded(ChunkLoadEvent e) {
        var world = e.getWorld().getUID();
        var x = e.getChunk().getX();
        var z = e.getChunk().getZ();
        for (var b : lands.personalProtections().inChunk(new ChunkPosition(world, x, z)))
            revalidateLater(e.getWorld().getBlockAt(b.x(), b.y(), b.z()));
    }

    private void revalidateLater(Block block) {
        revalidateLater(block.getWorld(), ProtectionBlocks.key(block));
    }

    /**
     * Snapshots the lock and placement at the key and returns early when neither exists. The chunk
     * task abandons the check if either record changed in between, with Objects.equals handling
     * nulls.
     */
    private void revalidateLater(World world, BlockKey key) {
        var lock = lands.personalProtections().at(key);
        var placed = lands.personalProtections().placement(key);
        if (lock == null && placed == null) return;
        var material = lock != null ? lock.material() : placed.material();
        plugin.scheduler().atChunk(world, key.x() >> 4, key.z() >> 4, () -> {
            if (!Objects.equals(lock, lands.personalProtections().at(key))
                    || !Objects.equals(placed, lands.personalProtections().placement(key)))
                return false;
            var block = world.getBlockAt(key.x(), key.y(), key.z());
            // && binds tighter than ||, so the block is invalid when its type lost the recorded
            // material, or when a supported lock's unit no longer equals its block set, for
            // example a lock on {A} whose chest now forms the unit {A, B}.
            if (!block.getType().name().equals(material)
                    || lock != null && ProtectionBlocks.supported(block.getType())
                    && !Set.copyOf(ProtectionBlocks.part(block).unit())
                    .equals(Set.copyOf(lock.blocks())))
                service.observeInvalidBlock(key, lock, placed);
            return true;
        });
    }

    /**
     * A tracked key is reported as removed at once; neighbours are rechecked only in disabled
     * worlds.
     */
    private void invalidateDestroyed(Block b) {
        var k = ProtectionBlocks.key(b);
        if (service.tracked(k)) service.observe(List.of(), List.of(k), null);
        if (!service.enabledIn(b.getWorld())) revalidateNeighbors(b);
    }

    private void revalidateChanged(Block block) {
        revalidateLater(block);
        if (!service.enabledIn(block.getWorld())) revalidateNeighbors(block);
    }

    /**
     * Revalidates the six face neighbours, not the block itself.
     */
    private void revalidateNeighbors(Block block) {
        var key = ProtectionBlocks.key(block);
        for (var face : DIRECT_NEIGHBORS) revalidateLater(block.getWorld(), new BlockKey(key.world(),
                key.x() + face.getModX(), key.y() + face.getModY(), key.z() + face.getModZ()));
    }

    // True when the block holds up a locked door above it or a locked lever or button attached to it.
    private boolean nearSupportedLock(Block support) {
        if (!service.enabledIn(support.getWorld())) return false;
        // The block is a door support when a door lock sits directly above and does not include
        // the block, so a door's own lower half never counts as its support.
        var above = new BlockKey(support.getWorld().getUID(), support.getX(),
                support.getY() + 1, support.getZ());
        var p = lands.personalProtections().at(above);
        if (p != null && p.material().endsWith("_DOOR")
                && !p.blocks().contains(ProtectionBlocks.key(support))) return true;
        for (var face : DIRECT_NEIGHBORS) {
            var key = new BlockKey(support.getWorld().getUID(),
                    support.getX() + face.getModX(), support.getY() + face.getModY(),
                    support.getZ() + face.getModZ());
            var control = lands.personalProtections().at(key);
            // Only lever and button locks are considered.
            if (control == null || (!control.material().equals("LEVER")
                    && !control.material().endsWith("_BUTTON"))) continue;
            var block = support.getWorld().getBlockAt(key.x(), key.y(), key.z());
            // When the control block cannot be read under the scheduler, the block is treated as a
            // support.
            if (!plugin.scheduler().ownsBlock(block)) return true;
            if (block.getBlockData() instanceof Switch data) {
                // The attached-to direction is computed like supportFace; the block is a support
                // when that points back at it.
                var direction = switch (data.getAttachedFace()) {
                    case FLOOR -> BlockFace.DOWN;
                    case CEILING -> BlockFace.UP;
                    case WALL -> data.getFacing().getOppositeFace();
                };
                if (ProtectionBlocks.key(block.getRelative(direction))
                        .equals(ProtectionBlocks.key(support))) return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void spread(BlockSpreadEvent e) {
        // Spread into or from protected blocks and their supports is cancelled.
        if (mechanical(e.getBlock()) || nearSupportedLock(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void structure(StructureGrowEvent e) {
        // Tree or structure growth is cancelled entirely if any block it would change is protected
        // or supports a lock.
        if (service.enabled() && e.getBlocks().stream().anyMatch(b ->
                mechanical(b.getBlock()) || nearSupportedLock(b.getBlock()))) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fertilize(BlockFertilizeEvent e) {
        // Bone meal follows the same all-or-nothing rule as structure growth.
        if (service.enabled() && e.getBlocks().stream().anyMatch(b ->
                mechanical(b.getBlock()) || nearSupportedLock(b.getBlock()))) e.setCancelled(true);
    }

    /**
     * After spread, the affected block is revalidated, and its neighbours too in disabled worlds.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void spreadObserved(BlockSpreadEvent e) { revalidateChanged(e.getBlock()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void structureObserved(StructureGrowEvent e) {
        // Every block changed by growth is revalidated, unlike fertilized, which acts only in
        // disabled worlds.
        e.getBlocks().forEach(b -> revalidateChanged(b.getBlock()));
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void fertilized(BlockFertilizeEvent e) {
        // Fertilizer results are revalidated only in worlds with protection off, since enabled
        // worlds already cancel changes that touch locks.
        if (!service.enabledIn(e.getBlock().getWorld()))
            e.getBlocks().forEach(b -> revalidateChanged(b.getBlock()));
    }
}

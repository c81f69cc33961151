/*
 * Tracks, per player, a one-minute request to pick a block to protect inside a chosen land. start
 * records the request, and the next main-hand right-click on a block consumes it. After
 * permission, block-type and land-boundary checks, the block is inspected asynchronously and its
 * settings GUI opens on the player's scheduler. A repeating global task sweeps expired requests
 * and tells the player, while quitting, a sneak-left-click or clear drops them. The sweeper, the
 * event handlers and callers share the pending map, so removals use remove(key, value) and act
 * only on the exact request they saw.
 */
package io.github.jalvito.landward.blockprotection;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.Land;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Owns the short-lived block selections started by an authorized player. */
public final class ProtectionSelectionManager implements Listener {
    /**
     * One pending selection: the land it targets and its deadline on the System.nanoTime clock,
     * which is monotonic, so wall-clock changes neither shorten nor extend it.
     */
    private record Pending(UUID land, long expires) {}
    private final LandWardPlugin plugin;
    private final LandManager lands;
    private final ProtectionService service;
    private final ProtectionGui gui;
    /**
     * Keyed by player UUID, with at most one selection per player; a newer start replaces the
     * older one.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public ProtectionSelectionManager(LandWardPlugin plugin, LandManager lands,
            ProtectionService service, ProtectionGui gui) {
        this.plugin = plugin;
        this.lands = lands;
        this.service = service;
        this.gui = gui;
        // remove(id, selection) only succeeds if the entry is still the same record, so a
        // selection restarted after the snapshot is left alone and gets no timeout message.
        plugin.scheduler().globalRepeat(() -> {
            long now = System.nanoTime();
            pending.forEach((id, selection) -> {
                if (now >= selection.expires() && pending.remove(id, selection)) {
                    Player player = plugin.getServer().getPlayer(id);
                    // The player may have gone offline, and the message is sent through the
                    // player's own scheduler rather than from the global task.
                    if (player != null) plugin.scheduler().player(player,
                            () -> service.tell(player, "timeout"));
                }
            });
        }, 20L, 20L);
    }

    public void start(Player player, UUID land) {
        // The land must be visible to the player and the player must be allowed to create
        // protections; otherwise nothing is recorded and nothing is said.
        if (!service.visible(player, land) || !service.actor(player).create()) return;
        player.closeInventory();
        // The deadline is start plus 60 seconds: started at nanoTime t, it expires at t +
        // 60_000_000_000.
        pending.put(player.getUniqueId(), new Pending(land, System.nanoTime()
                + Duration.ofMinutes(1).toNanos()));
        service.tell(player, "select");
    }

    /**
     * HIGHEST runs after lower-priority handlers, so useInteractedBlock already reflects their
     * decisions.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void select(PlayerInteractEvent event) {
        // Interact events fire once per hand; only the main-hand event is handled, so one click is
        // not processed twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        Pending selection = pending.get(player.getUniqueId());
        if (selection == null) return;
        // A selection is dropped silently if it has expired or if the player or the clicked block
        // is in a world where protection is disabled.
        if (!service.enabledIn(player.getWorld()) || System.nanoTime() >= selection.expires()
                || event.getClickedBlock() != null
                        && !service.enabledIn(event.getClickedBlock().getWorld())) {
            pending.remove(player.getUniqueId(), selection);
            return;
        }
        // Sneak plus a left click, on air or on a block, is the cancel gesture.
        if (player.isSneaking() && (event.getAction() == Action.LEFT_CLICK_AIR
                || event.getAction() == Action.LEFT_CLICK_BLOCK)) {
            event.setCancelled(true);
            pending.remove(player.getUniqueId());
            service.tell(player, "cancelled");
            return;
        }
        // Any other action, such as a left click without sneaking or a right click in air, leaves
        // the selection pending.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        // Claims the selection atomically; if the sweeper or another event already removed this
        // exact record, this click does nothing.
        if (!pending.remove(player.getUniqueId(), selection)) return;
        // From here the selection is consumed, so each failure also says cancelled. A block
        // interaction already denied by another handler is respected and the event is left
        // untouched.
        if (event.useInteractedBlock() == Event.Result.DENY) {
            service.tell(player, "denied");
            service.tell(player, "cancelled");
            return;
        }
        event.setCancelled(true);
        // Membership and create permission are checked again because either may have changed
        // during the selection window.
        if (!lands.personalMember(selection.land(), player.getUniqueId())
                || !service.actor(player).create()) {
            service.tell(player, "denied");
            service.tell(player, "cancelled");
            return;
        }
        Block block = event.getClickedBlock();
        if (!ProtectionBlocks.supported(block.getType())) {
            service.tell(player, "unsupported");
            service.tell(player, "cancelled");
            return;
        }
        // The block's chunk must belong to the land the selection was started for; an unclaimed
        // chunk and a different land both give outside.
        if (lands.landAt(ProtectionBlocks.key(block).chunk()).map(Land::id)
                .filter(selection.land()::equals).isEmpty()) {
            service.tell(player, "outside");
            service.tell(player, "cancelled");
            return;
        }
        // The callback hops back to the player's scheduler before touching the player or the GUI.
        // It rechecks both worlds in case protection was disabled meanwhile, and then shows
        // nothing. A failed inspection is reported as changed.
        service.inspect(selection.land(), ProtectionBlocks.key(block))
                .whenComplete((snapshot, error) -> plugin.scheduler().player(player, () -> {
                    if (!service.enabledIn(player.getWorld())
                            || !service.enabledIn(block.getWorld())) return;
                    if (error != null) {
                        service.tell(player, "changed");
                        return;
                    }
                    gui.settings(player, snapshot);
                }));
    }

    @EventHandler public void quit(PlayerQuitEvent event) {pending.remove(event.getPlayer().getUniqueId());}
    public void clear() {pending.clear();}
}

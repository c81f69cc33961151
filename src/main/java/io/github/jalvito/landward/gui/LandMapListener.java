/*
 * Turns clicks in the claim map and in the unclaim confirmation into land actions. Any click or
 * drag whose top inventory belongs to either holder is cancelled, so no items move. A valid click
 * is mapped to an action slot through GuiLayout and run inside GuiLayout.afterClick. On the map, a
 * click either goes back to a parent menu, pans the viewport, or acts on the chunk under the slot:
 * a claimed chunk opens a confirmation, and an empty chunk is claimed for a safe zone, for a
 * player land by an admin, or for the clicker. canUseMap and canEditWorld check permission and
 * worlds again on every click, since the holder only records the state from when the menu opened.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.command.LandCommand;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandType;
import io.github.jalvito.landward.storage.StorageException;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Handles map navigation and confirmation clicks without touching the real inventory. */
public final class LandMapListener implements Listener {
    private final LandWardPlugin plugin;
    /**
     * Player claims and unclaims go through claimFromMenu and unclaimFromMenu on this command, not
     * straight to the manager.
     */
    private final LandCommand command;
    private final LandManager landManager;

    public LandMapListener(
            LandWardPlugin plugin,
            LandCommand command,
            LandManager landManager
    ) {
        this.plugin = plugin;
        this.command = command;
        this.landManager = landManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // The holder is read from the top inventory, so while one of these menus is open, clicks
        // in the player's own inventory below it are cancelled too.
        Inventory inventory = event.getView().getTopInventory();
        InventoryHolder holder = inventory.getHolder();
        if (
                !(holder instanceof LandMapHolder)
                        && !(holder instanceof UnclaimConfirmationHolder)
        ) return;
        // Cancelling happens before any other check, so clicks that are later ignored (non-player
        // clickers, bottom-inventory or outside-window slots) still cannot move items.
        event.setCancelled(true);
        int rawSlot = event.getRawSlot();
        if (
                !(event.getWhoClicked() instanceof Player player)
                        || rawSlot < 0
                        || rawSlot >= inventory.getSize()
        ) return;
        // GuiLayout.action turns the raw slot into an action slot, and -1 means the slot has no
        // action. The handlers call action again on the same raw slot to get the slot they switch
        // on.
        int slot = GuiLayout.action(inventory, rawSlot);
        if (slot == -1) return;
        GuiLayout.afterClick(event, player, plugin, () -> {
            // The confirmation holder is tested first, and exactly one handler runs per click.
            if (holder instanceof UnclaimConfirmationHolder confirmation) {
                handleUnclaimConfirmation(
                        player,
                        inventory,
                        rawSlot,
                        confirmation
                );
            } else if (holder instanceof LandMapHolder map) {
                handleMapClick(player, inventory, rawSlot, map);
            }
        });
    }

    private void handleMapClick(
            Player player,
            Inventory inventory,
            int rawSlot,
            LandMapHolder holder
    ) {
        // An admin map checks the permission again, because it may have been revoked while the
        // menu was open; without it the menu is simply closed.
        if (
                holder.administrator()
                        && !player.hasPermission("landward.admin")
        ) {
            player.closeInventory();
            return;
        }
        // Navigation slots handled by GuiLayout use up the click before any map action.
        if (GuiLayout.navigation(player, inventory, rawSlot)) return;
        int slot = GuiLayout.action(inventory, rawSlot);
        // Slot 53 goes back to the parent menu before canUseMap runs, so it still works when the
        // viewport would fail validation. The menu chosen depends on the map: admin claims map to
        // the safe zone screen, admin map restricted to one land to that land's details,
        // unrestricted admin map to the admin main menu, anything else to player management.
        if (slot == 53) {
            if (holder.administrativeClaims()) {
                new ClaimAdminGui(plugin, landManager).openSafeZone(
                        player,
                        holder.restrictedLandId()
                );
            } else if (
                    holder.administrator()
                            && holder.restrictedLandId() != null
            ) {
                new ClaimAdminGui(plugin, landManager).openPlayerClaimDetails(
                        player,
                        holder.restrictedLandId()
                );
            } else if (holder.administrator()) {
                new ClaimAdminGui(plugin, landManager).openMain(player);
            } else {
                new LandManagementGui(plugin, landManager).openMain(player);
            }
            return;
        }
        // canUseMap closes or reopens the menu itself when it returns false, so the click just
        // ends here.
        if (!canUseMap(player, holder)) return;
        // Slots 47/51 move the map horizontally, 48/50 vertically.
        if (
                slot == 47
                        || slot == 48
                        || slot == 50
                        || slot == 51
        ) {
            // The two deltas come from the slot: 47 gives (-1, 0), 51 gives (1, 0), 48 gives (0,
            // -1) and 50 gives (0, 1).
            new LandMapGui(plugin, landManager).move(
                    player,
                    holder,
                    slot == 47
                            ? -1
                            : slot == 51 ? 1 : 0,
                    slot == 48
                            ? -1
                            : slot == 50 ? 1 : 0
            );
            return;
        }
        // Only slots in chunksBySlot stand for chunks; any other slot gives null. A click is also
        // ignored while plugin.storage() is null.
        ChunkPosition position = holder.chunksBySlot().get(slot);
        if (position == null || plugin.storage() == null) return;
        if (
                holder.administrator()
                        && !canEditWorld(player, position)
        ) return;
        Optional<Land> existingLand = landManager.landAt(position);
        if (existingLand.isPresent()) {
            // An admin may only start an unclaim on the same kind of land as the map: ADMIN lands
            // on an admin claims map, other lands elsewhere. With a restriction, only chunks of
            // that land count. For example, an admin claims map clicking a player's land has
            // administrative false against true, so the click is ignored.
            if (holder.administrator()) {
                boolean administrative = landManager.typeOf(existingLand.get())
                        == LandType.ADMIN;
                boolean matchesRestriction = holder.restrictedLandId() == null
                        || existingLand.get().id().equals(holder.restrictedLandId());
                if (
                        administrative != holder.administrativeClaims()
                                || !matchesRestriction
                ) return;
                new LandMapGui(plugin, landManager).openUnclaimConfirmation(
                        player,
                        position,
                        true,
                        holder.administrativeClaims(),
                        holder.restrictedLandId(),
                        holder,
                        existingLand.get().id()
                );
            } else if (existingLand.get().ownerId().equals(player.getUniqueId())) {
                new LandMapGui(plugin, landManager).openUnclaimConfirmation(
                        player,
                        position,
                        false,
                        false,
                        null,
                        holder,
                        existingLand.get().id()
                );
            }
            // A claimed chunk never goes on to the claim branches below.
            return;
        }
        if (holder.administrativeClaims()) {
            try {
                // A safe zone claim needs the zone id held as the restriction; an unrestricted
                // admin claims map cannot claim. After claiming, analytics and map integrations
                // are refreshed and the map reopens so the new claim is drawn.
                if (holder.restrictedLandId() == null) return;
                landManager.claimSafeZone(holder.restrictedLandId(), position);
                plugin.refreshAnalyticsIntegration();
                plugin.syncMapIntegrations();
                new LandMapGui(plugin, landManager).reopen(player, holder);
            } catch (StorageException exception) {
                player.sendMessage(
                        plugin.localeService().message(
                                plugin.localeService().localeFor(player),
                                "general.storage-error"
                        )
                );
            }
            return;
        }
        if (holder.administrator()) {
            // An admin claiming on a player-land map needs a target land. Without a restriction
            // the empty chunk is left as it is.
            if (holder.restrictedLandId() == null) return;
            try {
                landManager.adminClaimPlayerLand(
                        holder.restrictedLandId(),
                        position
                );
                plugin.syncMapIntegrations();
                new LandMapGui(plugin, landManager).reopen(player, holder);
            } catch (StorageException exception) {
                player.sendMessage(
                        plugin.localeService().message(
                                plugin.localeService().localeFor(player),
                                "general.storage-error"
                        )
                );
            }
            return;
        }
        // The ordinary player claim goes through the command. The map reopens only if no
        // StorageException was thrown; on failure the player gets the storage error and the map
        // stays as it was.
        try {
            command.claimFromMenu(player, position);
            new LandMapGui(plugin, landManager).reopen(player, holder);
        } catch (StorageException exception) {
            player.sendMessage(
                    plugin.localeService().message(
                            plugin.localeService().localeFor(player),
                            "general.storage-error"
                    )
            );
        }
    }

    private void handleUnclaimConfirmation(
            Player player,
            Inventory inventory,
            int rawSlot,
            UnclaimConfirmationHolder confirmation
    ) {
        // The permission is checked again just as on the map, so a demoted admin cannot confirm an
        // unclaim from a menu opened earlier.
        if (
                confirmation.administrator()
                        && !player.hasPermission("landward.admin")
        ) {
            player.closeInventory();
            return;
        }
        if (GuiLayout.navigation(player, inventory, rawSlot)) return;
        // A confirmation opened from a map checks that map's viewport and world too. If the check
        // fails, canUseMap has already closed or reopened the menu, and no unclaim or navigation
        // happens.
        if (
                confirmation.returnMap() != null
                        && !canUseMap(player, confirmation.returnMap())
        ) return;
        int slot = GuiLayout.action(inventory, rawSlot);
        // Slot 11 confirms, but only when a land id is expected at the chunk. Without one, slot 11
        // just returns like the cancel slots below.
        if (
                slot == 11
                        && confirmation.expectedLandId() != null
        ) {
            if (
                    confirmation.administrator()
                            && !canEditWorld(player, confirmation.position())
            ) return;
            try {
                if (confirmation.administrator()) {
                    // The expected land id goes along with the chunk, so the unclaim is bound to
                    // the land seen when the confirmation opened.
                    LandManager.AdminUnclaimResult result = landManager.adminUnclaim(
                            confirmation.position(),
                            confirmation.expectedLandId()
                    );
                    if (
                            result.status()
                                    != LandManager.AdminUnclaimStatus.UNCLAIMED
                    ) {
                        plugin.syncMapIntegrations();
                    }
                } else {
                    command.unclaimFromMenu(
                            player,
                            confirmation.position(),
                            confirmation.expectedLandId()
                    );
                }
            } catch (StorageException exception) {
                player.sendMessage(
                        plugin.localeService().message(
                                plugin.localeService().localeFor(player),
                                "general.storage-error"
                        )
                );
            }
        }
        // Slots 11, 15 and 26 all leave the confirmation, slot 11 even after a failed unclaim. The
        // stored map is reopened first. Failing that, the fallback follows the same modes as the
        // map's slot 53.
        if (
                slot == 11
                        || slot == 15
                        || slot == 26
        ) {
            if (confirmation.returnMap() != null) {
                new LandMapGui(plugin, landManager).reopen(
                        player,
                        confirmation.returnMap()
                );
            } else if (
                    confirmation.administrator()
                            && confirmation.administrativeClaims()
            ) new LandMapGui(plugin, landManager).openAdminClaims(
                    player,
                    confirmation.restrictedLandId()
            );
            else if (
                    confirmation.administrator()
                            && confirmation.restrictedLandId() != null
            ) {
                // If the restricted land no longer exists, the admin is sent to the player claims
                // list rather than to a map of a missing land.
                if (landManager.land(confirmation.restrictedLandId()).isPresent()) {
                    new LandMapGui(plugin, landManager).openAdmin(
                            player,
                            confirmation.restrictedLandId()
                    );
                } else {
                    new ClaimAdminGui(plugin, landManager).openPlayerClaims(player);
                }
            } else if (confirmation.administrator()) {
                new LandMapGui(plugin, landManager).openAdmin(player);
            } else {
                new LandMapGui(plugin, landManager).open(player);
            }
        }
    }

    /**
     * A map with no viewport cannot be used and is closed. Every false return has already closed
     * or reopened the menu, so callers only need to stop.
     */
    private boolean canUseMap(Player player, LandMapHolder holder) {
        if (holder.viewport() == null) {
            player.closeInventory();
            return false;
        }
        ChunkPosition position = holder.viewport().center();
        // Admin maps only need permission and enabled worlds. Player maps must also show the world
        // the player is standing in.
        if (
                holder.administrator()
                        && !canEditWorld(player, position)
        ) return false;
        if (
                !holder.administrator()
                        && (
                        !position.worldId().equals(player.getWorld().getUID())
                                || !plugin.isLandWorld(player.getWorld())
                )
        ) {
            player.sendMessage(
                    plugin.localeService().message(
                            plugin.localeService().localeFor(player),
                            "claim.world-disabled"
                    )
            );
            player.closeInventory();
            return false;
        }
        // The navigation limit comes from config, 30 by default.
        int limit = plugin.getConfig().getInt(
                "claims.map-navigation-limit",
                30
        );
        // The viewport is only accepted if moving it by (0, 0) under the limit gives an equal
        // viewport. Otherwise the map is reopened and this click is dropped.
        if (
                !holder.viewport().equals(
                        holder.viewport().move(0, 0, limit)
                )
        ) {
            new LandMapGui(plugin, landManager).reopen(player, holder);
            return false;
        }
        return true;
    }

    /**
     * Only a missing permission closes the menu. An unloaded target world or a disabled world
     * sends a message and keeps the menu open. Bukkit.getWorld returns null for a world that is
     * not loaded, which also covers a deleted world.
     */
    private boolean canEditWorld(Player player, ChunkPosition position) {
        if (!player.hasPermission("landward.admin")) {
            player.closeInventory();
            return false;
        }
        World target = Bukkit.getWorld(position.worldId());
        if (target == null) {
            player.sendMessage(
                    plugin.localeService().message(
                            plugin.localeService().localeFor(player),
                            "admin.claim-no-teleport"
                    )
            );
            return false;
        }
        // Both the admin's current world and the chunk's world must be land worlds.
        if (
                !plugin.isLandWorld(player.getWorld())
                        || !plugin.isLandWorld(target)
        ) {
            player.sendMessage(
                    plugin.localeService().message(
                            plugin.localeService().localeFor(player),
                            "claim.world-disabled"
                    )
            );
            return false;
        }
        return true;
    }

    /**
     * Drags are cancelled whenever either menu is on top, with no slot check, because one drag can
     * spread across both inventories.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        if (
                event.getView().getTopInventory().getHolder() instanceof LandMapHolder
                        || event.getView().getTopInventory().getHolder()
                        instanceof UnclaimConfirmationHolder
        ) event.setCancelled(true);
    }
}

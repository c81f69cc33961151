/*
 * Handles clicks in inventories whose holder is a ClaimAdminHolder, turning them into admin
 * actions on player lands, safe zones, their members and land worlds. onClick cancels the click,
 * filters it to a top-inventory slot that GuiLayout maps to an action, and passes handleClick to
 * GuiLayout.afterClick as a callback. handleClick branches on the holder's screen and the action
 * index. The holder carries the state read here: the selected land and member, and maps from slots
 * to lands, players or world names. Most actions write through LandManager, then sync map or
 * analytics integrations and reopen a ClaimAdminGui screen so the menu shows the stored state.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.model.SafeZoneProfile;
import io.github.jalvito.landward.storage.StorageException;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

public final class ClaimAdminListener implements Listener {
    private final LandWardPlugin plugin;
    private final LandManager lands;
    /**
     * Starts the safe zone rename flow from action 14 on the safe zone screen.
     */
    private final LandRenameListener renameListener;

    public ClaimAdminListener(LandWardPlugin plugin, LandManager lands, LandRenameListener renameListener) {
        this.plugin = plugin;
        this.lands = lands;
        this.renameListener = renameListener;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ClaimAdminHolder holder)) return;
        // Cancelled before any other check, so no item moves in or out of an admin menu even when
        // the clicker is not a player, the click falls outside the top inventory or the slot has
        // no action.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's own inventory, so
        // those clicks stay cancelled but do nothing.
        if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= top.getSize()) return;
        // A slot that GuiLayout maps to -1 has no action, and the click ends here without
        // scheduling anything.
        if (GuiLayout.action(top, slot) == -1) return;
        // handleClick runs as the callback given to GuiLayout.afterClick instead of inline in the
        // event handler.
        GuiLayout.afterClick(event, player, plugin, () -> handleClick(player, holder, top, slot));
    }

    private void handleClick(Player player, ClaimAdminHolder holder, Inventory top, int slot) {
        // The permission is checked again when the action runs; a player who has lost it gets the
        // menu closed instead of the action.
        if (!player.hasPermission("landward.admin")) {
            player.closeInventory();
            return;
        }
        if (GuiLayout.navigation(player, top, slot)) return;
        // From here slot holds the action index from GuiLayout.action, not the raw slot, so every
        // number compared below is an action index; navigation clicks have already been consumed.
        if ((slot = GuiLayout.action(top, slot)) < 0) return;
        // A fresh ClaimAdminGui is built for each click; all screen state comes from the holder,
        // not from this object.
        ClaimAdminGui gui = new ClaimAdminGui(plugin, lands);
        if (holder.screen() == ClaimAdminHolder.Screen.MAIN) {
            if (slot == 9) gui.openPlayerClaims(player);
            else if (slot == 11) gui.openSafeZones(player);
            else if (slot == 13) {
                // Uses the administrative land under the player's current chunk; standing anywhere
                // else falls back to the safe zone list.
                UUID zoneId = currentZone(player);
                if (zoneId != null) plugin.landFeaturesGui().open(player, zoneId, true);
                else gui.openSafeZones(player);
            } else if (slot == 15) plugin.scheduler().global(() -> {
                // The reload runs on the global scheduler, and its result is reported back on the
                // player's own scheduler.
                boolean reloaded = plugin.reloadLandWard();
                plugin.scheduler().player(player, () -> {
                    // Checked again because the player's permissions may differ once the reload
                    // has finished.
                    if (!player.hasPermission("landward.admin")) return;
                    player.sendMessage(ChatColor.GOLD + "LandWard " + ChatColor.DARK_GRAY + "» "
                            + (reloaded ? ChatColor.GREEN : ChatColor.RED)
                            + plugin.localeService().message(plugin.localeService().localeFor(player), reloaded ? "general.reloaded" : "general.reload-failed"));
                    // Reopens the main screen only if the player still has this same menu open, so
                    // a screen opened in the meantime is not replaced.
                    if (top.equals(player.getOpenInventory().getTopInventory())) gui.openMain(player);
                });
            });
            else if (slot == 17) gui.openWorlds(player);
            else if (slot == 20) {
                // Same lookup as action 13: delete confirmation is offered only for an
                // administrative land under the player, otherwise the safe zone list opens.
                UUID zoneId = currentZone(player);
                if (zoneId == null) gui.openSafeZones(player);
                else gui.openAdminLandDeleteConfirmation(player, zoneId);
            }
        } else if (holder.screen() == ClaimAdminHolder.Screen.SAFE_ZONES) {
            if (slot == 53) gui.openMain(player);
            else if (slot == 49) createSafeZone(player, gui);
            else if (holder.landsBySlot().containsKey(slot)) gui.openSafeZone(player, holder.landsBySlot().get(slot));
        } else {
            // Every screen below reads its land from the holder; on the safe zone screens it is
            // the zone being managed.
            UUID zoneId = holder.selectedLandId();
            if (holder.screen() == ClaimAdminHolder.Screen.SAFE_ZONE) {
                // Back, or the zone was deleted since the screen opened: either way the list opens
                // instead.
                if (slot == 26 || lands.safeZone(zoneId) == null) gui.openSafeZones(player);
                else switch (slot) {
                    case 9 -> new LandMapGui(plugin, lands).openAdminClaims(player, zoneId);
                    case 10 -> plugin.landFeaturesGui().open(player, zoneId, true);
                    case 11 -> teleportToClaim(player, gui, zoneId);
                    case 12 -> gui.openAdminMemberList(player, zoneId);
                    case 14 -> renameListener.beginSafeZone(player, zoneId);
                    case 16 -> {
                        try {
                            // Action 16 stores an empty name; map integrations sync only after the
                            // write succeeds, and the screen is redrawn even after a storage error
                            // so it shows what is stored.
                            lands.renameSafeZone(zoneId, "");
                            plugin.syncMapIntegrations();
                        } catch (StorageException e) {
                            message(player, "general.storage-error");
                        }
                        gui.openSafeZone(player, zoneId);
                    }
                    case 17 -> gui.openAdminLandDeleteConfirmation(player, zoneId);
                }
            } else if (holder.screen() == ClaimAdminHolder.Screen.PLAYER_CLAIMS) {
                if (slot == 53) gui.openMain(player);
                else {
                    // Actions with no mapped land give null and are ignored.
                    UUID landId = holder.landsBySlot().get(slot);
                    if (landId != null) gui.openPlayerClaimDetails(player, landId);
                }
            } else if (holder.screen() == ClaimAdminHolder.Screen.PLAYER_CLAIM_DETAILS) {
                // Action 23 opens block protection first; with no selected land it falls through
                // to the null check and returns to the claim list.
                if (slot == 23 && holder.selectedLandId() != null) {
                    plugin.blockProtectionGui().main(player, holder.selectedLandId());
                    return;
                }
                UUID landId = holder.selectedLandId();
                if (landId == null) {
                    gui.openPlayerClaims(player);
                    return;
                }
                if (slot == 26) gui.openPlayerClaims(player);
                else if (slot == 10) teleportToClaim(player, gui, landId);
                else if (slot == 12) {
                    // The menu is closed before the owner change listener takes over for this
                    // land.
                    player.closeInventory();
                    plugin.adminOwnerChangeListener().begin(player, landId);
                } else if (slot == 16) plugin.landFeaturesGui().open(player, landId, true);
                if (slot == 22) plugin.landFeaturesGui().openWarps(player, landId, true);
                if (slot == 18) {
                    new LandMapGui(plugin, lands).openAdmin(player, landId);
                } else if (slot == 20) gui.openPlayerLandDeleteConfirmation(player, landId);
            } else if (holder.screen() == ClaimAdminHolder.Screen.PLAYER_CLAIM_MEMBERS) {
                if (slot == 53 && holder.selectedLandId() != null) gui.openPlayerClaimDetails(player, holder.selectedLandId());
            } else if (holder.screen() == ClaimAdminHolder.Screen.PLAYER_LAND_DELETE_CONFIRM) {
                UUID landId = holder.selectedLandId();
                if (slot == 11 && landId != null) {
                    try {
                        // Integrations refresh only when the delete returned a land, so a land
                        // already gone changes nothing.
                        if (lands.deletePlayerLandById(landId).isPresent()) {
                            plugin.syncMapIntegrations();
                            plugin.refreshAnalyticsIntegration();
                        }
                    } catch (StorageException e) {
                        player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "general.storage-error"));
                    }
                }
                // Confirm (11), cancel (15) and back (26) all return to the claim list, even after
                // a storage error.
                if (slot == 11 || slot == 15 || slot == 26) gui.openPlayerClaims(player);
            } else if (holder.screen() == ClaimAdminHolder.Screen.ADMIN_LAND_DELETE_CONFIRM) {
                if (slot == 11 && holder.selectedLandId() != null) {
                    try {
                        if (lands.deleteAdministrativeLand(holder.selectedLandId()).isPresent()) {
                            plugin.syncMapIntegrations();
                            plugin.refreshAnalyticsIntegration();
                        }
                    } catch (StorageException e) {
                        player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "general.storage-error"));
                    }
                }
                // A confirmed delete leaves no zone to show, so the list opens; cancel and back
                // return to the zone.
                if (slot == 11) gui.openSafeZones(player);
                else if (slot == 15 || slot == 26) gui.openSafeZone(player, zoneId);
            } else if (holder.screen() == ClaimAdminHolder.Screen.ADMIN_SETTINGS) {
                // While PvP is not available for this zone, action 10 only redraws the settings
                // and never toggles the rule.
                if (slot == 10 && !gui.pvpAvailable(player, zoneId)) {
                    gui.openAdminSettings(player, zoneId);
                    return;
                }
                if (slot == 53) plugin.landFeaturesGui().open(player, zoneId, true);
                else if (slot == 37) gui.openAdminMemberChoices(player, zoneId);
                else if (slot == 40) gui.openAdminMemberList(player, zoneId);
                else {
                    // Maps action indexes to rules; any other index gives null and the click is
                    // ignored without a redraw.
                    SafeZoneProfile.Rule rule = switch (slot) {
                        case 10 -> SafeZoneProfile.Rule.PVP;
                        case 11 -> SafeZoneProfile.Rule.HOSTILE_MOB_KILLS;
                        case 12 -> SafeZoneProfile.Rule.PASSIVE_MOB_KILLS;
                        case 13 -> SafeZoneProfile.Rule.HOSTILE_MOB_SPAWNS;
                        case 14 -> SafeZoneProfile.Rule.BUILD;
                        case 15 -> SafeZoneProfile.Rule.ENTITIES;
                        case 19 -> SafeZoneProfile.Rule.CONTAINERS;
                        case 20 -> SafeZoneProfile.Rule.DOORS;
                        case 21 -> SafeZoneProfile.Rule.INTERACTIONS;
                        default -> null;
                    };
                    if (rule != null) {
                        try {
                            // The screen is redrawn after this call whether or not storage failed.
                            lands.toggleSafeZoneRule(zoneId, rule);
                        } catch (StorageException e) {
                            message(player, "general.storage-error");
                        }
                        gui.openAdminSettings(player, zoneId);
                    }
                }
            } else if (holder.screen() == ClaimAdminHolder.Screen.ADMIN_ADD_MEMBERS) {
                if (slot == 53) gui.openAdminMemberList(player, zoneId);
                else {
                    // The candidate player comes from the holder's slot map; a slot with no player
                    // does nothing.
                    UUID member = holder.playersBySlot().get(slot);
                    if (member != null) {
                        try {
                            lands.addAdministrativeMember(zoneId, member);
                            plugin.refreshAnalyticsIntegration();
                        } catch (StorageException e) {
                            player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "general.storage-error"));
                        }
                        gui.openAdminMemberList(player, zoneId);
                    }
                }
            } else if (holder.screen() == ClaimAdminHolder.Screen.ADMIN_MEMBERS) {
                if (slot == 53) gui.openSafeZone(player, zoneId);
                else if (slot == 49) gui.openAdminMemberChoices(player, zoneId);
                else {
                    UUID member = holder.playersBySlot().get(slot);
                    if (member != null) gui.openAdminMemberActions(player, zoneId, member);
                }
            } else if (holder.screen() == ClaimAdminHolder.Screen.ADMIN_MEMBER) {
                if (slot == 26) gui.openAdminMemberList(player, zoneId);
                else {
                    UUID member = holder.selectedMemberId();
                    // Null when the holder has no selected member, in which case the member list
                    // is reopened.
                    if (member == null) gui.openAdminMemberList(player, zoneId);
                    else if (slot == 22) {
                        try {
                            lands.removeAdministrativeMember(zoneId, member);
                            plugin.refreshAnalyticsIntegration();
                        } catch (StorageException e) {
                            player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "general.storage-error"));
                        }
                        gui.openAdminMemberList(player, zoneId);
                    } else {
                        MemberPermissions.Permission permission = switch (slot) {
                            case 10 -> MemberPermissions.Permission.BUILD;
                            case 13 -> MemberPermissions.Permission.CONTAINERS;
                            case 16 -> MemberPermissions.Permission.ENTITIES;
                            default -> null;
                        };
                        if (permission != null) {
                            // Reads the member's current flags from the zone's member list; if the
                            // member is gone nothing is written, but the screen is still redrawn.
                            LandMember current = lands.members(zoneId).stream().filter(value -> value.playerId().equals(member)).findFirst().orElse(null);
                            if (current != null) {
                                // The new value is the negation of the stored flag, so a member
                                // whose build flag is true gets false written.
                                boolean enabled = switch (permission) {
                                    case BUILD -> !current.permissions().build();
                                    case CONTAINERS -> !current.permissions().containers();
                                    case ENTITIES -> !current.permissions().entities();
                                };
                                try {
                                    lands.updateAdministrativeMemberPermission(zoneId, member, permission, enabled);
                                    plugin.refreshAnalyticsIntegration();
                                } catch (StorageException e) {
                                    player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "general.storage-error"));
                                }
                            }
                            gui.openAdminMemberActions(player, zoneId, member);
                        }
                    }
                }
            } else {
                // Any screen not matched above is handled as the world list, keyed by world name.
                if (slot == 53) {
                    gui.openMain(player);
                    return;
                }
                String worldName = holder.worldsBySlot().get(slot);
                if (worldName == null) return;
                World world = Bukkit.getWorld(worldName);
                // A world name that Bukkit no longer resolves gives null, and the list is redrawn
                // instead.
                if (world == null) {
                    gui.openWorlds(player);
                    return;
                }
                // Flips the world's land-world flag: a current land world is disabled, any other
                // world is enabled.
                boolean enabled = !plugin.isLandWorld(world);
                plugin.setLandWorldEnabled(world, enabled);
                gui.openWorlds(player);
            }
        }
    }

    private static ChunkPosition currentChunk(Player player) {
        // The shift by 4 floors toward negative infinity: block x 17 is chunk 1 and block x -1 is
        // chunk -1, where division would give 0.
        Location loc = player.getLocation();
        // Block coordinates to chunk coordinates (16 blocks per chunk)
        return new ChunkPosition(loc.getWorld().getUID(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    private UUID currentZone(Player player) {
        // Returns the land id only when the land at that chunk is administrative; unclaimed chunks
        // and player land give null.
        return lands.landAt(currentChunk(player)).filter(lands::isAdministrative).map(Land::id).orElse(null);
    }

    private void createSafeZone(Player player, ClaimAdminGui gui) {
        // Safe zones can only be created in worlds enabled as land worlds.
        if (!plugin.isLandWorld(player.getWorld())) {
            message(player, "claim.world-disabled");
            return;
        }
        // The locale is resolved once and reused for the land name and the message below.
        String locale = plugin.localeService().localeFor(player);
        try {
            // The default name comes from admin-claims.default-name, and the zone starts on the
            // player's current chunk with the plugin's safe zone defaults.
            LandManager.AdminClaimResult result = lands.createSafeZone(
                    plugin.getConfig().getString("admin-claims.default-name", ""), currentChunk(player), plugin.safeZoneDefaults());
            // Only a CREATED result touches integrations and opens the new zone; another status
            // with a land reports that land's name, and any other result sends nothing.
            if (result.status() == LandManager.AdminClaimStatus.CREATED) {
                plugin.syncMapIntegrations();
                plugin.refreshAnalyticsIntegration();
                gui.openSafeZone(player, result.land().id());
            } else if (result.land() != null)
                player.sendMessage(plugin.localeService().message(locale, "claim.already-claimed",
                        Map.of("name", plugin.landName(result.land(), locale))));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from createSafeZone is reported as an invalid land name.
            message(player, "land.invalid-name");
        } catch (StorageException e) {
            message(player, "general.storage-error");
        }
    }

    private void teleportToClaim(Player player, ClaimAdminGui gui, UUID landId) {
        // ClaimAdminGui.teleportToClaim signals failure by returning false, which becomes a
        // message to the admin.
        if (!gui.teleportToClaim(player, landId)) message(player, "admin.claim-no-teleport");
    }
    private void message(Player player, String key) {
        // Resolves the player's locale on every call.
        player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), key));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        // Cancels any drag while an admin menu is on top, including drags that touch only the
        // player's own inventory.
        if (event.getView().getTopInventory().getHolder() instanceof ClaimAdminHolder) event.setCancelled(true);
    }
}

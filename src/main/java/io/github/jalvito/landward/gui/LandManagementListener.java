/*
 * Routes clicks in the land management inventory screens to actions. Each click in a view whose
 * top inventory is held by a LandManagementHolder is cancelled, turned into an action number by
 * GuiLayout, and passed to handle once GuiLayout.afterClick runs it. The holder stores the state
 * the GUI set when it opened the screen: which screen it is, the selected land, the member, and a
 * slot-to-id map. handle reads that state and does not recompute it. Most actions change data
 * through LandManager, refresh analytics, and reopen a screen through LandManagementGui so the new
 * values show.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.LandProtectionSettings;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.storage.StorageException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

public final class LandManagementListener implements Listener {
    private final LandWardPlugin plugin;
    private final LandManager landManager;
    /**
     * Built once here from the same plugin and manager, then shared by every click this listener
     * handles.
     */
    private final LandManagementGui gui;
    private final LandRenameListener renameListener;

    public LandManagementListener(LandWardPlugin plugin, LandManager landManager, LandRenameListener renameListener) {
        this.plugin = plugin;
        this.landManager = landManager;
        this.gui = new LandManagementGui(plugin, landManager);
        this.renameListener = renameListener;
    }

    /**
     * Runs at HIGH priority. The holder check makes it ignore every inventory that is not a land
     * management screen.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof LandManagementHolder holder)) {
            return;
        }
        // The click is cancelled before the slot checks. Clicks in the player's own lower
        // inventory are therefore also blocked while a management screen is open.
        event.setCancelled(true);
        int rawSlot = event.getRawSlot();
        // A raw slot at or past the top inventory's size belongs to the player's inventory. A
        // negative raw slot is a click outside the window. Both are dropped after cancellation.
        if (!(event.getWhoClicked() instanceof Player player) || rawSlot < 0 || rawSlot >= topInventory.getSize()) {
            return;
        }
        // The action number, not the raw slot, is what handle compares against. A value of -1
        // means the slot does nothing.
        int action = GuiLayout.action(topInventory, rawSlot);
        if (action == -1) {
            return;
        }
        // Inside the callback, GuiLayout.navigation gets the first chance at the click. When it
        // returns true, the click never reaches handle.
        GuiLayout.afterClick(event, player, plugin, () -> {
            if (GuiLayout.navigation(player, topInventory, rawSlot)) {
                return;
            }
            // A StorageException from any write in handle is logged with its message and reported
            // to the player as a generic storage error. The screen is not reopened.
            try {
                handle(player, holder, action);
            } catch (StorageException exception) {
                plugin.getLogger().warning("Could not save land GUI change: " + exception.getMessage());
                player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "general.storage-error"));
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        // Drags have no per-slot handling and are cancelled outright whenever a management screen
        // is on top.
        if (event.getView().getTopInventory().getHolder() instanceof LandManagementHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * The slot argument is the GuiLayout action number. Each screen block returns, so only one
     * block acts per click. Screens that no block claims fall through to the member-permission
     * toggles at the end.
     */
    private void handle(Player player, LandManagementHolder holder, int slot) throws StorageException {
        if (holder.screen() == LandManagementHolder.Screen.WELCOME) {
            if (slot == 13) {
                renameListener.beginCreate(player);
            } else if (slot == 22) {
                new LandMapGui(plugin, landManager).open(player);
            } else if (slot == 15) {
                gui.openMemberships(player);
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.MEMBER_MAIN) {
            // These checks are separate ifs, not an else-if chain, but the slot values differ, so
            // at most one fires. The land actions need a selected land id.
            if (slot == 14 && holder.selectedLandId() != null) {
                plugin.blockProtectionGui().main(player, holder.selectedLandId());
            }
            if (slot == 15 && holder.selectedLandId() != null) {
                plugin.blockProtectionGui().leave(player, holder.selectedLandId());
            }
            if (slot == 13 && holder.selectedLandId() != null) {
                plugin.landFeaturesGui().open(player, holder.selectedLandId(), false);
            }
            if (slot == 26) {
                player.closeInventory();
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.MEMBER_LANDS) {
            if (slot == 53) {
                player.closeInventory();
                return;
            }
            // On this screen the map's values are land ids. Clicking an empty slot, or a land
            // where LandManager refuses warp use for this player, does nothing.
            UUID landId = holder.playersBySlot().get(slot);
            if (landId != null && landManager.canUseWarps(player.getUniqueId(), landId)) {
                landManager.land(landId).ifPresent(land -> gui.openMemberMain(player, land));
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.MAIN) {
            if (slot == 14) {
                // This slot returns at once. The remaining slots form one else-if chain, so each
                // click does a single thing.
                landManager.ownedBy(player.getUniqueId()).ifPresent(land -> plugin.blockProtectionGui().main(player, land.id()));
                return;
            }
            if (slot == 11) {
                new LandMapGui(plugin, landManager).open(player);
            } else if (slot == LandManagementGui.MAIN_RENAME_SLOT) {
                renameListener.begin(player);
            } else if (slot == LandManagementGui.MAIN_MEMBER_LANDS_SLOT) {
                gui.openMemberships(player);
            } else if (slot == 13) {
                // The inventory closes before the teleport is tried. A false result from
                // teleportToOwnedLand only sends the no-teleport message.
                player.closeInventory();
                if (!gui.teleportToOwnedLand(player)) {
                    player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "admin.claim-no-teleport"));
                }
            } else if (slot == 15) {
                landManager.ownedBy(player.getUniqueId()).ifPresent(land -> plugin.landFeaturesGui().open(player, land.id(), false));
            } else if (slot == 17) {
                gui.openLandDeleteConfirmation(player);
            } else if (slot == 16) {
                landManager.ownedBy(player.getUniqueId()).ifPresent(land -> plugin.landFeaturesGui().openWarps(player, land.id(), false));
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.LAND_DELETE_CONFIRM) {
            if (slot == 11 && holder.selectedLandId() != null) {
                // A combat tag blocks abandoning the claim. The player gets the combat message and
                // is sent back to the main screen without any deletion.
                if (plugin.combatTags().blocksClaimAbandon(player)) {
                    player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "combat.claim-abandon-blocked"));
                    gui.openMain(player);
                    return;
                }
                // Deletion is asked for the land id stored when the confirmation opened. An empty
                // result means nothing was deleted, so the player only returns to the main screen
                // with no message.
                var deleted = landManager.deleteOwnedLand(player.getUniqueId(), holder.selectedLandId());
                if (deleted.isPresent()) {
                    // Map integrations and analytics are refreshed only after a successful
                    // deletion.
                    plugin.syncMapIntegrations();
                    plugin.refreshAnalyticsIntegration();
                    player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "gui.management-delete-land-complete", Map.of("name", deleted.get().name())));
                }
                gui.openMain(player);
            } else if (slot == 15 || slot == 26) {
                gui.openMain(player);
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.SETTINGS) {
            // Slot 10 toggles member PvP. When PvP is not allowed at the player's current
            // location, the screen is just reopened and nothing is toggled.
            if (slot == 10 && !plugin.pvpAllowed(player.getLocation())) {
                gui.openSettings(player);
                return;
            }
            if (slot == 37) {
                gui.openMembers(player);
                return;
            }
            if (slot == 40) {
                gui.openMemberList(player);
                return;
            }
            if (slot == 53) {
                gui.openMain(player);
                return;
            }
            // Every toggle below needs the player to still own a land. Without one, the player is
            // sent to the main screen.
            Land owned = landManager.ownedBy(player.getUniqueId()).orElse(null);
            if (owned == null) {
                gui.openMain(player);
                return;
            }
            MemberPermissions.Permission permission = switch (slot) {
                case 19 -> MemberPermissions.Permission.BUILD;
                case 20 -> MemberPermissions.Permission.CONTAINERS;
                case 21 -> MemberPermissions.Permission.ENTITIES;
                default -> null;
            };
            if (permission != null) {
                MemberPermissions current = owned.memberPermissions();
                // The new value is the negation of the current one, so each click flips it. For
                // example, if build is currently true, enabled becomes false and every member
                // loses build rights.
                boolean enabled = !switch (permission) {
                    case BUILD -> current.build();
                    case CONTAINERS -> current.containers();
                    case ENTITIES -> current.entities();
                };
                landManager.updateAllMemberPermissions(player.getUniqueId(), permission, enabled);
                plugin.refreshAnalyticsIntegration();
                gui.openSettings(player);
                return;
            }
            // These are the slot numbers for the protection settings. Any other slot on this
            // screen matches neither switch and falls through to the return with no change.
            LandProtectionSettings.Setting protectionSetting = switch (slot) {
                case 10 -> LandProtectionSettings.Setting.MEMBER_PVP;
                case 11 -> LandProtectionSettings.Setting.HOSTILE_MOB_KILLS;
                case 12 -> LandProtectionSettings.Setting.PASSIVE_MOB_KILLS;
                case 13 -> LandProtectionSettings.Setting.HOSTILE_MOB_SPAWNS;
                case 23 -> LandProtectionSettings.Setting.DOORS;
                case 24 -> LandProtectionSettings.Setting.INTERACTIONS;
                default -> null;
            };
            if (protectionSetting != null) {
                LandProtectionSettings current = owned.protectionSettings();
                boolean enabled = !switch (protectionSetting) {
                    case MEMBER_PVP -> current.memberPvp();
                    case HOSTILE_MOB_KILLS -> current.hostileMobKills();
                    case PASSIVE_MOB_KILLS -> current.passiveMobKills();
                    case HOSTILE_MOB_SPAWNS -> current.hostileMobSpawns();
                    case DOORS -> current.doors();
                    case INTERACTIONS -> current.interactions();
                };
                landManager.updateProtectionSetting(player.getUniqueId(), protectionSetting, enabled);
                plugin.refreshAnalyticsIntegration();
                gui.openSettings(player);
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.ADD_MEMBERS) {
            if (slot == 53) {
                gui.openSettings(player);
                return;
            }
            // Here the map's values are player ids. After adding a member, the member list opens,
            // not this add screen.
            UUID target = holder.playersBySlot().get(slot);
            if (target != null) {
                landManager.addMember(player.getUniqueId(), target);
                plugin.refreshAnalyticsIntegration();
                gui.openMemberList(player);
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.MEMBERS) {
            if (slot == 53) {
                gui.openSettings(player);
                return;
            }
            // Slots with no player mapped, such as empty filler slots, are ignored.
            UUID member = holder.playersBySlot().get(slot);
            if (member != null) {
                gui.openMemberActions(player, member);
            }
            return;
        }
        if (holder.screen() == LandManagementHolder.Screen.MEMBER) {
            if (slot == 26) {
                gui.openMemberList(player);
                return;
            }
            // Removal needs both the member and the land recorded on the holder. Without them,
            // slot 22 falls through to the permission switch, where it matches nothing.
            if (slot == 22 && holder.memberId() != null && holder.selectedLandId() != null) {
                UUID actor = player.getUniqueId();
                UUID landId = holder.selectedLandId();
                UUID memberId = holder.memberId();
                // An AtomicLong lets the first callback store the count and the second read it. It
                // stays 0 unless the removal reports REMOVED.
                AtomicLong count = new AtomicLong();
                // Counts the member's personal protections on this land before removal so the cleanup can be reported.
                plugin.blockProtections().maintenance(player, () -> {
                    // Locking on landManager makes the count and the removal one step for any
                    // other code that locks on the same object. Protections cannot be added or
                    // removed between the two.
                    synchronized (landManager) {
                        long before = landManager.personalProtections().all().stream().filter(p -> p.landId().equals(landId) && p.owner().equals(memberId)).count();
                        LandManager.MemberResult result = landManager.removeMember(actor, landId, memberId);
                        if (result.status() == LandManager.MemberStatus.REMOVED) {
                            count.set(before);
                        }
                    }
                }, () -> {
                    // The reported number is the pre-removal count. For example, a member with 3
                    // personal protections on this land who is removed reports 3. A refused
                    // removal reports 0.
                    plugin.blockProtections().tell(player, "cleanup-count", Map.of("count", count.get()));
                    plugin.refreshAnalyticsIntegration();
                    gui.openMemberList(player);
                });
                return;
            }
            // The per-member toggles use slots 10, 13 and 16. These differ from the all-members
            // slots on the settings and default-rights screens.
            MemberPermissions.Permission permission = switch (slot) {
                case 10 -> MemberPermissions.Permission.BUILD;
                case 13 -> MemberPermissions.Permission.CONTAINERS;
                case 16 -> MemberPermissions.Permission.ENTITIES;
                default -> null;
            };
            if (permission != null && holder.memberId() != null) {
                // Current rights are read only when the player's owned land is the land this
                // screen was opened for and the member is still listed on it. Otherwise the value
                // is null.
                MemberPermissions current = landManager.ownedBy(player.getUniqueId())
                    .filter(owned -> owned.id().equals(holder.selectedLandId()))
                    .flatMap(owned -> landManager.members(owned.id()).stream()
                        .filter(member -> member.playerId().equals(holder.memberId()))
                        .findFirst())
                    .map(LandMember::permissions)
                    .orElse(null);
                if (current == null) {
                    gui.openMain(player);
                    return;
                }
                boolean enabled = !switch (permission) {
                    case BUILD -> current.build();
                    case CONTAINERS -> current.containers();
                    case ENTITIES -> current.entities();
                };
                // Only this one member's permission changes. The member screen is then reopened so
                // it shows the flipped value.
                landManager.updateMemberPermission(player.getUniqueId(), holder.memberId(), permission, enabled);
                plugin.refreshAnalyticsIntegration();
                gui.openMemberActions(player, holder.memberId());
            }
            return;
        }
        // On the default-rights screen, slot 26 goes back to settings. Any other screen not
        // handled above skips this check.
        if (holder.screen() == LandManagementHolder.Screen.DEFAULT_RIGHTS && slot == 26) {
            gui.openSettings(player);
            return;
        }
        // Slots 11, 13 and 15 toggle the permission for all members. Every other slot reaching
        // this point is ignored.
        MemberPermissions.Permission permission = switch (slot) {
            case 11 -> MemberPermissions.Permission.BUILD;
            case 13 -> MemberPermissions.Permission.CONTAINERS;
            case 15 -> MemberPermissions.Permission.ENTITIES;
            default -> null;
        };
        if (permission == null) {
            return;
        }
        Land owned = landManager.ownedBy(player.getUniqueId()).orElse(null);
        if (owned == null) {
            gui.openMain(player);
            return;
        }
        MemberPermissions current = owned.memberPermissions();
        boolean enabled = !switch (permission) {
            case BUILD -> current.build();
            case CONTAINERS -> current.containers();
            case ENTITIES -> current.entities();
        };
        landManager.updateAllMemberPermissions(player.getUniqueId(), permission, enabled);
        plugin.refreshAnalyticsIntegration();
        // After a toggle from here, the player always lands on the default-rights screen, even if
        // the click came from another screen that fell through.
        gui.openDefaultRights(player);
    }
}

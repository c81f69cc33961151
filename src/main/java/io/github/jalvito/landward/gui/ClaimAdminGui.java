/*
 * Builds the chest-inventory admin screens for land claims: a main menu, world toggles, the
 * safe-zone list and detail, player claim lists and details, member views, delete confirmations
 * and safe-zone rule settings. Each open method makes a new ClaimAdminHolder tagged with a Screen,
 * creates an Inventory bound to it, fills fixed slots with localized items and shows it through
 * GuiLayout. List screens hand lazily built items to GuiLayout.Entries, and each item's slot
 * callback records in the holder which world, land or player that slot shows. Detail screens store
 * the chosen land or member id in the holder. The teleport and PvP helpers turn chunk positions
 * into block coordinates at chunk centres.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.model.SafeZoneProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps no screen state of its own; its only fields are the plugin and the land manager, and all
 * per-screen state lives in the holder made by each open call.
 */
public final class ClaimAdminGui {
    private final LandWardPlugin plugin;
    private final LandManager lands;

    public ClaimAdminGui(LandWardPlugin plugin, LandManager lands) {
        this.plugin = plugin;
        this.lands = lands;
    }

    /**
     * Fills a 27-slot, three-row menu at fixed slots with no list content, so it opens directly
     * through GuiLayout.open rather than through an Entries list.
     */
    public void openMain(Player player) {
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.MAIN, locale, 27, "gui.admin-title");
        Inventory inventory = holder.getInventory();
        inventory.setItem(9, item(Material.FILLED_MAP, plugin.localeService().message(locale, "gui.admin-player-claims-title"), NamedTextColor.AQUA, List.of(plugin.localeService().message(locale, "gui.admin-player-claims-hint"))));
        inventory.setItem(11, item(Material.OBSIDIAN, plugin.localeService().message(locale, "gui.admin-claims-title"), NamedTextColor.LIGHT_PURPLE, List.of(plugin.localeService().message(locale, "gui.admin-claims-hint"))));
        inventory.setItem(13, item(Material.COMPARATOR, plugin.localeService().message(locale, "gui.admin-settings"), NamedTextColor.LIGHT_PURPLE, List.of(plugin.localeService().message(locale, "gui.admin-settings-hint"))));
        inventory.setItem(15, item(Material.CLOCK, plugin.localeService().message(locale, "gui.admin-reload"), NamedTextColor.YELLOW, List.of(plugin.localeService().message(locale, "gui.admin-reload-hint"))));
        inventory.setItem(17, item(Material.GRASS_BLOCK, plugin.localeService().message(locale, "gui.admin-worlds"), NamedTextColor.GREEN, List.of(plugin.localeService().message(locale, "gui.admin-worlds-hint"))));
        inventory.setItem(20, item(Material.HOPPER, plugin.localeService().message(locale, "gui.admin-confirm"), NamedTextColor.RED, List.of(plugin.localeService().message(locale, "gui.unclaim-warning"))));
        GuiLayout.open(player, inventory, plugin);
    }

    /**
     * Lists every loaded world as a dye button: lime when plugin.isLandWorld reports it active,
     * gray otherwise, with the world name as the first lore line.
     */
    public void openWorlds(Player player) {
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.WORLDS, locale, 54, "gui.admin-worlds-title");
        Inventory inventory = holder.getInventory();
        GuiLayout.Entries entries = new GuiLayout.Entries();
        // Sorting ignores case, so worlds "nether", "World" and "alpha" appear in the order alpha,
        // nether, World.
        for (World world : Bukkit.getWorlds().stream().sorted(Comparator.comparing(World::getName, String.CASE_INSENSITIVE_ORDER)).toList()) {
            boolean active = plugin.isLandWorld(world);
            // The first lambda builds the item, the second stores the world name under the slot
            // key it is given, and the third looks the world up again by UID, giving false once
            // that world is no longer loaded.
            entries.add(() -> item(active ? Material.LIME_DYE : Material.GRAY_DYE,
                            plugin.localeService().message(locale, active ? "gui.admin-world-enabled" : "gui.admin-world-disabled"),
                            active ? NamedTextColor.GREEN : NamedTextColor.RED, List.of(world.getName(),
                                    plugin.localeService().message(locale, active ? "gui.admin-world-disable-hint" : "gui.admin-world-enable-hint"))),
                    key -> holder.worldsBySlot().put(key, world.getName()),
                    () -> Bukkit.getWorld(world.getUID()) != null);
        }
        // Slot 53 is the last slot of a 54-slot inventory, the bottom-right corner, and here it is
        // the back button.
        inventory.setItem(53, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        entries.open(player, inventory, plugin);
    }

    /**
     * Lists safe zones that still have a profile, each showing its world, anchor chunk coordinates
     * and claimed-chunk count, with a create button at slot 49.
     */
    public void openSafeZones(Player player) {
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.SAFE_ZONES, locale, 54, "gui.admin-claims-title");
        Inventory inventory = holder.getInventory();
        GuiLayout.Entries entries = new GuiLayout.Entries();
        inventory.setItem(49, zoneButton(locale, Material.LIME_DYE, "gui.safe-zone-create", NamedTextColor.GREEN, "gui.welcome-create-details"));
        // Builds one anchor chunk per land id in a single pass over all claims, instead of
        // scanning the claims again for each zone.
        HashMap<UUID, ChunkPosition> anchors = new HashMap<>();
        // putIfAbsent keeps the first claim met for each land, so a land's anchor is its first
        // claim in claims() order.
        lands.claims().forEach(claim -> anchors.putIfAbsent(claim.landId(), claim.position()));
        for (Land zone : lands.safeZones()) {
            SafeZoneProfile profile = lands.safeZone(zone.id());
            // A land returned by safeZones() that has no SafeZoneProfile is left out, because its
            // item colour and validity check both depend on the profile.
            if (profile == null) {
                continue;
            }
            entries.add(() -> {
                // The anchor is null when the zone has no claims; the lore then holds only the
                // chunk count.
                ChunkPosition anchor = anchors.get(zone.id());
                ArrayList<String> lore = new ArrayList<>();
                if (anchor != null) {
                    World world = Bukkit.getWorld(anchor.worldId());
                    // If the anchor's world is not loaded, its raw UUID is shown in place of a
                    // world name.
                    lore.add(world == null ? anchor.worldId().toString() : world.getName());
                    lore.add(plugin.localeService().message(locale, "gui.coordinates", Map.of("x", anchor.x(), "z", anchor.z())));
                }
                lore.add(plugin.localeService().message(locale, "gui.management-claimed-chunks", Map.of("count", lands.claimCount(zone.id()))));
                // The item material comes from the profile number, so zones with different numbers
                // can show different colours.
                return item(SafeZoneColors.forNumber(profile.number()),
                        plugin.safeZoneLabel(zone, locale), NamedTextColor.LIGHT_PURPLE, lore);
            }, key -> holder.landsBySlot().put(key, zone.id()), () -> lands.safeZone(zone.id()) != null);
        }
        inventory.setItem(53, zoneButton(locale, Material.ARROW, "gui.management-back", NamedTextColor.YELLOW));
        entries.open(player, inventory, plugin);
    }

    /**
     * A null id, an unknown id or a land that is not administrative falls back to the safe-zone
     * list rather than opening an empty detail screen.
     */
    public void openSafeZone(Player player, UUID zoneId) {
        Land zone = zoneId == null ? null : lands.land(zoneId).filter(lands::isAdministrative).orElse(null);
        if (zone == null) {
            openSafeZones(player);
            return;
        }
        String locale = plugin.localeService().localeFor(player);
        // The holder is built by hand because the title is the zone's own label, while the holder
        // helper only accepts a localization key for the title.
        ClaimAdminHolder holder = new ClaimAdminHolder(ClaimAdminHolder.Screen.SAFE_ZONE);
        holder.selectedLandId(zoneId);
        Inventory inventory = GuiText.inventory(holder, 27, plugin.safeZoneLabel(zone, locale));
        // The holder must receive the inventory it backs; holder.getInventory() is what the other
        // screens read it from.
        holder.inventory(inventory);
        inventory.setItem(9, zoneButton(locale, Material.FILLED_MAP, "gui.management-chunk-map", NamedTextColor.AQUA, "gui.management-open-map"));
        inventory.setItem(10, zoneButton(locale, Material.COMPARATOR, "gui.admin-settings", NamedTextColor.LIGHT_PURPLE, "gui.admin-settings-hint"));
        inventory.setItem(11, zoneButton(locale, Material.ENDER_PEARL, "gui.admin-teleport", NamedTextColor.AQUA, "gui.admin-teleport-hint"));
        inventory.setItem(12, zoneButton(locale, Material.PLAYER_HEAD, "gui.management-members", NamedTextColor.AQUA, "gui.admin-members-hint"));
        inventory.setItem(14, zoneButton(locale, Material.NAME_TAG, "gui.management-rename", NamedTextColor.AQUA, "gui.management-rename-hint"));
        inventory.setItem(16, zoneButton(locale, Material.PAPER, "gui.safe-zone-reset-name", NamedTextColor.YELLOW, "gui.admin-default-name"));
        inventory.setItem(17, zoneButton(locale, Material.HOPPER, "gui.admin-confirm", NamedTextColor.RED, "gui.unclaim-warning"));
        inventory.setItem(26, zoneButton(locale, Material.ARROW, "gui.management-back", NamedTextColor.YELLOW));
        GuiLayout.open(player, inventory, plugin);
    }

    /**
     * Each hint key becomes one localized lore line, in the order given; with no hints the lore is
     * empty.
     */
    private ItemStack zoneButton(String locale, Material material, String key, NamedTextColor color, String... hints) {
        return item(material, plugin.localeService().message(locale, key), color,
                Arrays.stream(hints).map(hint -> plugin.localeService().message(locale, hint)).toList());
    }

    /**
     * Lists every player-owned land with its owner's name and claimed-chunk count, and maps each
     * slot to the land id.
     */
    public void openPlayerClaims(Player player) {
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.PLAYER_CLAIMS, locale, 54, "gui.admin-player-claims-title");
        Inventory inventory = holder.getInventory();
        GuiLayout.Entries entries = new GuiLayout.Entries();
        // listed counts the entries added, so the empty case can be detected without asking the
        // entry list.
        int listed = 0;
        for (Land land : lands.playerLands()) {
            entries.add(() -> item(Material.GRASS_BLOCK, land.name(), NamedTextColor.AQUA,
                    List.of(plugin.localeService().message(locale, "gui.admin-player-claim-select",
                            Map.of("owner", name(locale, land.ownerId()), "count", lands.claimCount(land.id()))),
                            plugin.localeService().message(locale, "gui.hint-select-land"))),
                    key -> holder.landsBySlot().put(key, land.id()), () -> lands.land(land.id()).isPresent());
            listed++;
        }
        // With no lands listed, a placeholder fills slot 22.
        if (listed == 0) {
            inventory.setItem(22, item(Material.GRAY_DYE, plugin.localeService().message(locale, "gui.admin-no-player-claims"),
                    NamedTextColor.GRAY, List.of()));
        }
        inventory.setItem(53, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        entries.open(player, inventory, plugin);
    }

    /**
     * Only non-administrative lands are accepted here; a missing or administrative land sends the
     * viewer back to the player-claim list.
     */
    public void openPlayerClaimDetails(Player player, UUID landId) {
        Optional<Land> land = lands.land(landId).filter(candidate -> !lands.isAdministrative(candidate));
        if (land.isEmpty()) {
            openPlayerClaims(player);
            return;
        }
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.PLAYER_CLAIM_DETAILS, locale, 27, "gui.admin-player-claim-details-title");
        holder.selectedLandId(landId);
        Inventory inventory = holder.getInventory();
        Land claimedLand = land.get();
        inventory.setItem(10, item(Material.ENDER_PEARL, plugin.localeService().message(locale, "gui.admin-teleport"), NamedTextColor.AQUA, List.of(plugin.localeService().message(locale, "gui.admin-teleport-hint"))));
        // The two messages are joined with a newline because playerHead splits its lore text into
        // lines, so they become two separate lore lines.
        inventory.setItem(12, playerHead(claimedLand.ownerId(), plugin.localeService().message(locale, "gui.admin-change-owner"),
                plugin.localeService().message(locale, "gui.admin-change-owner-hint", Map.of("owner", name(locale, claimedLand.ownerId()))) + "\n"
                        + plugin.localeService().message(locale, "gui.hint-owner")));
        // The statistics item is display only; its lore shows the live chunk count and the owner
        // name at the moment the screen opens.
        inventory.setItem(14, item(Material.PAPER, plugin.localeService().message(locale, "gui.admin-claim-statistics"), NamedTextColor.GOLD,
                List.of(plugin.localeService().message(locale, "gui.management-claimed-chunks", Map.of("count", lands.claimCount(landId))),
                        plugin.localeService().message(locale, "gui.management-owner", Map.of("name", name(locale, claimedLand.ownerId()))),
                        plugin.localeService().message(locale, "gui.hint-read-only"))));
        inventory.setItem(16, item(Material.COMPARATOR, plugin.localeService().message(locale, "features.categories"), NamedTextColor.AQUA,
                List.of(plugin.localeService().message(locale, "features.environment-hint"), plugin.localeService().message(locale, "warps.open-hint"))));
        inventory.setItem(18, item(Material.FILLED_MAP, plugin.localeService().message(locale, "gui.management-chunk-map"), NamedTextColor.AQUA, List.of(plugin.localeService().message(locale, "gui.management-open-map"))));
        inventory.setItem(22, item(Material.ENDER_EYE, plugin.localeService().message(locale, "warps.title"), NamedTextColor.AQUA, List.of(plugin.localeService().message(locale, "warps.open-hint"))));
        inventory.setItem(20, item(Material.HOPPER, plugin.localeService().message(locale, "gui.admin-confirm"), NamedTextColor.RED,
                List.of(plugin.localeService().message(locale, "gui.hint-delete-player-land"), plugin.localeService().message(locale, "gui.unclaim-warning"))));
        // The block-protection entry in slot 23 appears only when plugin.blockProtections()
        // reports it visible for this player and land; otherwise that slot stays empty.
        if (plugin.blockProtections().visible(player, landId)) {
            inventory.setItem(23, plugin.blockProtectionGui().entry(player));
        }
        inventory.setItem(26, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        GuiLayout.open(player, inventory, plugin);
    }

    /**
     * Confirmation screen for deleting a player land. The chosen land id is stored in the holder,
     * and the lore repeats how many chunks the land has.
     */
    public void openPlayerLandDeleteConfirmation(Player player, UUID landId) {
        Optional<Land> land = lands.land(landId).filter(candidate -> !lands.isAdministrative(candidate));
        if (land.isEmpty()) {
            openPlayerClaims(player);
            return;
        }
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.PLAYER_LAND_DELETE_CONFIRM, locale, 27, "gui.admin-confirm-title");
        holder.selectedLandId(landId);
        Inventory inventory = holder.getInventory();
        inventory.setItem(11, item(Material.HOPPER, plugin.localeService().message(locale, "gui.admin-confirm"), NamedTextColor.RED, List.of(
                plugin.localeService().message(locale, "gui.hint-delete-player-land"),
                plugin.localeService().message(locale, "gui.management-claimed-chunks", Map.of("count", lands.claimCount(landId))),
                plugin.localeService().message(locale, "gui.unclaim-warning"))));
        inventory.setItem(15, item(Material.RED_DYE, plugin.localeService().message(locale, "gui.cancel"), NamedTextColor.RED, List.of()));
        inventory.setItem(26, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        GuiLayout.open(player, inventory, plugin);
    }

    /**
     * Confirmation screen for deleting an administrative land. Any land that is not administrative
     * returns the viewer to the safe-zone list.
     */
    public void openAdminLandDeleteConfirmation(Player player, UUID zoneId) {
        Land zone = lands.land(zoneId).filter(lands::isAdministrative).orElse(null);
        if (zone == null) {
            openSafeZones(player);
            return;
        }
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.ADMIN_LAND_DELETE_CONFIRM, locale, 27, "gui.admin-confirm-title");
        holder.selectedLandId(zoneId);
        Inventory inventory = holder.getInventory();
        inventory.setItem(11, item(Material.HOPPER, plugin.localeService().message(locale, "gui.admin-confirm"), NamedTextColor.RED,
                List.of(plugin.safeZoneLabel(zone, locale), plugin.localeService().message(locale, "gui.unclaim-warning"))));
        inventory.setItem(15, item(Material.RED_DYE, plugin.localeService().message(locale, "gui.cancel"), NamedTextColor.RED, List.of()));
        inventory.setItem(26, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        GuiLayout.open(player, inventory, plugin);
    }

    /**
     * Shows the members of a player land as heads, each with its permissions written out in text.
     */
    public void openPlayerClaimMembers(Player player, UUID landId) {
        Optional<Land> land = lands.land(landId).filter(candidate -> !lands.isAdministrative(candidate));
        if (land.isEmpty()) {
            openPlayerClaims(player);
            return;
        }
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.PLAYER_CLAIM_MEMBERS, locale, 54, "gui.management-members");
        holder.selectedLandId(landId);
        Inventory inventory = holder.getInventory();
        GuiLayout.Entries entries = new GuiLayout.Entries();
        int listed = 0;
        for (LandMember member : lands.members(landId)) {
            // The slot callback does nothing, so no slot is mapped to a member and these heads
            // only display information.
            entries.add(() -> playerHead(member.playerId(), name(locale, member.playerId()),
                    plugin.localeService().message(locale, "gui.admin-member-permissions",
                            Map.of("permissions", member.permissions().toString()))), key -> {});
            listed++;
        }
        if (listed == 0) {
            inventory.setItem(22, item(Material.GRAY_DYE, plugin.localeService().message(locale, "gui.management-no-members"), NamedTextColor.GRAY, List.of()));
        }
        inventory.setItem(53, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        entries.open(player, inventory, plugin);
    }

    /**
     * Returns false when the land has no claims or the world of its first claim is not loaded.
     * True means a surface teleport was handed to the scheduler, not that the player has arrived.
     */
    public boolean teleportToClaim(Player player, UUID landId) {
        // Only the first claim found for the land is used as the destination.
        return lands.claims().stream()
                .filter(claim -> claim.landId().equals(landId))
                .findFirst()
                .map(claim -> {
                    World world = Bukkit.getWorld(claim.position().worldId());
                    if (world == null) {
                        return false;
                    }
                    // Multiplying by 16 and adding 8 gives the block at the chunk centre; chunk -3
                    // covers blocks -48 to -33, so x = -48 + 8 = -40.
                    int x = claim.position().x() * 16 + 8;
                    int z = claim.position().z() * 16 + 8;
                    // The condition given to the scheduler checks again that the player still has
                    // landward.admin, the land still exists and still owns that chunk, and both
                    // worlds are land worlds; the callback tells the player when the result is not
                    // ok.
                    plugin.scheduler().surfaceTeleport(player, world, x, z,
                            () -> player.hasPermission("landward.admin")
                                    && lands.land(landId).isPresent()
                                    && lands.landAt(claim.position()).map(found -> found.id().equals(landId)).orElse(false)
                                    && plugin.isLandWorld(player.getWorld())
                                    && plugin.isLandWorld(world),
                            ok -> { if (!ok) player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), "admin.claim-no-teleport")); });
                    return true;
                })
                .orElse(false);
    }

    /**
     * Shows each safe-zone rule as a green or red toggle at a fixed slot, along with the member
     * buttons. The zone id is kept in the holder.
     */
    public void openAdminSettings(Player player, UUID zoneId) {
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.ADMIN_SETTINGS, locale, 54, "gui.admin-settings");
        holder.selectedLandId(zoneId);
        Inventory inventory = holder.getInventory();
        setting(inventory, 10, Material.IRON_SWORD, locale, "gui.admin-pvp", zoneId, SafeZoneProfile.Rule.PVP);
        setting(inventory, 11, Material.ZOMBIE_HEAD, locale, "gui.admin-hostile-mob-kills", zoneId, SafeZoneProfile.Rule.HOSTILE_MOB_KILLS);
        setting(inventory, 12, Material.BEEF, locale, "gui.admin-passive-mob-kills", zoneId, SafeZoneProfile.Rule.PASSIVE_MOB_KILLS);
        setting(inventory, 13, Material.CREEPER_SPAWN_EGG, locale, "gui.admin-hostile-mob-spawns", zoneId, SafeZoneProfile.Rule.HOSTILE_MOB_SPAWNS);
        setting(inventory, 19, Material.CHEST, locale, "gui.management-containers", zoneId, SafeZoneProfile.Rule.CONTAINERS);
        setting(inventory, 20, Material.OAK_DOOR, locale, "gui.admin-doors", zoneId, SafeZoneProfile.Rule.DOORS);
        setting(inventory, 21, Material.OAK_SIGN, locale, "gui.admin-interactions", zoneId, SafeZoneProfile.Rule.INTERACTIONS);
        setting(inventory, 14, Material.IRON_PICKAXE, locale, "gui.management-build", zoneId, SafeZoneProfile.Rule.BUILD);
        setting(inventory, 15, Material.LEAD, locale, "gui.management-entity-interactions", zoneId, SafeZoneProfile.Rule.ENTITIES);
        // This replaces the PvP toggle already placed in slot 10 when PvP cannot apply to the
        // zone, so it must run after the setting calls.
        if (!pvpAvailable(player, zoneId)) inventory.setItem(10, item(Material.IRON_SWORD, plugin.localeService().message(locale, "gui.admin-pvp") + ": "
                + plugin.localeService().message(locale, "gui.management-unavailable"), NamedTextColor.GRAY,
                GuiHints.pvpUnavailable(key -> plugin.localeService().message(locale, key))));
        inventory.setItem(37, item(Material.LIME_DYE, plugin.localeService().message(locale, "gui.management-add-member"),
                NamedTextColor.GREEN, List.of(plugin.localeService().message(locale, "gui.management-choose-online"))));
        inventory.setItem(40, item(Material.PLAYER_HEAD, plugin.localeService().message(locale, "gui.management-members"),
                NamedTextColor.AQUA, List.of(plugin.localeService().message(locale, "gui.admin-members-hint"))));
        inventory.setItem(53, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        GuiLayout.open(player, inventory, plugin);
    }
    /**
     * Lists online players, sorted by name without regard to case, as candidates to add to the
     * zone. Each head's slot maps to that player's UUID.
     */
    public void openAdminMemberChoices(Player player, UUID zoneId) {
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.ADMIN_ADD_MEMBERS, locale, 54, "gui.management-add-title");
        holder.selectedLandId(zoneId);
        Inventory inventory = holder.getInventory();
        GuiLayout.Entries entries = new GuiLayout.Entries();
        for (Player target : Bukkit.getOnlinePlayers().stream().sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER)).toList()) {
            // Players who already have FULL permissions on the zone are skipped because there is
            // nothing left to grant them.
            if (lands.permissions(target.getUniqueId(), zoneId).equals(MemberPermissions.FULL)) {
                continue;
            }
            entries.add(() -> playerHead(target.getUniqueId(), target.getName(),
                    plugin.localeService().message(locale, "gui.management-add-player")), key -> holder.playersBySlot().put(key, target.getUniqueId()));
        }
        inventory.setItem(53, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        entries.open(player, inventory, plugin);
    }

    /**
     * Lists the zone's members and maps each head's slot to the member's UUID. A placeholder fills
     * slot 22 when the zone has no members, and an add button sits at slot 49.
     */
    public void openAdminMemberList(Player player, UUID zoneId) {
        String locale = plugin.localeService().localeFor(player);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.ADMIN_MEMBERS, locale, 54, "gui.management-members");
        holder.selectedLandId(zoneId);
        Inventory inventory = holder.getInventory();
        GuiLayout.Entries entries = new GuiLayout.Entries();
        int listed = 0;
        for (LandMember member : lands.members(zoneId)) {
            entries.add(() -> playerHead(member.playerId(), name(locale, member.playerId()),
                    plugin.localeService().message(locale, "gui.management-manage-rights")), key -> holder.playersBySlot().put(key, member.playerId()));
            listed++;
        }
        if (listed == 0) {
            inventory.setItem(22, item(Material.GRAY_DYE, plugin.localeService().message(locale, "gui.management-no-members"), NamedTextColor.GRAY, List.of()));
        }
        inventory.setItem(49, zoneButton(locale, Material.LIME_DYE, "gui.management-add-member", NamedTextColor.GREEN, "gui.management-choose-online"));
        inventory.setItem(53, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        entries.open(player, inventory, plugin);
    }

    /**
     * Shows one member's build, container and entity permissions as toggles. Both the member id
     * and the zone id are stored in the holder.
     */
    public void openAdminMemberActions(Player player, UUID zoneId, UUID memberId) {
        String locale = plugin.localeService().localeFor(player);
        // A player who is not a member of the zone gets MemberPermissions.NONE, so all three
        // toggles show as denied instead of the screen failing.
        MemberPermissions permissions = lands.members(zoneId).stream()
                .filter(member -> member.playerId().equals(memberId))
                .findFirst()
                .map(LandMember::permissions)
                .orElse(MemberPermissions.NONE);
        ClaimAdminHolder holder = holder(ClaimAdminHolder.Screen.ADMIN_MEMBER, locale, 27, "gui.management-members");
        holder.selectedMemberId(memberId);
        holder.selectedLandId(zoneId);
        Inventory inventory = holder.getInventory();
        inventory.setItem(4, playerHead(memberId, name(locale, memberId), plugin.localeService().message(locale, "gui.management-configure-member")));
        inventory.setItem(10, permissionItem(locale, Material.IRON_PICKAXE, "gui.management-build", permissions.build()));
        inventory.setItem(13, permissionItem(locale, Material.CHEST, "gui.management-containers", permissions.containers()));
        inventory.setItem(16, permissionItem(locale, Material.LEAD, "gui.management-entities", permissions.entities()));
        inventory.setItem(22, item(Material.HOPPER, plugin.localeService().message(locale, "gui.management-remove-member"), NamedTextColor.RED,
                List.of(plugin.localeService().message(locale, "gui.management-remove-hint"))));
        inventory.setItem(26, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        GuiLayout.open(player, inventory, plugin);
    }

/**
 * When the player stands in a chunk of this zone, PvP is tested at the player's own location;
 * otherwise it is tested at the centre of an anchor chunk chosen by AdminClaimMapCenter.select.
 */
boolean pvpAvailable(Player player, UUID zoneId) {
    Location location = player.getLocation();
    // An arithmetic shift right by 4 floors block coordinates to chunk coordinates: block 31 gives
    // chunk 1, and block -1 gives chunk -1, not 0.
    ChunkPosition current = new ChunkPosition(location.getWorld().getUID(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    if (lands.landAt(current).map(land -> land.id().equals(zoneId)).orElse(false)) return plugin.pvpAllowed(location);
    ChunkPosition anchor = AdminClaimMapCenter.select(current, zoneId, lands.claims());
    World world = Bukkit.getWorld(anchor.worldId());
    // The anchor test uses the chunk-centre block at the world's sea level; if the anchor's world
    // is not loaded, the result is false.
    return world != null && plugin.pvpAllowed(new Location(world, anchor.x() * 16.0 + 8, world.getSeaLevel(), anchor.z() * 16.0 + 8));
}

    /**
     * The holder has to exist before the inventory, because the inventory is created with it; the
     * inventory is then stored back in the holder so that getInventory() returns it.
     */
    private ClaimAdminHolder holder(ClaimAdminHolder.Screen screen, String locale, int size, String titleKey) {
        ClaimAdminHolder holder = new ClaimAdminHolder(screen);
        Inventory inventory = GuiText.inventory(holder, size, plugin.localeService().message(locale, titleKey));
        holder.inventory(inventory);
        return holder;
    }

    private ItemStack item(Material material, String label, NamedTextColor color, List<String> lore) {
        return GuiText.item(material, label, color, lore);
    }

    /**
     * Reads whether the zone currently allows the rule and labels the item allowed or denied,
     * colouring it green or red. Hints come from GuiHints with the "public" scope.
     */
    private void setting(Inventory inventory, int slot, Material material, String locale, String titleKey, UUID zoneId, SafeZoneProfile.Rule rule) {
        boolean enabled = plugin.safeZoneAllows(zoneId, rule);
        inventory.setItem(slot, item(material, plugin.localeService().message(locale, titleKey) + ": "
                        + plugin.localeService().message(locale, enabled ? "gui.management-allowed" : "gui.management-denied"),
                enabled ? NamedTextColor.GREEN : NamedTextColor.RED,
                GuiHints.setting(material.name(), true, "public", key -> plugin.localeService().message(locale, key))));
    }

    /**
     * Same layout as a safe-zone setting, but the state comes from the member's own flag and the
     * hints use the "member" scope.
     */
    private ItemStack permissionItem(String locale, Material material, String titleKey, boolean enabled) {
        return item(material, plugin.localeService().message(locale, titleKey) + ": "
                        + plugin.localeService().message(locale, enabled ? "gui.management-allowed" : "gui.management-denied"),
                enabled ? NamedTextColor.GREEN : NamedTextColor.RED,
                GuiHints.setting(material.name(), true, "member", key -> plugin.localeService().message(locale, key)));
    }

    /**
     * The lore string is split at line breaks so that one string can hold several lore lines. The
     * head's texture is taken from the offline player with the given UUID.
     */
    private ItemStack playerHead(UUID id, String label, String lore) {
        ItemStack item = item(Material.PLAYER_HEAD, label, NamedTextColor.AQUA, lore.lines().toList());
        // The cast works because the item was just built as a PLAYER_HEAD, whose metadata is a
        // SkullMeta.
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(id));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Falls back to the localized unknown-player text when the server has no name stored for the
     * UUID.
     */
    private String name(String locale, UUID id) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(id);
        return player.getName() == null ? plugin.localeService().message(locale, "gui.unknown-player") : player.getName();
    }
}

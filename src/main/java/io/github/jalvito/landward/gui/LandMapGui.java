/*
 * Builds the chest menus for the chunk land map and for confirming an unclaim. Each public entry
 * point picks a mode and an optional restricted land, works out a starting chunk, and passes into
 * the private four-argument open. That method checks permission, validates the restricted land,
 * then builds a LandMapHolder and fills the 45 map slots, the navigation row and a back button.
 * The holder keeps the mode, the restriction and the viewport, so reopen and move can rebuild the
 * same view from the previous holder. Navigation is clamped by a configured limit, and a move that
 * changes nothing does not reopen the menu.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandType;
import io.github.jalvito.landward.model.SafeZoneProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class LandMapGui {
    /**
     * Six rows of nine. The top five rows (slots 0 to 44) show the map and the bottom row holds
     * the controls in slots 47 to 53.
     */
    private static final int SIZE = 54;
    private static final int MAP_WIDTH = 9;
    private static final int MAP_HEIGHT = 5;

    private final LandWardPlugin plugin;
    private final LandManager landManager;

    public LandMapGui(LandWardPlugin plugin, LandManager landManager) {
        this.plugin = plugin;
        this.landManager = landManager;
    }

    public void open(Player player) {
        open(player, LandMapHolder.Mode.PLAYER);
    }

    public void openAdmin(Player player) {
        open(player, LandMapHolder.Mode.ADMIN_PLAYER_CLAIMS);
    }

    public void openAdmin(Player player, UUID landId) {
        // Only a non-administrative land can restrict the player-claims map. If the id is missing
        // or names a safe zone, the admin player-claims list opens instead.
        if (landManager.land(landId).filter(land -> !landManager.isAdministrative(land)).isEmpty()) {
            new ClaimAdminGui(plugin, landManager).openPlayerClaims(player);
            return;
        }
        open(player, LandMapHolder.Mode.ADMIN_PLAYER_CLAIMS, landId);
    }

    public void openAdminClaims(Player player) {
        open(player, LandMapHolder.Mode.ADMIN_CLAIMS);
    }

    public void openAdminClaims(Player player, UUID zoneId) {
        open(player, LandMapHolder.Mode.ADMIN_CLAIMS, zoneId);
    }

    private void open(Player player, LandMapHolder.Mode mode) {
        open(player, mode, null);
    }

    private void open(Player player, LandMapHolder.Mode mode, UUID restrictedLandId) {
        Location location = player.getLocation();
        // Shifting right by 4 turns a block coordinate into a chunk coordinate. The arithmetic
        // shift rounds negatives down, so block 17 gives chunk 1 and block -1 gives chunk -1.
        ChunkPosition current = new ChunkPosition(
                location.getWorld().getUID(),
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4);
        // With no restriction, the map starts on the player's chunk. Otherwise AdminClaimMapCenter
        // picks the start from the player's chunk, the land id and all claims. Either way the
        // viewport begins at offset 0,0.
        ChunkPosition origin = restrictedLandId == null
                ? current
                : AdminClaimMapCenter.select(
                        current,
                        restrictedLandId,
                        this.landManager.claims());
        open(
                player,
                mode,
                restrictedLandId,
                new ChunkMapViewport(origin, 0, 0));
    }

    /**
     * Rebuilds the menu from a previous holder's mode, restriction and viewport, so the same view
     * comes back after the map is redrawn.
     */
    void reopen(Player player, LandMapHolder previous) {
        open(
                player,
                previous.mode(),
                previous.restrictedLandId(),
                previous.viewport());
    }

    void move(Player player, LandMapHolder previous, int dx, int dz) {
        ChunkMapViewport moved = previous.viewport()
                .move(
                        dx,
                        dz,
                        navigationLimit());
        // At the limit the clamped move returns an equal viewport. Clicking a blocked direction
        // then does nothing instead of rebuilding the menu.
        if (moved.equals(previous.viewport())) {
            return;
        }
        open(
                player,
                previous.mode(),
                previous.restrictedLandId(),
                moved);
    }

    /**
     * The limit is read from the config on every call, defaulting to 30 and passed through
     * ChunkMapViewport.limit. A changed config value takes effect on the next redraw.
     */
    private int navigationLimit() {
        return ChunkMapViewport.limit(
                plugin.getConfig()
                        .getInt(
                                "claims.map-navigation-limit",
                                30));
    }

    private void open(
            Player player,
            LandMapHolder.Mode mode,
            UUID restrictedLandId,
            ChunkMapViewport viewport) {
        // Any mode other than PLAYER needs landward.admin. The check also runs on reopen and move,
        // so a player who loses the permission has the menu closed instead.
        if (mode != LandMapHolder.Mode.PLAYER
                && !player.hasPermission("landward.admin")) {
            player.closeInventory();
            return;
        }
        // ADMIN_CLAIMS mode works on administrative (safe-zone) lands. A restricted land is kept
        // only if its administrative flag matches the mode, so a safe-zone id given in
        // player-claims mode is rejected.
        boolean safeZone = mode == LandMapHolder.Mode.ADMIN_CLAIMS;
        Land selected = restrictedLandId == null
                ? null
                : landManager.land(restrictedLandId)
                .filter(land -> this.landManager.isAdministrative(land) == safeZone)
                .orElse(null);
        // The restricted land no longer exists or is of the wrong kind. The menu falls back to the
        // matching admin list, safe zones or player claims.
        if (restrictedLandId != null && selected == null) {
            ClaimAdminGui gui = new ClaimAdminGui(
                    plugin,
                    landManager);
            if (safeZone) {
                gui.openSafeZones(player);
            } else {
                gui.openPlayerClaims(player);
            }
            return;
        }
        String locale = plugin.localeService().localeFor(player);
        // The stored viewport is run through a zero move so it is checked against the current
        // limit before being saved in the new holder.
        LandMapHolder holder = new LandMapHolder(
                mode,
                restrictedLandId,
                viewport.move(0, 0, navigationLimit()));
        // A safe-zone map restricted to one zone is titled with that zone's label. Every other
        // case uses the localized title for the mode.
        String title = safeZone && selected != null
                ? plugin.safeZoneLabel(selected, locale)
                : plugin.localeService().message(
                locale,
                switch (mode) {
                    case PLAYER -> "gui.map-title";
                    case ADMIN_PLAYER_CLAIMS -> "gui.admin-player-claims-title";
                    case ADMIN_CLAIMS -> "gui.admin-claims-title";
                });
        Inventory inventory = GuiText.inventory(holder, SIZE, title);
        // The holder's getInventory throws until this is set, so it happens right after the
        // inventory is created.
        holder.setInventory(inventory);
        fillMap(inventory, holder, player, locale);
        navigation(inventory, holder, locale);
        // Slot 53, the bottom-right corner, is the back button.
        inventory.setItem(53, item(Material.ARROW, plugin.localeService().message(locale, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
        GuiLayout.open(player, inventory, plugin);
    }

    private void navigation(Inventory inventory, LandMapHolder holder, String locale) {
        ChunkMapViewport viewport = holder.viewport();
        // Each row is {slot, dx, dz}: west 47 moves x by -1, north 48 moves z by -1, south 50
        // moves z by +1 and east 51 moves x by +1. Slot 49, between them, shows the offset.
        int[][] controls = {{47, -1, 0}, {48, 0, -1}, {50, 0, 1}, {51, 1, 0}};
        String[] directions = {"west", "north", "south", "east"};
        for (int i = 0; i < controls.length; i++) {
            int[] control = controls[i];
            // A direction counts as available only if one step that way changes the clamped
            // viewport. At the limit the pane turns black and shows the limit hint instead of the
            // move hint.
            boolean available = !viewport.equals(viewport.move(control[1], control[2], navigationLimit()));
            inventory.setItem(control[0], item(available ? Material.CYAN_STAINED_GLASS_PANE : Material.BLACK_STAINED_GLASS_PANE,
                    this.plugin.localeService().message(locale, "gui.map-" + directions[i]),
                    available ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY,
                    List.of(this.plugin.localeService().message(locale, available ? "gui.map-move-hint" : "gui.map-limit-hint"))));
        }
        // The paper in slot 49 shows the current offset from the origin and the configured
        // navigation range.
        inventory.setItem(49, item(Material.PAPER, plugin.localeService().message(
                locale,
                "gui.map-offset",
                Map.of("x", viewport.offsetX(), "z", viewport.offsetZ())),
                NamedTextColor.AQUA,
                List.of(plugin.localeService().message(locale, "gui.map-range", Map.of("limit", navigationLimit())))));
    }

    /**
     * Entry point with no land restriction.
     */
    public void openUnclaimConfirmation(
            Player player,
            ChunkPosition position,
            boolean administrator,
            boolean administrativeClaims) {
        openUnclaimConfirmation(
                player,
                position,
                administrator,
                administrativeClaims,
                null);
    }

    public void openUnclaimConfirmation(
            Player player,
            ChunkPosition position,
            boolean administrator,
            boolean administrativeClaims,
            UUID restrictedLandId) {
        // Records which land the prompt is about. It is null when the chunk is unclaimed, belongs
        // to a land outside the restriction, or is of the other kind (administrative or not) than
        // requested.
        UUID expectedLandId = landManager.landAt(position)
                .filter(land -> restrictedLandId == null
                        || restrictedLandId.equals(land.id()))
                .filter(land -> landManager.isAdministrative(land)
                        == administrativeClaims)
                .map(Land::id)
                .orElse(null);
        // The public overloads pass no return map.
        openUnclaimConfirmation(
                player,
                position,
                administrator,
                administrativeClaims,
                restrictedLandId,
                null,
                expectedLandId);
    }

    /**
     * Package-private variant that also takes the map holder to return to and the expected land
     * id.
     */
    void openUnclaimConfirmation(
            Player player,
            ChunkPosition position,
            boolean administrator,
            boolean administrativeClaims,
            UUID restrictedLandId,
            LandMapHolder returnMap,
            UUID expectedLandId) {
        String locale = this.plugin.localeService().localeFor(player);
        // The holder stores everything needed to act on the confirmation, so the inventory itself
        // carries no state.
        UnclaimConfirmationHolder holder = new UnclaimConfirmationHolder(
                position,
                administrator,
                administrativeClaims,
                restrictedLandId,
                returnMap,
                expectedLandId);
        // A three-row menu: confirm in slot 11, cancel in 15 and back in 26, the bottom-right
        // corner.
        Inventory inventory = GuiText.inventory(
                holder,
                27,
                this.plugin.localeService()
                        .message(
                                locale,
                                administrator ? "gui.admin-confirm-title" : "gui.unclaim-confirm-title"));
        holder.setInventory(inventory);
        // The confirm button shows the chunk coordinates and a warning, and its wording differs
        // between admin and owner unclaims.
        inventory.setItem(11, item(
                Material.HOPPER,
                this.plugin.localeService()
                        .message(locale, administrator ? "gui.admin-confirm" : "gui.unclaim-confirm"),
                NamedTextColor.GREEN,
                List.of(
                        this.plugin.localeService()
                                .message(
                                        locale,
                                        "gui.coordinates",
                                        Map.of("x", position.x(), "z", position.z())),
                        this.plugin.localeService().message(locale, "gui.unclaim-warning"))));
        inventory.setItem(15, item(
                Material.RED_DYE,
                this.plugin.localeService().message(locale, "gui.cancel"),
                NamedTextColor.RED,
                List.of()));
        inventory.setItem(
                26,
                item(
                        Material.ARROW,
                        this.plugin.localeService()
                                .message(locale, "gui.management-back"),
                        NamedTextColor.YELLOW,
                        List.of()));
        GuiLayout.open(player, inventory, this.plugin);
    }

    /**
     * The player's chunk is worked out again here, so the compass marks where the player stands
     * even when the viewport has been moved away. ownerNames caches owner names for this render,
     * so each owner is looked up once however many slots they own.
     */
    private void fillMap(Inventory inventory, LandMapHolder holder, Player player, String locale) {
        Location location = player.getLocation();
        ChunkPosition currentPosition = new ChunkPosition(
                location.getWorld().getUID(),
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4);
        Map<UUID, String> ownerNames = new HashMap<>();
        for (int mapZ = 0; mapZ < MAP_HEIGHT; mapZ++) {
            for (int mapX = 0; mapX < MAP_WIDTH; mapX++) {
                // Row-major slot index, for example mapZ 2 and mapX 4 give slot 2*9+4 = 22.
                int slot = mapZ * MAP_WIDTH + mapX;
                ChunkPosition position = holder.viewport().chunk(slot);
                int chunkX = position.x();
                int chunkZ = position.z();
                boolean current = position.equals(currentPosition);
                Optional<Land> land = landManager.landAt(position);
                // Records which chunk each map slot shows.
                holder.chunksBySlot().put(slot, position);
                inventory.setItem(slot, chunkItem(locale, player, holder, land, chunkX, chunkZ, current, ownerNames));
            }
        }
    }

    /**
     * Picks the look of one map slot. Unclaimed is gray, ADMIN-type land is purple or a safe-zone
     * color, land whose warps the player can use is lime, and any other land is red. The player's
     * own chunk then swaps material and title for a compass but keeps the lore.
     */
    private ItemStack chunkItem(String locale, Player player, LandMapHolder holder, Optional<Land> land,
                                int chunkX, int chunkZ, boolean current, Map<UUID, String> ownerNames) {
        Material material;
        NamedTextColor color;
        String title;
        String status;
        if (land.isEmpty()) {
            material = Material.GRAY_STAINED_GLASS_PANE;
            color = NamedTextColor.GRAY;
            title = plugin.localeService().message(locale, "gui.unclaimed");
            status = plugin.localeService().message(locale, "gui.status-unclaimed");
        } else if (this.landManager.typeOf(land.get()) == LandType.ADMIN) {
            SafeZoneProfile profile = this.landManager.safeZone(
                    land.get().id());
            // A safe zone without a profile falls back to purple. Otherwise the color comes from
            // the profile's number.
            material = profile == null
                    ? Material.PURPLE_STAINED_GLASS_PANE
                    : SafeZoneColors.forNumber(profile.number());
            color = NamedTextColor.LIGHT_PURPLE;
            title = this.plugin.safeZoneLabel(
                    land.get(),
                    locale);
            status = this.plugin.localeService()
                    .message(locale, "gui.status-admin");
        } else if (this.landManager.canUseWarps(
                player.getUniqueId(),
                land.get().id())) {
            // Land whose warps the player may use is shown as friendly. The status then tells
            // owner from member.
            material = Material.LIME_STAINED_GLASS_PANE;
            color = NamedTextColor.GREEN;
            title = land.get().name();
            status = this.plugin.localeService()
                    .message(
                            locale,
                            land.get().ownerId().equals(player.getUniqueId()) ? "gui.status-yours" : "gui.status-member");
        } else {
            material = Material.RED_STAINED_GLASS_PANE;
            color = NamedTextColor.RED;
            title = land.get().name();
            status = this.plugin.localeService()
                    .message(locale, "gui.status-other");
        }

        List<String> lore = new ArrayList<>();
        if (current) {
            lore.add(this.plugin.localeService()
                    .message(locale, "gui.current-chunk"));
        }
        lore.add(status);
        if (land.isEmpty()) {
            lore.add(this.plugin.localeService()
                    .message(locale, "gui.click-to-claim"));
        } else {
            if (!this.landManager.isAdministrative(land.get())) {
                // getName can return null for a player the server has never seen, so "-" is shown
                // instead.
                String owner = ownerNames.computeIfAbsent(land.get().ownerId(), id -> {
                    String name = Bukkit.getOfflinePlayer(id).getName();
                    return name == null ? "-" : name;
                });
                lore.add(this.plugin.localeService()
                        .message(
                                locale,
                                "gui.management-owner",
                                Map.of("name", owner)));
            } else if (current) {
                // The compass below replaces the title, so at the player's chunk an administrative
                // land's label is moved into the lore.
                lore.add(title);
            }
            // == binds before && and groups left to right. For admins this reads (land is ADMIN)
            // == mode is ADMIN_CLAIMS, and the land must match any restriction. For example, in
            // ADMIN_CLAIMS mode an ADMIN land gives true == true and is removable, while a player
            // land gives false == true and is not. Non-admins may remove only land they own.
            boolean removable = holder.administrator()
                    ? this.landManager.typeOf(land.get()) == LandType.ADMIN
                            == holder.administrativeClaims()
                    && (holder.restrictedLandId() == null
                    || holder.restrictedLandId()
                    .equals(land.get().id()))
                    : land.get().ownerId().equals(player.getUniqueId());
            if (removable) {
                lore.add(this.plugin.localeService()
                        .message(
                                locale,
                                "gui.hint-unclaim"));
            }
        }
        // The coordinates are chunk coordinates, not block coordinates.
        lore.add(plugin.localeService().message(locale, "gui.coordinates", Map.of("x", chunkX, "z", chunkZ)));
        if (current) {
            // The player's current chunk always shows as a gold compass, whatever land it holds.
            material = Material.COMPASS;
            color = NamedTextColor.GOLD;
            title = this.plugin.localeService()
                    .message(locale, "gui.current-chunk");
        }
        return item(material, title, color, lore);
    }

    /**
     * Wraps GuiText.item and hides the additional tooltip on every item these menus build.
     */
    private ItemStack item(Material material, String title, NamedTextColor color, List<String> lore) {
        ItemStack item = GuiText.item(material, title, color, lore);
        ItemMeta meta = item.getItemMeta();
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return item;
    }
}

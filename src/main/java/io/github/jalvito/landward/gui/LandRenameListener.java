/*
 * Runs a text prompt on a native anvil in one of three modes: creating a land, renaming the
 * player's own land, or renaming a safe zone. openAnvil builds the view, puts a name tag with the
 * current name in slot 0, opens it and records a session keyed by player UUID. Every event looks
 * the session up through holder, which matches both the UUID and the exact top inventory, so other
 * anvils are left alone. PrepareAnvilEvent rewrites the result to a name tag carrying the typed
 * name and sets the level cost. A click on the result slot submits through afterClick, and closing
 * empties the slots and drops the session.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.command.LandCommand;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.storage.StorageException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

public final class LandRenameListener implements Listener {
    private final LandWardPlugin plugin;
    private final LandManager landManager;
    private final LandCommand command;
    /**
     * Holds at most one prompt per player; a new prompt overwrites the entry. Removal uses the
     * two-argument form, so closing an older anvil cannot erase a newer session.
     */
    private final Map<UUID, RenameAnvilHolder> sessions = new ConcurrentHashMap<>();

    public LandRenameListener(
            LandWardPlugin plugin,
            LandManager landManager,
            LandCommand command
    ) {
        this.plugin = plugin;
        this.landManager = landManager;
        this.command = command;
    }

    /**
     * Opening is handed to the player's scheduler, so the anvil opens later rather than on the
     * caller's stack; beginCreate does the same in create mode.
     */
    public void begin(Player player) {
        plugin.scheduler().player(player, () -> openAnvil(player, false));
    }

    public void beginCreate(Player player) {
        plugin.scheduler().player(player, () -> openAnvil(player, true));
    }

    private void openAnvil(Player player, boolean creating) {
        openAnvil(player, creating, null);
    }

    /**
     * Unlike begin, this opens at once. It does nothing for a null zone, a player without admin
     * permission, or a zone the manager does not know.
     */
    void beginSafeZone(Player player, UUID zone) {
        if (zone == null || !player.hasPermission("landward.admin") || landManager.safeZone(zone) == null) return;
        openAnvil(player, false, zone);
    }

    private void openAnvil(Player player, boolean creating, UUID zone) {
        RenameAnvilHolder holder = new RenameAnvilHolder(creating);
        holder.safeZone(zone);
        String locale = plugin.localeService().localeFor(player);
        AnvilView view = NativeAnvilInput.create(player, plugin.localeService().message(locale, creating ? "gui.create-anvil-title" : "gui.management-rename"));
        // The current inventory is closed before the new session is stored. If it was an earlier
        // rename anvil, its close event removes the old session first.
        player.closeInventory();
        Inventory anvil = view.getTopInventory();
        holder.setInventory(anvil);
        sessions.put(player.getUniqueId(), holder);
        ItemStack input = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = input.getItemMeta();
        // A safe zone shows its localized land name, create mode starts from " ", and rename mode
        // shows the name of the land the player owns, falling back to " ".
        String currentName = zone != null ? landManager.land(zone).map(land -> plugin.landName(land, locale)).orElse(" ")
                : creating ? " " : landManager.ownedBy(player.getUniqueId()).map(Land::name).orElse(" ");
        meta.setDisplayName(currentName);
        input.setItemMeta(meta);
        anvil.setItem(0, input);
        player.openInventory(view);
        // If the open did not leave this anvil on top, for example because it was cancelled, the
        // session is removed so no stale entry matches later.
        if (!anvil.equals(player.getOpenInventory().getTopInventory())) sessions.remove(player.getUniqueId(), holder);
    }

    /**
     * Runs at HIGHEST so the result set here replaces any result from earlier handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(
            PrepareAnvilEvent event
    ) {
        RenameAnvilHolder holder = holder(event.getView());
        if (holder == null) return;
        String name = enteredName(event.getView());
        // With no usable name the result slot stays empty, so nothing can be clicked to submit.
        if (name == null) {
            event.setResult(null);
            return;
        }
        ItemStack result = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(List.of(
                plugin.localeService().message(plugin.localeService().localeFor(event.getView().getPlayer()), "gui.anvil-confirm"),
                plugin.localeService().message(plugin.localeService().localeFor(event.getView().getPlayer()), "gui.hint-anvil")
        ));
        result.setItemMeta(meta);
        event.setResult(result);
        // Only renaming the player's own land shows a level cost; create and safe zone prompts
        // show 0.
        configureRepairCost(event.getView(), !holder.creating() && holder.safeZone() == null ? renameCost() : 0);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvilClick(
            InventoryClickEvent event
    ) {
        // Every click in the rename anvil is cancelled; only the result slot (2) submits.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        RenameAnvilHolder holder = holder(event.getView());
        if (holder == null) return;
        event.setCancelled(true);
        // Slot 2 is the anvil's result slot; other slots are only cancelled.
        if (event.getRawSlot() != 2) return;
        String name = enteredName(event.getView());
        if (name == null) return;
        GuiLayout.afterClick(event, player, plugin, () -> submit(player, holder, name));
    }

    private void submit(Player player, RenameAnvilHolder holder, String name) {
        // A safe zone rename checks admin permission again. An IllegalArgumentException from the
        // manager is reported as an invalid name, and on any failure the anvil stays open.
        if (holder.safeZone() != null) {
            if (!player.hasPermission("landward.admin")) { player.closeInventory(); return; }
            String locale = plugin.localeService().localeFor(player);
            try {
                landManager.renameSafeZone(holder.safeZone(), name);
                plugin.syncMapIntegrations();
                new ClaimAdminGui(plugin, landManager).openSafeZone(player, holder.safeZone());
            } catch (IllegalArgumentException invalid) {
                player.sendMessage(plugin.localeService().message(locale, "land.invalid-name"));
            } catch (StorageException failed) {
                player.sendMessage(plugin.localeService().message(locale, "general.storage-error"));
            }
            return;
        }
        // Create mode closes the anvil before creating, so the session ends even if creation
        // fails.
        if (holder.creating()) {
            player.closeInventory();
            create(player, name);
            return;
        }
        // The cost is read again at submit time and levels are only taken when the rename returns
        // RENAMED. With a cost of 3, a level-5 player drops to 2. A level-2 player gets the
        // not-enough-XP message and the anvil stays open.
        int cost = renameCost();
        if (player.getLevel() < cost) {
            player.sendMessage(plugin.localeService().message(
                    plugin.localeService().localeFor(player),
                    "land.rename-not-enough-xp",
                    Map.of("cost", cost)
            ));
            return;
        }
        if (rename(player, name)) {
            if (cost > 0) player.setLevel(player.getLevel() - cost);
            player.closeInventory();
        }
    }

    @EventHandler
    public void onAnvilClose(
            InventoryCloseEvent event
    ) {
        RenameAnvilHolder holder = holder(event.getView());
        if (holder == null) return;
        // Slots 0 to 2 are emptied so the prompt's name tags are not left in the anvil.
        clearTemporaryItems(event.getView());
        sessions.remove(event.getPlayer().getUniqueId(), holder);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (holder(event.getView()) != null) event.setCancelled(true);
    }

    private void clearTemporaryItems(InventoryView view) {
        view.getTopInventory().setItem(0, null);
        view.getTopInventory().setItem(1, null);
        view.getTopInventory().setItem(2, null);
    }

    private void configureRepairCost(
            AnvilView view,
            int cost
    ) {
        // The maximum repair cost is at least 40 and rises to the cost when higher: a cost of 0
        // gives a maximum of 40, a cost of 50 gives 50.
        view.setMaximumRepairCost(Math.max(40, cost));
        view.setRepairCost(cost);
    }

    private RenameAnvilHolder holder(
            InventoryView view
    ) {
        // Returns the session only for an anvil view whose top inventory is the one recorded for
        // this player, and null otherwise.
        if (view.getType() != InventoryType.ANVIL) return null;
        RenameAnvilHolder session = sessions.get(
                view.getPlayer().getUniqueId()
        );
        return session != null
                && session.getInventory().equals(view.getTopInventory())
                ? session
                : null;
    }

    private String enteredName(InventoryView view) {
        // Views that are not AnvilView yield null. Otherwise the rename text goes through
        // AnvilTextInput.capture, and a null from either path blocks the result and submission.
        if (view instanceof AnvilView anvilView) return AnvilTextInput.capture(anvilView.getRenameText());
        return null;
    }

    private void create(Player player, String name) {
        try {
            command.createFromMenu(player, name);
        } catch (
                StorageException exception
        ) {
            plugin.getLogger().warning(
                    "Could not create land from GUI: "
                            + exception.getMessage()
            );
            player.sendMessage(
                    plugin.localeService().message(
                            plugin.localeService().localeFor(player),
                            "general.storage-error"
                    )
            );
        }
    }

    private boolean rename(Player player, String name) {
        try {
            LandManager.RenameResult result = landManager.rename(player.getUniqueId(), name);
            // The switch covers every RenameStatus with a message key. The name placeholder is "-"
            // when no land comes back.
            String key = switch (result.status()) {
                case RENAMED -> "land.renamed";
                case UNCHANGED -> "land.rename-unchanged";
                case NO_LAND -> "claim.no-land";
                case INVALID_NAME -> "land.invalid-name";
                case NAME_TAKEN -> "land.name-taken";
            };
            player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), key,
                    Map.of("name", result.land() == null ? "-" : result.land().name())));
            if (result.status() == LandManager.RenameStatus.RENAMED) plugin.syncMapIntegrations();
            // True only for RENAMED, so submit takes levels and closes the anvil only after a real
            // rename.
            return result.status() == LandManager.RenameStatus.RENAMED;
        } catch (
                StorageException exception
        ) {
            plugin.getLogger().warning(
                    "Could not rename land from GUI: "
                            + exception.getMessage()
            );
            player.sendMessage(
                    plugin.localeService().message(
                            plugin.localeService().localeFor(player),
                            "general.storage-error"
                    )
            );
            return false;
        }
    }

    private int renameCost() {
        // The cost defaults to 0, and negative config values are clamped to 0.
        return Math.max(0, plugin.getConfig().getInt("rename.experience-level-cost", 0));
    }
}

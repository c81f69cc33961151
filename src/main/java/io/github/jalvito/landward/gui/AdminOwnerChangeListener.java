/*
 * Lets an admin set a land's new owner by typing a player name into an anvil. begin schedules open
 * for the player. open stores a session under the player's UUID that holds the land id and the
 * anvil inventory, and the event handlers act only when holder() finds that same anvil as the open
 * top inventory. onPrepare offers a name tag result only for valid names, and a click on the
 * result slot calls submit. submit resolves the name to an OfflinePlayer and transfers ownership,
 * asking for confirmation first when the land has personal protections. Closing the anvil empties
 * it and drops the session.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.storage.StorageException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

public final class AdminOwnerChangeListener implements Listener {
    /**
     * 3 to 16 letters, digits or underscores; the name is checked against this in both onPrepare
     * and onClick.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    private final LandWardPlugin plugin;
    private final LandManager lands;
    /**
     * One session per player UUID, and a later open replaces the earlier one.
     */
    private final Map<UUID, OwnerChangeAnvilHolder> sessions = new ConcurrentHashMap<>();

    public AdminOwnerChangeListener(LandWardPlugin plugin, LandManager lands) {
        this.plugin = plugin;
        this.lands = lands;
    }

    public void begin(Player player, UUID landId) {
        plugin.scheduler().player(player, () -> open(player, landId));
    }

    private void open(Player player, UUID landId) {
        // The permission is checked again here because open runs later through the scheduler, not
        // inside begin.
        if (!player.hasPermission("landward.admin")) return;
        OwnerChangeAnvilHolder holder = new OwnerChangeAnvilHolder(landId);
        String locale = plugin.localeService().localeFor(player);
        AnvilView view = NativeAnvilInput.create(player,
                plugin.localeService().message(locale, "gui.admin-change-owner"));
        // Closing the previous view before the new session is stored means that view's close event
        // cannot remove the new session.
        player.closeInventory();
        Inventory anvil = view.getTopInventory();
        holder.setInventory(anvil);
        sessions.put(player.getUniqueId(), holder);
        // Puts an item in the left slot so the anvil has something to rename.
        ItemStack input = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = input.getItemMeta();
        meta.setDisplayName(" ");
        input.setItemMeta(meta);
        anvil.setItem(0, input);
        player.openInventory(view);
        // If the anvil did not become the open top inventory, the session is dropped. The
        // two-argument remove leaves a newer session for the same player in place.
        if (!anvil.equals(player.getOpenInventory().getTopInventory())) {
            sessions.remove(player.getUniqueId(), holder);
        }
    }

    @EventHandler
    public void onPrepare(PrepareAnvilEvent event) {
        OwnerChangeAnvilHolder holder = holder(event.getView());
        if (holder == null) return;
        String entered = enteredName(event.getView());
        // Without a valid name, the result slot stays empty and there is nothing to click.
        if (entered == null || !PLAYER_NAME.matcher(entered).matches()) {
            event.setResult(null);
            return;
        }
        ItemStack result = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(entered);
        meta.setLore(List.of(plugin.localeService().message(plugin.localeService().localeFor(event.getView().getPlayer()),
                "gui.anvil-confirm"), plugin.localeService().message(plugin.localeService().localeFor(event.getView().getPlayer()),
                "gui.hint-anvil")));
        result.setItemMeta(meta);
        event.setResult(result);
        // The repair cost is set to 0 with a maximum of 40, so renaming here costs the admin no
        // levels.
        event.getView().setRepairCost(0);
        event.getView().setMaximumRepairCost(40);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getView().getType() != InventoryType.ANVIL) return;
        OwnerChangeAnvilHolder holder = holder(event.getView());
        if (holder == null) return;
        // Every click in the session anvil is cancelled, so items can't be taken out, and only the
        // result slot, raw slot 2, acts.
        event.setCancelled(true);
        if (event.getRawSlot() != 2) return;
        String name = enteredName(event.getView());
        // The name is read and validated again at click time instead of trusting the prepared
        // result item.
        if (name == null || !PLAYER_NAME.matcher(name).matches()) return;
        GuiLayout.afterClick(event, player, plugin, () -> submit(player, holder, name));
    }

    private void submit(Player player, OwnerChangeAnvilHolder holder, String name) {
        if (!player.hasPermission("landward.admin")) {
            player.closeInventory();
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(name);
        // The permission is checked again because this may run later from the confirmation GUI.
        Runnable transfer = () -> {
            if (!player.hasPermission("landward.admin")) return;
            try {
                LandManager.TransferResult result = lands.transferOwnership(holder.landId(),
                        target.getUniqueId());
                // This is an exhaustive switch expression with no default, so a new TransferStatus
                // constant will fail to compile until it is mapped here.
                String key = switch (result.status()) {
                    case TRANSFERRED -> "admin.owner-changed";
                    case UNCHANGED -> "admin.owner-unchanged";
                    case NEW_OWNER_ALREADY_OWNS_LAND -> "admin.owner-already-owns";
                    case NOT_PLAYER_LAND -> "admin.owner-invalid-land";
                };
                player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player),
                        key, Map.of("player", name)));
                // Map and analytics integrations are refreshed only after an actual change of
                // owner.
                if (result.status() == LandManager.TransferStatus.TRANSFERRED) {
                    plugin.syncMapIntegrations();
                    plugin.refreshAnalyticsIntegration();
                }
            } catch (StorageException exception) {
                plugin.getLogger().warning("Could not transfer land ownership: "
                        + exception.getMessage());
                player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player),
                        "general.storage-error"));
            }
        };
        // Closing fires onClose, which empties the anvil and ends the session before either path
        // continues.
        player.closeInventory();
        // A land with any personal protection needs confirmation first; cancelling just closes the
        // inventory.
        if (lands.personalProtections().all().stream().anyMatch(protection -> protection.landId()
                .equals(holder.landId()))) {
            plugin.blockProtectionGui().confirm(player, "transfer-warning", transfer, player::closeInventory);
        } else {
            transfer.run();
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        OwnerChangeAnvilHolder holder = holder(event.getView());
        if (holder != null) {
            // Empties the anvil's slots so the placed name tag and the result don't stay in it
            // once it closes.
            clear(event.getView());
            sessions.remove(event.getPlayer().getUniqueId(), holder);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled too, so items can't be spread into the anvil slots.
        if (holder(event.getView()) != null) event.setCancelled(true);
    }

    /**
     * A session matches only while its own anvil is the top inventory, so other anvils the same
     * player opens are ignored.
     */
    private OwnerChangeAnvilHolder holder(InventoryView view) {
        if (view.getType() != InventoryType.ANVIL) return null;
        OwnerChangeAnvilHolder session = sessions.get(view.getPlayer().getUniqueId());
        return session != null && session.getInventory().equals(view.getTopInventory())
                ? session : null;
    }

    private String enteredName(InventoryView view) {
        // Views that are not anvil views give null, which every caller treats as invalid input.
        return view instanceof AnvilView anvilView ? AnvilTextInput.capture(anvilView.getRenameText()) : null;
    }

    private void clear(InventoryView view) {
        // Slots 0, 1 and 2 are the two anvil inputs and the result.
        view.getTopInventory().setItem(0, null);
        view.getTopInventory().setItem(1, null);
        view.getTopInventory().setItem(2, null);
    }

    /**
     * Ties the anvil inventory to the land being transferred; getInventory throws until
     * setInventory has been called.
     */
    private static final class OwnerChangeAnvilHolder implements InventoryHolder {
        private final UUID landId;
        private Inventory inventory;

        private OwnerChangeAnvilHolder(UUID landId) {
            this.landId = landId;
        }

        private UUID landId() {
            return landId;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override public Inventory getInventory() {
            if (inventory == null) {
                throw new IllegalStateException("Anvil inventory has not been created yet");
            }
            return inventory;
        }
    }
}

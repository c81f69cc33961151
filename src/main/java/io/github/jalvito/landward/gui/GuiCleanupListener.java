/*
 * Hands GuiLayout the UUID of each quitting player and the top inventory of each closed view
 * through its forget methods.
 */
package io.github.jalvito.landward.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class GuiCleanupListener implements Listener {
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        GuiLayout.forgetPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        GuiLayout.forget(event.getView().getTopInventory());
    }
}

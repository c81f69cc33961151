/*
 * Bukkit listener that, whenever a player quits, has the shared AdminBypassService clear that
 * player's bypass by UUID.
 */
package io.github.jalvito.landward.admin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AdminBypassListener implements Listener {
    private final AdminBypassService bypasses;

    public AdminBypassListener(AdminBypassService bypasses) {
        this.bypasses = bypasses;
    }

    /**
     * Bukkit calls this only after the listener is registered with the plugin manager.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        bypasses.clear(event.getPlayer().getUniqueId());
    }
}

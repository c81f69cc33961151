/*
 * Shows an action-bar notice when a player's move crosses a chunk border into a different claim or
 * out of one. onMove drops the event when notifications are switched off, when the move stays in
 * one chunk, or when both ends resolve to the same land. landAt turns a location into a chunk
 * position for the land lookup.
 */
package io.github.jalvito.landward.protection;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;

import java.util.Map;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class ClaimBoundaryListener implements Listener {
  private final LandWardPlugin plugin;
  private final LandManager landManager;
  public ClaimBoundaryListener(LandWardPlugin plugin, LandManager landManager) { this.plugin = plugin; this.landManager = landManager; }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
  public void onMove(PlayerMoveEvent event) {
    if (!plugin.getConfig().getBoolean("notifications.claim-boundaries.enabled", true)) return;
    Location from = event.getFrom();
    Location to = event.getTo();
    // A move inside one chunk cannot change the land, so the lookups are skipped.
    if (to == null || sameChunk(from, to)) return;
    Optional<Land> before = landAt(from); Optional<Land> after = landAt(to);
    // Comparing ids keeps moves between two chunks of one land silent; two empty results also
    // match, so unclaimed-to-unclaimed moves are silent too.
    if (before.map(Land::id).equals(after.map(Land::id))) return;
    Player player = event.getPlayer(); String locale = plugin.localeService().localeFor(player);
    // Entering takes precedence, so a step straight from one land into another shows only the
    // entered message.
    if (after.isPresent()) actionbar(player, plugin.localeService().message(locale, "territory.entered", Map.of("name", plugin.landName(after.get(), locale))), ChatColor.AQUA);
    else if (before.isPresent()) actionbar(player, plugin.localeService().message(locale, "territory.left", Map.of("name", plugin.landName(before.get(), locale))), ChatColor.GRAY);
  }

  private Optional<Land> landAt(Location location) {
    if (location.getWorld() == null || !plugin.isLandWorld(location.getWorld())) return Optional.empty();
    // The shift turns block coordinates into chunk coordinates and rounds down for negatives:
    // block x 17 gives chunk 1, and block x -1 gives chunk -1.
    return landManager.landAt(new ChunkPosition(location.getWorld().getUID(), location.getBlockX() >> 4, location.getBlockZ() >> 4));
  }
  /**
   * Positions in different worlds never count as the same chunk.
   */
  private boolean sameChunk(Location one, Location two) { return one.getWorld().equals(two.getWorld()) && one.getBlockX() >> 4 == two.getBlockX() >> 4 && one.getBlockZ() >> 4 == two.getBlockZ() >> 4; }
  private void actionbar(Player player, String message, ChatColor color) { plugin.messages().actionbar(player, color + message); }
}

/*
 * Sorts a block into a protection category and decides whether a player may act on it inside a
 * claimed chunk. target picks the category, denied finds the land at a chunk and returns it only
 * when allowed refuses, and tellDenied shows the refusal on the action bar. allowed lets admins
 * with bypass enabled through first, hands player claims to PlayerClaimInteractionAccess, and for
 * administrative lands combines member permissions with that land's safe-zone rules.
 */
package io.github.jalvito.landward.protection;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.model.SafeZoneProfile;

import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

public final class ClaimBlockAccess {
  public enum Target {
    BUILD,
    CONTAINER,
    DOOR,
    CONTROL
  }
  private final LandWardPlugin plugin;
  private final LandManager lands;
  public ClaimBlockAccess(LandWardPlugin plugin, LandManager lands) { this.plugin = plugin; this.lands = lands; }

  /**
   * The order of checks decides ties: door-like blocks win before controls and containers, an
   * ender chest counts as a container, and any other block falls back to BUILD.
   */
  public static Target target(Block block) {
    Material type = block.getType();
    if (Tag.DOORS.isTagged(type) || Tag.TRAPDOORS.isTagged(type) || Tag.FENCE_GATES.isTagged(type)) return Target.DOOR;
    if (Tag.SIGNS.isTagged(type) || Tag.BUTTONS.isTagged(type) || type.name().endsWith("_PRESSURE_PLATE") || type == Material.LEVER) return Target.CONTROL;
    if (type == Material.ENDER_CHEST || block.getState() instanceof InventoryHolder) return Target.CONTAINER;
    return Target.BUILD;
  }

  /**
   * Returns null when the chunk's world is not loaded or is not a land world, when the chunk is
   * unclaimed, or when access is allowed; otherwise it returns the land that blocks the action.
   */
  public Land denied(Player player, ChunkPosition position, Target target) {
    World world = plugin.getServer().getWorld(position.worldId());
    if (world == null || !plugin.isLandWorld(world)) return null;
    Land land = lands.landAt(position).orElse(null);
    return land == null || allowed(player, land, target) ? null : land;
  }

  public boolean allowed(Player player, Land land, Target target) {
    UUID playerId = player.getUniqueId();
    if (plugin.adminBypasses().isEnabled(player)) return true;
    MemberPermissions permissions = lands.permissions(playerId, land.id());
    // Player claims take their own rules, which also get the player's personal membership record
    // in that land.
    if (!lands.isAdministrative(land)) return PlayerClaimInteractionAccess.allowed(playerId, land, permissions, lands.personalMember(land.id(), playerId), target);
    return switch (target) {
      case BUILD -> permissions.build() || plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.BUILD);
      case CONTAINER -> permissions.containers() || plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.CONTAINERS);
      // Doors and controls need only some permission other than NONE, while BUILD and CONTAINER
      // each need their own flag.
      case DOOR -> !permissions.equals(MemberPermissions.NONE) || plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.DOORS);
      case CONTROL -> !permissions.equals(MemberPermissions.NONE) || plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.INTERACTIONS);
    };
  }

  public void tellDenied(Player player, Land land) {
    // The message is built and sent on the player's scheduler, not on the calling thread.
    plugin.scheduler().player(player, () -> {
      String locale = plugin.localeService().localeFor(player);
      // Players who hold the bypass permission but have not turned bypass on get a different
      // message key.
      String key = player.hasPermission("landward.bypass") && !plugin.adminBypasses().isEnabled(player.getUniqueId()) ? "protection.denied-bypass" : "protection.denied";
      String message = plugin.localeService().message(locale, key, Map.of("name", plugin.landName(land, locale)));
      plugin.messages().actionbar(player, ChatColor.RED + message);
    });
  }
}

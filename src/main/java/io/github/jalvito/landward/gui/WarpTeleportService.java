/*
 * Runs a countdown before each warp teleport and drops it when the player moves, takes damage,
 * quits or loses the right to travel. begin validates the request and stores it under the player's
 * id, replacing any earlier one; a repeating player task then calls advance, which rechecks
 * everything and counts down. finish checks the landing through WarpSafety, then returns to the
 * player's scheduler to check again and teleport. Each step first confirms its request is still
 * the one in the map, so a replaced or cancelled request does nothing.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.platform.TaskRegistration;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** Warp warmup: movement or damage before travel cancels the teleport. */
public final class WarpTeleportService implements Listener {
  private final LandWardPlugin plugin;
  private final LandManager lands;
  /**
   * At most one warmup per player; scheduler callbacks and event handlers share this map, and
   * comparing identity against it is how a request learns it was superseded.
   */
  private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

  private static final class Pending {
    final UUID land;
    final LandWarp warp;
    final Location origin;
    final boolean admin;
    long remaining;
    /**
     * Stays null when the delay is zero, since no repeating task is started.
     */
    TaskRegistration task;

    Pending(UUID land, LandWarp warp, Location origin, boolean admin, long ticks) {
      this.land = land;
      this.warp = warp;
      this.origin = origin;
      this.admin = admin;
      this.remaining = ticks;
    }

    void stop() {
      if (task != null) task.cancel();
    }
  }

  public WarpTeleportService(LandWardPlugin plugin, LandManager lands) {
    this.plugin = plugin;
    this.lands = lands;
  }

  public void shutdown() {
    pending.values().forEach(Pending::stop);
    pending.clear();
  }

  public void begin(Player player, UUID landId, UUID warpId, boolean adminTravel) {
    if (!player.isOnline()) return;
    LandWarp warp = lands.findWarp(landId, warpId).orElse(null);
    if (warp == null) {
      tell(player, "warps.destination-missing");
      return;
    }
    World admissionWorld = Bukkit.getWorld(warp.worldId());
    String rejection = travelRejection(player, landId, warp, adminTravel, admissionWorld);
    if (rejection != null) {
      tell(player, rejection);
      return;
    }
    String path = adminTravel ? "teleportation.admin-warp-delay-seconds" : "teleportation.warp-delay-seconds";
    Pending request =
        new Pending(
            landId,
            warp,
            player.getLocation().clone(),
            adminTravel,
            Math.max(0, plugin.getConfig().getInt(path, 2)) * 20L);
    // The new request is stored before the old one is stopped, so a run of the old task already
    // under way sees it is no longer current.
    Pending previous = pending.put(player.getUniqueId(), request);
    if (previous != null) previous.stop();
    tell(player, "warps.warming");
    // With no delay the teleport starts at once using the world looked up above; otherwise advance
    // runs once per tick.
    if (request.remaining == 0) finish(player, request, admissionWorld);
    else {
      request.task =
          plugin
              .scheduler()
              .playerRepeat(player, () -> advance(player, request), 1L);
    }
  }

  /**
   * Returns the message key of the first failed condition, or null when travel may go ahead;
   * checks run from the player's own world through permissions to the destination world.
   */
  String travelRejection(
      Player player, UUID landId, LandWarp expected, boolean adminTravel, World destinationWorld) {
    if (!plugin.isLandWorld(player.getWorld())) return "claim.world-disabled";
    if (plugin.combatTags().isTagged(player)) return "warps.cancelled";
    if (lands.land(landId).isEmpty()) return "warps.destination-missing";
    boolean permitted =
        adminTravel
            ? player.hasPermission("landward.admin")
            : lands.canUseWarps(player.getUniqueId(), landId);
    if (!permitted) return "warps.access-denied";
    Optional<LandWarp> current = lands.findWarp(landId, expected.id());
    // The warp must still exist unchanged and its chunk must still belong to this land. An edited
    // or moved warp counts as missing.
    if (current.filter(expected::equals).isEmpty()
        || lands.landAt(expected.chunk()).filter(chunkLand -> chunkLand.id().equals(landId)).isEmpty()) {
      return "warps.destination-missing";
    }
    if (destinationWorld == null) return "warps.destination-world-unloaded";
    if (!plugin.isLandWorld(destinationWorld)) return "warps.destination-world-disabled";
    return null;
  }

  private String requestRejection(Player player, Pending request, World destinationWorld) {
    // During the countdown the player must also stay exactly where they stood when it began.
    if (moved(player.getLocation(), request.origin)) return "warps.cancelled";
    return travelRejection(player, request.land, request.warp, request.admin, destinationWorld);
  }

  private void advance(Player player, Pending request) {
    // A request that is no longer the map entry stops its own task and does nothing more.
    if (pending.get(player.getUniqueId()) != request) {
      request.stop();
      return;
    }
    World destination = Bukkit.getWorld(request.warp.worldId());
    // Each tick repeats the full admission check, so a permission, claim or combat-tag change
    // mid-warmup cancels it.
    String rejection = requestRejection(player, request, destination);
    if (rejection != null) {
      reject(player, request, rejection);
      return;
    }
    request.remaining--;
    if (request.remaining <= 0) finish(player, request, destination);
  }

  private void finish(Player player, Pending request, World admissionWorld) {
    // The task stops before the landing check, but the request stays in the map so movement,
    // damage or quitting can still cancel it while the check runs.
    request.stop();
    LandWarp warp = request.warp;
    WarpSafety.landingHeight(plugin.scheduler(), admissionWorld, warp)
        .whenComplete(
            (landingHeight, failure) ->
                plugin
                    .scheduler()
                    .player(
                        player,
                        () -> {
                          if (pending.get(player.getUniqueId()) != request) return;
                          World world = Bukkit.getWorld(warp.worldId());
                          String rejection = requestRejection(player, request, world);
                          if (rejection == null) {
                            // A different World instance means the world was reloaded since the
                            // check began, so its height is not used; failure is tested first
                            // because landingHeight is null when the check threw.
                            if (failure != null || world != admissionWorld) {
                              rejection = "warps.destination-check-failed";
                            } else if (landingHeight.isEmpty()) {
                              rejection = "warps.destination-unsafe";
                            }
                          }
                          if (rejection != null) {
                            reject(player, request, rejection);
                            return;
                          }
                          // Only the caller that removes this exact request teleports, so a
                          // request cancelled or replaced in the meantime cannot also travel.
                          if (!pending.remove(player.getUniqueId(), request)) return;
                          // The height comes from the safety check and may be the lower floor it
                          // found rather than the stored warp height.
                          Location destination =
                              new Location(
                                  world,
                                  warp.x(),
                                  landingHeight.getAsDouble(),
                                  warp.z(),
                                  warp.yaw(),
                                  warp.pitch());
                          teleport(player, destination);
                        }));
  }

  private void teleport(Player player, Location destination) {
    // The outcome message is sent on the player's scheduler; only a completed teleport reporting
    // true counts as success, and an exception thrown while starting it also reports failure.
    try {
      plugin
          .scheduler()
          .teleport(player, destination)
          .whenComplete(
              (result, failure) ->
                  plugin
                      .scheduler()
                      .player(
                          player,
                          () ->
                              tell(
                                  player,
                                  failure == null && Boolean.TRUE.equals(result)
                                      ? "warps.complete"
                                      : "warps.teleport-failed")));
    } catch (RuntimeException ignored) {
      tell(player, "warps.teleport-failed");
    }
  }

  private void reject(Player player, Pending request, String key) {
    // Removing only this exact request keeps a late rejection from ending a newer warmup and sends
    // at most one message.
    if (pending.remove(player.getUniqueId(), request)) {
      request.stop();
      tell(player, key);
    }
  }

  /**
   * Any change of world or position, however small, counts as movement; yaw and pitch are not
   * compared, so turning the head is allowed.
   */
  static boolean moved(Location current, Location origin) {
    return !Objects.equals(current.getWorld(), origin.getWorld())
        || current.getX() != origin.getX()
        || current.getY() != origin.getY()
        || current.getZ() != origin.getZ();
  }

  private void cancel(Player player) {
    // Unlike reject, this removes whatever request the player has, since movement or damage ends
    // any warmup.
    Pending request = pending.remove(player.getUniqueId());
    if (request != null) {
      request.stop();
      tell(player, "warps.cancelled");
    }
  }

  private void tell(Player player, String key) {
    player.sendMessage(plugin.localeService().message(plugin.localeService().localeFor(player), key));
  }

  @EventHandler
  public void quit(PlayerQuitEvent event) {
    Pending request = pending.remove(event.getPlayer().getUniqueId());
    if (request != null) request.stop();
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
  public void damage(EntityDamageEvent event) {
    // At MONITOR with cancelled events skipped, only damage that actually goes through and is
    // above zero ends the warmup.
    if (event.getEntity() instanceof Player player && event.getFinalDamage() > 0) cancel(player);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
  public void move(PlayerMoveEvent event) {
    if (event.getTo() != null && moved(event.getTo(), event.getFrom())) cancel(event.getPlayer());
  }

  public static int limit(Player player, int fallback) {
    Set<String> permissions = new HashSet<>();
    // Only permissions granted as true are collected, so a node set to false does not raise the
    // limit.
    for (PermissionAttachmentInfo effective : player.getEffectivePermissions()) {
      if (effective.getValue()) permissions.add(effective.getPermission());
    }
    return WarpLimits.resolve(permissions, fallback);
  }
}

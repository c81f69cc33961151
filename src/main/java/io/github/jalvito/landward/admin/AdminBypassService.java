/*
 * Tracks which players have switched on a bypass mode, using a concurrent map as a set where a
 * present key means on. The player check also requires the landward.bypass permission and clears
 * the flag once that permission is gone.
 */
package io.github.jalvito.landward.admin;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;

public final class AdminBypassService {
  private final ConcurrentHashMap<UUID, Boolean> enabledPlayers = new ConcurrentHashMap<>();

  public boolean toggle(final UUID playerId) {
    // compute deletes the entry when the remapper returns null, so the result is true only when
    // this call just added the player.
    return this.enabledPlayers.compute(
            playerId, (ignored, enabled) -> enabled == null ? Boolean.TRUE : null)
        != null;
  }

  public boolean isEnabled(final UUID playerId) {
    return this.enabledPlayers.containsKey(playerId);
  }

  public boolean isEnabled(final Player player) {
    return this.isEnabled(player.getUniqueId(), () -> player.hasPermission("landward.bypass"));
  }

  boolean isEnabled(final UUID playerId, final BooleanSupplier hasPermission) {
    if (!this.isEnabled(playerId)) {
      return false;
    }
    if (hasPermission.getAsBoolean()) {
      return true;
    }
    // A player who lost the permission has the flag dropped here, so regaining the permission
    // later does not restore bypass without another toggle.
    this.clear(playerId);
    return false;
  }

  public void clear(final UUID playerId) {
    this.enabledPlayers.remove(playerId);
  }
}

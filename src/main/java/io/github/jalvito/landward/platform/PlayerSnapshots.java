/*
 * Keeps each online player's current chunk and locale, filled from join, move, teleport and locale
 * events and dropped on quit. Other code can read a position and language through get without
 * touching the Player object. The map is concurrent, so reads may come from threads other than
 * those firing the events, and clear empties it all at once.
 */
package io.github.jalvito.landward.platform;

import io.github.jalvito.landward.model.ChunkPosition;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class PlayerSnapshots implements Listener {
    public record Snapshot(ChunkPosition chunk, String locale) {
        /**
         * Matches world id and chunk x and z exactly; locale plays no part.
         */
        boolean at(UUID worldId, int x, int z) {
            return chunk.worldId().equals(worldId) && chunk.x() == x && chunk.z() == z;
        }
    }

    private final Map<UUID, Snapshot> values = new ConcurrentHashMap<>();

    public Snapshot get(UUID player) {
        return values.get(player);
    }

    public void capture(Player player) {
        // The public form always writes a fresh entry by treating the locale as changed.
        capture(player, player.getLocation(), true);
    }

    private void capture(Player player, Location location, boolean localeChanged) {
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        UUID worldId = world.getUID();
        // Shifting block coordinates by 4 gives chunk coordinates: block -1 is in chunk -1, and
        // block 31 is in chunk 1.
        int x = location.getBlockX() >> 4;
        int z = location.getBlockZ() >> 4;
        Snapshot previous = values.get(playerId);
        // Moves within the same chunk and world keep the existing entry, so most move events cost
        // only a lookup.
        if (!localeChanged && previous != null && previous.at(worldId, x, z)) {
            return;
        }
        values.put(playerId, new Snapshot(new ChunkPosition(worldId, x, z), player.getLocale()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        capture(event.getPlayer());
    }

    /**
     * MONITOR with ignoreCancelled records only moves that actually happened, after all other
     * handlers have run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        if (event.getTo() != null) {
            capture(event.getPlayer(), event.getTo(), false);
        }
    }

    /**
     * A teleport changes the entry only if it ends in another chunk or world.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        if (event.getTo() != null) {
            capture(event.getPlayer(), event.getTo(), false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void locale(PlayerLocaleChangeEvent event) {
        // Only players already tracked are updated, so a locale event for an untracked player
        // creates no entry without a chunk.
        values.computeIfPresent(event.getPlayer().getUniqueId(),
                (id, old) -> new Snapshot(old.chunk(), event.getLocale()));
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Removing on quit keeps the map limited to online players.
        values.remove(event.getPlayer().getUniqueId());
    }

    public void clear() {
        values.clear();
    }
}

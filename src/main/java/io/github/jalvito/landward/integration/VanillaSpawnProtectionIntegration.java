package io.github.jalvito.landward.integration;

import io.github.jalvito.landward.model.ChunkPosition;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Reports conflicts with Minecraft's vanilla spawn protection radius.
 */
public final class VanillaSpawnProtectionIntegration {

    /**
     * Reports whether a chunk intersects the vanilla spawn protection square.
     *
     * @param position chunk under evaluation
     * @return true if the vanilla spawn protection affects it
     */
    public boolean blocksClaim(ChunkPosition position) {
        // Only the first loaded world is checked. A radius of 0 or less turns the check off.
        int radius = Bukkit.getServer().getSpawnRadius();
        if (radius <= 0 || Bukkit.getWorlds().isEmpty()) return false;
        World primaryWorld = Bukkit.getWorlds().getFirst();
        if (!primaryWorld.getUID().equals(position.worldId())) return false;

        Location spawn = primaryWorld.getSpawnLocation();
        int minX = spawn.getBlockX() - radius;
        int maxX = spawn.getBlockX() + radius;
        int minZ = spawn.getBlockZ() - radius;
        int maxZ = spawn.getBlockZ() + radius;
        // Chunk to block: chunk -1 covers blocks -16 to -1. With spawn x 0 and radius 16 the
        // protected span is -16 to 16, so chunk 1 (16 to 31) still overlaps.
        int chunkMinX = position.x() << 4;
        int chunkMinZ = position.z() << 4;
        return chunkMinX <= maxX && chunkMinX + 15 >= minX
                && chunkMinZ <= maxZ && chunkMinZ + 15 >= minZ;
    }

    /**
     * Reports whether vanilla spawn protection refuses a player's interaction at a location, by
     * the same square around the first world's spawn as blocksClaim. Operators are exempt.
     */
    public static boolean blocksInteraction(Player player, Location location) {
        int radius = Bukkit.getServer().getSpawnRadius();
        if (player.isOp() || radius <= 0 || Bukkit.getWorlds().isEmpty() || location.getWorld() == null) return false;
        World primaryWorld = Bukkit.getWorlds().getFirst();
        if (!primaryWorld.getUID().equals(location.getWorld().getUID())) return false;
        Location spawn = primaryWorld.getSpawnLocation();
        return Math.abs(location.getBlockX() - spawn.getBlockX()) <= radius
                && Math.abs(location.getBlockZ() - spawn.getBlockZ()) <= radius;
    }
}

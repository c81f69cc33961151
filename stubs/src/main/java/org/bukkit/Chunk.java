// Stand-in for Paper's org.bukkit.Chunk: a 16x16 column of a stand-in world.
package org.bukkit;

import org.bukkit.block.Block;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt((this.x << 4) + x, y, (this.z << 4) + z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return world.hashCode() * 31 * 31 + x * 31 + z;
    }

    @Override
    public String toString() {
        return "Chunk{" + world.getName() + "," + x + "," + z + "}";
    }
}

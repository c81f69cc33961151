// Stand-in for WorldEdit's com.sk89q.worldedit.math.BlockVector3: only what LandWard calls.
package com.sk89q.worldedit.math;

/** A block position. */
public record BlockVector3(int x, int y, int z) {
    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }
}

// Stand-in for WorldEdit's com.sk89q.worldedit.util.Location: only what LandWard calls.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

/** A position in a world. */
public final class Location {
    private final World extent;
    private final double x;
    private final double y;
    private final double z;

    public Location(World extent, double x, double y, double z) {
        this.extent = extent;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Typed as World in this stub, while WorldEdit's Location returns an Extent.
     */
    public World getExtent() {
        return extent;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}

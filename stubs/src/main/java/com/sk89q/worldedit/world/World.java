// Stand-in for WorldEdit's com.sk89q.worldedit.world.World: only what LandWard calls.
package com.sk89q.worldedit.world;

/** A world, known by its name. */
public final class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof World that && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

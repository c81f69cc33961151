// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.ProtectedRegion: only what LandWard calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named area of a world with its flags. */
public abstract class ProtectedRegion {
    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private final Map<StateFlag, StateFlag.State> flags = new ConcurrentHashMap<>();

    protected ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    public BlockVector3 getMaximumPoint() {
        return max;
    }

    public abstract boolean contains(BlockVector3 point);

    /** The flag's value on this region, or null when the region leaves it unset. */
    public StateFlag.State getFlag(StateFlag flag) {
        return flags.get(flag);
    }

    /** Sets the flag's value; null unsets it. */
    public void setFlag(StateFlag flag, StateFlag.State value) {
        if (value == null) flags.remove(flag);
        else flags.put(flag, value);
    }
}

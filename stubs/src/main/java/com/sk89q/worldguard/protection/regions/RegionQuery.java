// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionQuery: only what LandWard calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

/** Answers flag questions from the regions at a location. */
public final class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /**
     * Whether the flags' value at the location is ALLOW: a DENY set on any region there (for any
     * of the flags) wins over ALLOW, and where no region sets a flag its default applies (none
     * for a flag without a default).
     */
    public boolean testState(Location location, RegionAssociable associable, StateFlag... flags) {
        BlockVector3 point = BlockVector3.at(
                (int) Math.floor(location.getX()), (int) Math.floor(location.getY()), (int) Math.floor(location.getZ()));
        StateFlag.State result = null;
        for (StateFlag flag : flags) {
            StateFlag.State value = null;
            boolean set = false;
            for (ProtectedRegion region : container.get(location.getExtent()).getRegions().values()) {
                StateFlag.State regionValue = region.getFlag(flag);
                if (regionValue == null || !region.contains(point)) continue;
                set = true;
                if (value != StateFlag.State.DENY) value = regionValue;
            }
            if (!set && flag.getDefault()) value = StateFlag.State.ALLOW;
            if (value == StateFlag.State.DENY) return false;
            if (value == StateFlag.State.ALLOW) result = value;
        }
        return result == StateFlag.State.ALLOW;
    }
}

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

    /** Whether the flags' value at the location is ALLOW. */
    public boolean testState(Location location, RegionAssociable associable, StateFlag... flags) {
        return queryState(location, associable, flags) == StateFlag.State.ALLOW;
    }

    /**
     * The flags' value at the location: the regions there that set a flag decide (all of one
     * priority here, so a DENY on any of them, for any of the flags, wins over ALLOW), and where
     * no region sets a flag its default applies; null where none of the flags has a value.
     */
    public StateFlag.State queryState(Location location, RegionAssociable associable, StateFlag... flags) {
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
            if (value == StateFlag.State.DENY) return value;
            if (value == StateFlag.State.ALLOW) result = value;
        }
        return result;
    }
}

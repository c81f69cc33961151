// Stand-in for WorldGuard's com.sk89q.worldguard.protection.managers.RegionManager: only what LandWard calls.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/** The regions of one world, by lower-case id. */
public final class RegionManager {
    private final Map<String, ProtectedRegion> regions = new ConcurrentSkipListMap<>();

    /** A copy of the regions by id. */
    public Map<String, ProtectedRegion> getRegions() {
        return new TreeMap<>(regions);
    }

    /** Adds the region, in place of one with the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId().toLowerCase(Locale.ROOT), region);
    }
}

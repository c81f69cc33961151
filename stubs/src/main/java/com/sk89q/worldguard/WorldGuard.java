// Stand-in for WorldGuard's com.sk89q.worldguard.WorldGuard: only what LandWard calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

/** WorldGuard's entry point: its platform holds the region container. */
public final class WorldGuard {
    private static volatile WorldGuard instance = new WorldGuard();
    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return instance;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }

    /** Stand-in hook: forgets every region (a new server starts). */
    public static void reset() {
        instance = new WorldGuard();
    }
}

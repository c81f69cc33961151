// Stand-in for WorldGuard's com.sk89q.worldguard.internal.platform.WorldGuardPlatform: only what LandWard calls.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** WorldGuard on this server. */
public final class WorldGuardPlatform {
    private final RegionContainer regionContainer = new RegionContainer();

    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}

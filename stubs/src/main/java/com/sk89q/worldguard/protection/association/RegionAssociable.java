// Stand-in for WorldGuard's com.sk89q.worldguard.protection.association.RegionAssociable: only what LandWard calls.
package com.sk89q.worldguard.protection.association;

/** Who asks a region query (LandWard passes none). */
public interface RegionAssociable {
}

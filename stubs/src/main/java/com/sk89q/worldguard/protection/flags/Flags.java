// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.Flags: only what LandWard calls.
package com.sk89q.worldguard.protection.flags;

/** WorldGuard's built-in flags. */
public final class Flags {
    public static final StateFlag PVP = new StateFlag("pvp", false);

    private Flags() {
    }
}

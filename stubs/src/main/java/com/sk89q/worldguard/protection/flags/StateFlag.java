// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.StateFlag: only what LandWard calls.
package com.sk89q.worldguard.protection.flags;

/** A flag that a region sets to ALLOW or DENY. */
public final class StateFlag {
    public enum State {
        ALLOW,
        DENY
    }

    private final String name;
    private final boolean defaultAllowed;

    /** With {@code def} true the flag counts as ALLOW where no region sets it; otherwise it has no value there. */
    public StateFlag(String name, boolean def) {
        this.name = name;
        this.defaultAllowed = def;
    }

    public String getName() {
        return name;
    }

    public boolean getDefault() {
        return defaultAllowed;
    }
}

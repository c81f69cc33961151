/*
 * Six independent protection toggles held in an immutable record. Changes go through with, which
 * copies every field and swaps in the one named by a Setting value, so callers must store the
 * returned instance.
 */
package io.github.jalvito.landward.model;

public record LandProtectionSettings(
        boolean memberPvp,
        boolean hostileMobKills,
        boolean passiveMobKills,
        boolean hostileMobSpawns,
        boolean doors,
        boolean interactions
) {

    /**
     * Member PvP starts off; the other five toggles start on.
     */
    public static final LandProtectionSettings DEFAULT = new LandProtectionSettings(
            false, true, true, true, true, true
    );

    /**
     * Returns a new record and leaves this one unchanged. The switch expression covers every
     * Setting constant, so adding a constant without a matching case fails to compile.
     */
    public LandProtectionSettings with(Setting setting, boolean enabled) {
        return switch (setting) {
            case MEMBER_PVP -> new LandProtectionSettings(
                    enabled, hostileMobKills, passiveMobKills, hostileMobSpawns, doors, interactions
            );
            case HOSTILE_MOB_KILLS -> new LandProtectionSettings(
                    memberPvp, enabled, passiveMobKills, hostileMobSpawns, doors, interactions
            );
            case PASSIVE_MOB_KILLS -> new LandProtectionSettings(
                    memberPvp, hostileMobKills, enabled, hostileMobSpawns, doors, interactions
            );
            case HOSTILE_MOB_SPAWNS -> new LandProtectionSettings(
                    memberPvp, hostileMobKills, passiveMobKills, enabled, doors, interactions
            );
            case DOORS -> new LandProtectionSettings(
                    memberPvp, hostileMobKills, passiveMobKills, hostileMobSpawns, enabled, interactions
            );
            case INTERACTIONS -> new LandProtectionSettings(
                    memberPvp, hostileMobKills, passiveMobKills, hostileMobSpawns, doors, enabled
            );
        };
    }

    /**
     * Each constant names exactly one record component, in declaration order.
     */
    public enum Setting {
        MEMBER_PVP,
        HOSTILE_MOB_KILLS,
        PASSIVE_MOB_KILLS,
        HOSTILE_MOB_SPAWNS,
        DOORS,
        INTERACTIONS
    }
}

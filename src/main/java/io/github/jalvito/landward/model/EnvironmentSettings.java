/*
 * Holds the immutable set of environment rules a land permits. The defaults factory builds
 * starting sets, allows tests membership, and with returns a changed copy instead of altering this
 * instance.
 */
package io.github.jalvito.landward.model;

import java.util.EnumSet;
import java.util.Set;

public record EnvironmentSettings(Set<EnvironmentSettings.Rule> allowed) {
    public enum Rule {
        FIRE_SPREAD,
        FALL_DAMAGE,
        TNT_BLOCK_DAMAGE,
        OTHER_EXPLOSION_BLOCK_DAMAGE,
        EXPLOSION_PLAYER_DAMAGE,
        FIRE_PLAYER_DAMAGE,
        LAVA_PLAYER_DAMAGE,
        MOB_BLOCK_CHANGES,
        WATER_FLOW,
        LAVA_FLOW
    }

    public EnvironmentSettings {
        // Set.copyOf stores an unmodifiable copy, so later changes to the caller's set have no
        // effect; it rejects a null set or null elements.
        allowed = Set.copyOf(allowed);
    }

    public static EnvironmentSettings legacy() {
        return defaults(false);
    }

    /**
     * Every default allows water and lava flow. A safe zone gets only those two, while any other
     * land also gets fall, explosion, fire and lava player damage, six rules in all.
     */
    public static EnvironmentSettings defaults(boolean safeZone) {
        EnumSet<Rule> allowed = EnumSet.of(Rule.WATER_FLOW, Rule.LAVA_FLOW);
        if (!safeZone) {
            allowed.addAll(EnumSet.of(Rule.FALL_DAMAGE, Rule.EXPLOSION_PLAYER_DAMAGE,
                    Rule.FIRE_PLAYER_DAMAGE, Rule.LAVA_PLAYER_DAMAGE));
        }
        return new EnvironmentSettings(allowed);
    }

    public boolean allows(Rule rule) {
        return allowed.contains(rule);
    }

    public EnvironmentSettings with(Rule rule, boolean enabled) {
        // A fresh EnumSet is needed because the stored set is unmodifiable; adding a rule already
        // present or removing an absent one leaves the contents unchanged.
        EnumSet<Rule> next = EnumSet.noneOf(Rule.class);
        next.addAll(allowed);
        if (enabled) {
            next.add(rule);
        } else {
            next.remove(rule);
        }
        return new EnvironmentSettings(next);
    }
}

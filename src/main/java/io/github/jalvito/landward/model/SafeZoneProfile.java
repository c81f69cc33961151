/*
 * Describes a numbered safe zone with a custom name and the set of rules opened to the public, and
 * maps each rule to its configuration key.
 */
package io.github.jalvito.landward.model;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public record SafeZoneProfile(int number, String customName, Set<SafeZoneProfile.Rule> publicRules) {
    public SafeZoneProfile {
        // Numbering starts at 1, so zero and negative numbers are refused.
        if (number < 1) {
            throw new IllegalArgumentException("Invalid Safe Zone number");
        }
        customName = Objects.requireNonNull(customName);
        publicRules = Set.copyOf(publicRules);
    }

    public enum Rule {
        BUILD,
        CONTAINERS,
        ENTITIES,
        PVP,
        HOSTILE_MOB_KILLS,
        PASSIVE_MOB_KILLS,
        DOORS,
        INTERACTIONS,
        HOSTILE_MOB_SPAWNS;

        public String configKey() {
            // For example, HOSTILE_MOB_KILLS yields
            // "admin-claims.protection.allow-hostile-mob-kills".
            return "admin-claims.protection.allow-" + name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }
}

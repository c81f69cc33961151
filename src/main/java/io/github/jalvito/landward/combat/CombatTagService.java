/*
 * Decides whether a player counts as in combat and uses that to gate claim PvP and claim
 * abandonment. It combines expiry times it records itself with values read through PlaceholderAPI
 * when that plugin is installed. tag stamps both fighters with one shared expiry, isTagged checks
 * that local record first and then the configured placeholders, and activeValue interprets their
 * text. Each check returns false when integrations.combat-tag.enabled is off.
 */
package io.github.jalvito.landward.combat;

import io.github.jalvito.landward.LandWardPlugin;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Bridges LandWard with an optional external combat-tag system. */
public final class CombatTagService {
    private static final String PLACEHOLDER_API = "me.clip.placeholderapi.PlaceholderAPI";
    private final LandWardPlugin plugin;
    /**
     * Player UUID to expiry in epoch milliseconds; an entry is active only while its value is
     * later than now.
     */
    private final Map<UUID, Long> localTags = new ConcurrentHashMap<>();

    public CombatTagService(LandWardPlugin plugin) {this.plugin = plugin;}

    /**
     * Drops entries at or past their expiry. isTagged also removes stale entries lazily, so this
     * mainly bounds the map's size between lookups.
     */
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        localTags.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    public void tag(Player first, Player second) {
        if (!enabled() || !plugin.getConfig().getBoolean(
                "integrations.combat-tag.internal-tracker.enabled", true)) return;
        // Duration is clamped to at least one second: a configured 0 or negative value gives 1000
        // ms, and the default gives 15000 ms.
        long expiresAt = System.currentTimeMillis() + 1000L * Math.max(1,
                plugin.getConfig().getInt(
                        "integrations.combat-tag.internal-tracker.duration-seconds", 15));
        localTags.put(first.getUniqueId(), expiresAt);
        localTags.put(second.getUniqueId(), expiresAt);
    }

    public boolean isTagged(Player player) {
        if (!enabled()) return false;
        Long expiresAt = localTags.get(player.getUniqueId());
        if (expiresAt != null) {
            if (expiresAt > System.currentTimeMillis()) return true;
            // Removes by value so that a tag refreshed concurrently by tag is not discarded.
            localTags.remove(player.getUniqueId(), expiresAt);
        }
        // When the scheduler reports Folia, placeholders are read only if the current thread owns
        // the player; otherwise the external source counts as not tagged.
        return (!plugin.scheduler().folia() || plugin.scheduler().owns(player))
                && externalTag(player);
    }

    public boolean mayFightInClaim(Player attacker, Player victim) {
        // Both players must be tagged for the claim PvP bypass to apply.
        return enabled() && plugin.getConfig().getBoolean(
                "integrations.combat-tag.claim-pvp-bypass", true) && isTagged(attacker)
                && isTagged(victim);
    }

    public boolean blocksClaimAbandon(Player player) {
        return enabled() && plugin.getConfig().getBoolean(
                "integrations.combat-tag.block-claim-abandon", true) && isTagged(player);
    }

    private boolean enabled() {return plugin.getConfig()
            .getBoolean("integrations.combat-tag.enabled", true);}

    private boolean externalTag(Player player) {
        if (!plugin.getConfig()
                .getBoolean("integrations.combat-tag.external-placeholderapi.enabled", true)
                || plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null)
            return false;
        // One placeholder reading as active is enough; blank entries are skipped.
        for (String placeholder : plugin.getConfig().getStringList(
                "integrations.combat-tag.external-placeholderapi.placeholders")) {
            if (placeholder.isBlank()) continue;
            String value = parsePlaceholder(player, placeholder);
            if (activeValue(value, placeholder)) return true;
        }
        return false;
    }

    /**
     * Calls PlaceholderAPI.setPlaceholders by reflection. A missing class or method, a failed call
     * or a non-String result all return the input unchanged, which activeValue treats as inactive.
     */
    private String parsePlaceholder(Player player, String placeholder) {
        try {
            Class<?> api = Class.forName(PLACEHOLDER_API);
            Method method = api.getMethod("setPlaceholders", Player.class, String.class);
            Object result = method.invoke(null, player, placeholder);
            return result instanceof String value ? value : placeholder;
        } catch (ReflectiveOperationException ignored) {
            return placeholder;
        }
    }

    /**
     * Null and unchanged placeholder text are inactive. After trimming and lowercasing, true, yes,
     * in combat and combat are active. Numbers are active when positive, so 12.5 is active while 0
     * and -3 are not. Other text is active unless it is blank, false, no, n/a or none, so tagged
     * counts as active.
     */
    static boolean activeValue(String value, String original) {
        if (value == null || value.equalsIgnoreCase(original)) return false;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("true") || normalized.equals("yes")
                || normalized.equals("in combat") || normalized.equals("combat")) return true;
        try {return Double.parseDouble(normalized) > 0.0;}
        catch (NumberFormatException ignored) {
            return !(normalized.isBlank() || normalized.equals("false")
                    || normalized.equals("no") || normalized.equals("n/a")
                    || normalized.equals("none"));
        }
    }
}

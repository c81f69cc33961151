package io.github.jalvito.landward.metrics;

import io.github.jalvito.landward.locale.LocaleCatalog;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Per-install, non-identifying usage projection for bStats. */
public record UsageSnapshot(Map<String, String> charts, Map<String, Boolean> integrations) {
    public static final Set<String> INTEGRATIONS = Set.of(
            "WorldGuard", "Vault", "PlaceholderAPI", "BlueMap", "squaremap", "Pl3xMap", "Plan");

    public UsageSnapshot {
        // Map.copyOf rejects null keys and values, so every chart value must be non-null.
        charts = Map.copyOf(charts);
        integrations = Map.copyOf(integrations);
    }

    /** Maps a usage count to a fixed bucket label. */
    public static String bucket(long count) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative usage count");
        }
        // For example, 10 gives "1-10", 11 gives "11-50" and 501 gives "501+".
        if (count == 0) return "0";
        if (count <= 10) return "1-10";
        if (count <= 50) return "11-50";
        if (count <= 100) return "51-100";
        if (count <= 500) return "101-500";
        return "501+";
    }

    /** Reduces an arbitrary or malformed configured locale to a supported tag, defaulting to en_US. */
    public static String language(String configured, Set<String> supported) {
        if (configured == null) return LocaleCatalog.FALLBACK;
        // Unlike LocaleCatalog.normalize, this neither strips whitespace nor maps no_NO. A value
        // without a separator, such as "en", is kept as given and then falls back to en_US.
        String[] parts = configured.replace('-', '_').split("_", 2);
        String normalized = parts.length == 2
                ? parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT)
                : configured;
        return supported.contains(normalized) ? normalized : LocaleCatalog.FALLBACK;
    }

    /** Reduces the configured payment mode to one of the known modes, defaulting to free. */
    public static String paymentMode(String configured) {
        String value = configured == null ? "free" : configured.toLowerCase(Locale.ROOT);
        // Matching ignores case, so "Vault" reports as "vault". Unknown modes report as free.
        return Set.of("free", "experience", "vault").contains(value) ? value : "free";
    }

    public Map<String, Map<String,Integer>> integrationChart() {
        HashMap<String, Map<String,Integer>> result = new HashMap<>();
        for (String name : INTEGRATIONS) {
            // Each integration adds one count, and one absent from the map reports as Disabled.
            result.put(name, Map.of(Boolean.TRUE.equals(integrations.get(name)) ? "Enabled" : "Disabled", 1));
        }
        return result;
    }
}

/*
 * Reports bucketed usage counts, storage backend, language, payment mode and integration status to
 * bStats. initialize creates the Metrics instance unless metrics are disabled in plugin config or
 * in the global bStats config. It then takes a first snapshot, registers one simple pie per
 * snapshot key plus a drilldown pie, and schedules refresh every minute. Chart callbacks read the
 * volatile snapshot and yield null once shutdown clears it.
 */
package io.github.jalvito.landward.metrics;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;
import io.github.jalvito.landward.locale.LocaleCatalog;
import io.github.jalvito.landward.platform.TaskRegistration;
import io.github.jalvito.landward.storage.mysql.MySqlLandStorage;
import io.github.jalvito.landward.storage.sqlite.SqliteLandStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;

public final class MetricsService {
    public static final int BSTATS_PLUGIN_ID = 35128;

    private final LandWardPlugin plugin;
    private final LandManager lands;
    private Metrics metrics;
    private TaskRegistration refreshTask;
    private volatile UsageSnapshot snapshot;

    public MetricsService(LandWardPlugin plugin, LandManager lands) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.lands = Objects.requireNonNull(lands, "lands");
    }

    public synchronized void initialize() {
        // Tears down any earlier Metrics instance and task, so calling initialize again never
        // leaves two running.
        shutdown();
        if (!plugin.getConfig().getBoolean("metrics.enabled", true)) {
            return;
        }
        metrics = new Metrics(plugin, BSTATS_PLUGIN_ID);
        File global = new File(plugin.getDataFolder().getParentFile(), "bStats/config.yml");
        // The data folder's parent is the plugins directory, so this reads the server-wide bStats
        // switch; when it is off, the Metrics object just built is undone.
        if (!YamlConfiguration.loadConfiguration(global).getBoolean("enabled", true)) {
            shutdown();
            return;
        }
        // Must run before the loop because snapshot is null until now; chart ids come from this
        // first snapshot's keys, so a key added only by later refreshes would get no chart.
        refresh();
        for (String id : snapshot.charts().keySet()) {
            metrics.addCustomChart(new SimplePie(id, () -> {
                UsageSnapshot current = snapshot;
                return current == null ? null : current.charts().get(id);
            }));
        }
        metrics.addCustomChart(new DrilldownPie("integration_status", () -> {
            UsageSnapshot current = snapshot;
            return current == null ? null : current.integrationChart();
        }));
        // 20 ticks per second times 60 gives 1200 ticks, one minute for both the first delay and
        // the period.
        refreshTask = plugin.scheduler().globalRepeat(this::refresh, 20L * 60L, 20L * 60L);
    }

    private synchronized void refresh() {
        // Read by index as lands, chunks, safe zones and warps; bucket rejects a negative count.
        long[] counts = lands.usageCounts();
        HashMap<String, String> values = new HashMap<>();
        values.put("storage_backend", plugin.storage() instanceof SqliteLandStorage ? "SQLite"
                : plugin.storage() instanceof MySqlLandStorage ? "MySQL/MariaDB" : "Unknown");
        // With no default given, a missing setting is null, which normalize turns into en_US.
        values.put("configured_language", LocaleCatalog.configured(plugin.getConfig().getString("language.default")));
        values.put("player_lands", UsageSnapshot.bucket(counts[0]));
        values.put("claimed_chunks", UsageSnapshot.bucket(counts[1]));
        values.put("safe_zones", UsageSnapshot.bucket(counts[2]));
        values.put("land_warps", UsageSnapshot.bucket(counts[3]));
        values.put("payment_mode", UsageSnapshot.paymentMode(plugin.getConfig().getString("payments.mode")));

        HashMap<String, Boolean> integrations = new HashMap<>();
        for (String name : UsageSnapshot.INTEGRATIONS) {
            // WorldGuard and Vault have no enable switch; any other name reads a lowercased key,
            // for example integrations.pl3xmap.enabled, defaulting to true.
            boolean configured = switch (name) {
                case "WorldGuard", "Vault" -> true;
                default -> plugin.getConfig().getBoolean("integrations." + name.toLowerCase(Locale.ROOT) + ".enabled", true);
            };
            // Enabled only if both the setting allows it and the server has that plugin enabled.
            integrations.put(name, configured && plugin.getServer().getPluginManager().isPluginEnabled(name));
        }
        snapshot = new UsageSnapshot(values, integrations);
    }

    public synchronized void shutdown() {
        // Cleared first so chart callbacks that run during teardown return null instead of stale
        // data.
        snapshot = null;
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
    }

    public synchronized boolean isInitialized() {
        return metrics != null;
    }
}

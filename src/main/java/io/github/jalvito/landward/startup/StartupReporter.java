/*
 * Gathers the plugin version, storage type, claim count, console locale, metrics state and
 * update-check state, then prints them as a framed console banner. Each row's label comes from a
 * localized console template with its placeholder and any trailing colon removed. The value is
 * passed separately so the console can style it by tone.
 */
package io.github.jalvito.landward.startup;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.console.LandWardConsole;
import io.github.jalvito.landward.locale.LocaleCatalog;

import java.util.Locale;

/**
 * Writes LandWard's startup summary to the console.
 */
public final class StartupReporter {
    private final LandWardPlugin plugin;

    public StartupReporter(LandWardPlugin plugin) {this.plugin = plugin;}

    public void log(int loadedClaims) {
        String version = plugin.getDescription().getVersion();
        String storage = plugin.storage().type().toUpperCase(Locale.ROOT);
        String consoleLocale = plugin.getConfig().getString("language.console", LocaleCatalog.FALLBACK);
        boolean metricsEnabled = plugin.metricsService().isInitialized();
        // Update checking counts as enabled when the config key is absent.
        boolean updateCheckEnabled = plugin.getConfig().getBoolean("updates.enabled", true);

        plugin.console().bannerTop();
        plugin.console().bannerHeader(version);
        plugin.console().bannerDivider();
        row("◆", "startup.storage", "type", storage, LandWardConsole.Tone.INFO);
        row("◆", "startup.claims", "count", String.valueOf(loadedClaims), LandWardConsole.Tone.INFO);
        row("◆", "startup.language", "locale", consoleLocale, LandWardConsole.Tone.BRAND);
        row("●", "startup.metrics", "status", status(metricsEnabled), statusTone(metricsEnabled));
        row("●", "startup.update-check", "status", status(updateCheckEnabled), statusTone(updateCheckEnabled));
        plugin.console().bannerBottom();
    }

    private String status(boolean enabled) {
        return plugin.localeService().console(enabled ? "startup.status-enabled" : "startup.status-disabled");
    }

    private LandWardConsole.Tone statusTone(boolean enabled) {
        // Enabled states show in the success tone, disabled ones in the warning tone.
        return enabled ? LandWardConsole.Tone.SUCCESS : LandWardConsole.Tone.WARNING;
    }

    private void row(String icon, String key, String placeholder, String value, LandWardConsole.Tone tone) {
        String template = plugin.localeService().console(key);
        // For example, a template "Storage: {type}" with placeholder "type" becomes "Storage:" and
        // then "Storage", leaving the value column to hold the actual storage type.
        String label = template.replace("{" + placeholder + "}", "").strip();
        if (label.endsWith(":")) {
            label = label.substring(0, label.length() - 1).strip();
        }
        plugin.console().bannerRow(icon, label, value, tone);
    }
}

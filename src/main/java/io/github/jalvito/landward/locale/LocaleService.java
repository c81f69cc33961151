package io.github.jalvito.landward.locale;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.platform.PlayerSnapshots;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LocaleService {
    public static final String FALLBACK_LOCALE = LocaleCatalog.FALLBACK;
    private static final Set<String> PROTECTED_METADATA_KEYS = Set.of(
            "command.info-author",
            "command.info-author-hover",
            "command.info-releases-hover",
            "command.info-latest",
            "command.info-outdated",
            "command.info-checking");

    private static final List<String> BUNDLED_LOCALES = LocaleCatalog.LOCALES;

    /** @return immutable set of language files selectable by server and player configuration. */
    public static Set<String> supportedLocales() {
        return LocaleCatalog.supported();
    }

    private final LandWardPlugin plugin;
    /**
     * Readers see either the empty map or a complete immutable map. Before initialize, message
     * returns the key itself.
     */
    private volatile Map<String, YamlConfiguration> translations = Map.of();

    public LocaleService(LandWardPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Installs every bundled translation, fills in missing keys from the bundled defaults
     * and strips the protected metadata keys from the files on disk.
     */
    public synchronized void initialize() {
        Map<String, YamlConfiguration> loaded = new HashMap<>();
        File directory = new File(plugin.getDataFolder(), "lang");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create language directory: " + directory);
        }

        for (String locale : BUNDLED_LOCALES) {
            String resource = "lang/" + locale + ".yml";
            File target = new File(plugin.getDataFolder(), resource);
            // Files already on disk are never overwritten, so server edits survive.
            if (!target.exists()) {
                plugin.saveResource(resource, false);
            }

            YamlConfiguration configured = YamlConfiguration.loadConfiguration(target);
            try (InputStream input = plugin.getResource(resource)) {
                if (input != null) {
                    YamlConfiguration bundled = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(input, StandardCharsets.UTF_8));
                    // Keys missing from the file are filled from the bundled copy and written on
                    // save.
                    configured.setDefaults(bundled);
                    configured.options().copyDefaults(true);
                    // Removing these keys from the file makes lookups fall through to the bundled
                    // defaults, so disk edits cannot change them.
                    PROTECTED_METADATA_KEYS.forEach(key -> configured.set(key, null));
                    configured.save(target);
                }
            } catch (Exception exception) {
                // Any failure aborts the whole load. The map published earlier stays in place
                // because it is only replaced below.
                throw new IllegalStateException("Could not load bundled language: " + resource, exception);
            }
            loaded.put(locale, configured);
        }
        // The map is published only after every locale has loaded.
        this.translations = Map.copyOf(loaded);
    }

    /** @return console text localized in the configured `language.console` message catalog. */
    public String console(String key) {
        // The config is read on every call, so a reloaded language.console applies at once.
        // Unsupported values still end up in en_US inside message.
        String configured = normalize(plugin.getConfig().getString("language.console", LocaleCatalog.FALLBACK));
        return message(configured, key);
    }

    /** Formats a console message, replacing {name} placeholders with their values. */
    public String console(String key, Map<String, ?> placeholders) {
        String value = console(key);
        for (Map.Entry<String, ?> placeholder : placeholders.entrySet()) {
            // Placeholders missing from the text are ignored, and a null value is inserted as
            // "null".
            value = value.replace("{" + placeholder.getKey() + "}", String.valueOf(placeholder.getValue()));
        }
        return value;
    }

    /**
     * @param locale requested translation; normalized and clamped to en_US when unsupported.
     * @return the translated text, falling back to en_US and then to the key itself.
     */
    public String message(String locale, String key) {
        // An unsupported or unloaded locale selects the en_US file.
        YamlConfiguration selected = translations.getOrDefault(normalize(locale), translations.get(FALLBACK_LOCALE));
        String value = selected == null ? null : selected.getString(key);
        if (value != null) {
            return value;
        }

        YamlConfiguration fallback = translations.get(FALLBACK_LOCALE);
        // If en_US also lacks the key, the key itself is returned.
        return fallback == null ? key : fallback.getString(key, key);
    }

    /** Formats a translated message, replacing {name} placeholders with their values. */
    public String message(String locale, String key, Map<String, ?> placeholders) {
        String value = message(locale, key);
        for (Map.Entry<String, ?> placeholder : placeholders.entrySet()) {
            value = value.replace("{" + placeholder.getKey() + "}", String.valueOf(placeholder.getValue()));
        }
        return value;
    }

    /**
     * @return the sender's client locale when enabled and supported, otherwise the configured default.
     */
    public String localeFor(CommandSender sender) {
        // Players not owned by the current thread are read from their snapshot instead of the live API.
        if (sender instanceof Player remote && !plugin.scheduler().owns(remote)) {
            // Without a snapshot the client locale is unknown, so the configured default applies
            // even when client locales are enabled.
            PlayerSnapshots.Snapshot snapshot = plugin.playerSnapshots().get(remote.getUniqueId());
            if (snapshot == null || !plugin.getConfig().getBoolean("language.use-client-locale", true)) {
                return LocaleCatalog.configured(plugin.getConfig().getString("language.default", FALLBACK_LOCALE));
            }
            return LocaleCatalog.forClient(snapshot.locale(),
                    plugin.getConfig().getString("language.default", FALLBACK_LOCALE));
        }
        // Players owned by this thread are read live.
        if (sender instanceof Player player && plugin.getConfig().getBoolean("language.use-client-locale", true)) {
            return LocaleCatalog.forClient(player.getLocale(),
                    plugin.getConfig().getString("language.default", FALLBACK_LOCALE));
        }
        // The console and other non-player senders always get the configured default.
        return LocaleCatalog.configured(plugin.getConfig().getString("language.default", FALLBACK_LOCALE));
    }

    private String normalize(String locale) {
        return LocaleCatalog.normalize(locale);
    }
}

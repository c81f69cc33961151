/*
 * Builds and wires LandWard's services when the plugin enables and tears them down when it
 * disables. onEnable runs in a fixed order: scheduler and player snapshots, then config merge and
 * locale, then storage and the land manager, then block protection, map and analytics
 * integrations, commands and listeners, and finally metrics and the update check. The other
 * classes reach these services through the accessors here, so each field holds one shared instance
 * for the plugin's lifetime. The remaining methods read and write config.yml (disabled worlds,
 * member and safe zone defaults, storage choice) and resync the map integrations after changes
 * that affect claims.
 */
package io.github.jalvito.landward;

import io.github.jalvito.landward.admin.AdminBypassListener;
import io.github.jalvito.landward.admin.AdminBypassService;
import io.github.jalvito.landward.blockprotection.ProtectionGui;
import io.github.jalvito.landward.blockprotection.ProtectionListener;
import io.github.jalvito.landward.blockprotection.ProtectionSelectionManager;
import io.github.jalvito.landward.blockprotection.ProtectionService;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.combat.CombatTagListener;
import io.github.jalvito.landward.combat.CombatTagService;
import io.github.jalvito.landward.command.ClaimAdminCommand;
import io.github.jalvito.landward.command.LandCommand;
import io.github.jalvito.landward.console.LandWardConsole;
import io.github.jalvito.landward.gui.AdminOwnerChangeListener;
import io.github.jalvito.landward.gui.ClaimAdminListener;
import io.github.jalvito.landward.gui.GuiCleanupListener;
import io.github.jalvito.landward.gui.LandFeaturesGui;
import io.github.jalvito.landward.gui.LandManagementListener;
import io.github.jalvito.landward.gui.LandMapListener;
import io.github.jalvito.landward.gui.LandRenameListener;
import io.github.jalvito.landward.integration.BlueMapIntegration;
import io.github.jalvito.landward.integration.Pl3xMapIntegration;
import io.github.jalvito.landward.integration.SquaremapIntegration;
import io.github.jalvito.landward.integration.WorldGuardIntegration;
import io.github.jalvito.landward.integration.placeholder.LandWardExpansion;
import io.github.jalvito.landward.integration.plan.PlanIntegration;
import io.github.jalvito.landward.locale.LocaleService;
import io.github.jalvito.landward.metrics.MetricsService;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.model.SafeZoneProfile;
import io.github.jalvito.landward.platform.PlatformScheduler;
import io.github.jalvito.landward.platform.PlayerMessages;
import io.github.jalvito.landward.platform.PlayerSnapshots;
import io.github.jalvito.landward.protection.ClaimBoundaryListener;
import io.github.jalvito.landward.protection.ClaimProtectionListener;
import io.github.jalvito.landward.protection.PvpAvailability;
import io.github.jalvito.landward.startup.StartupReporter;
import io.github.jalvito.landward.storage.LandStorage;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.storage.mysql.MySqlLandStorage;
import io.github.jalvito.landward.storage.sqlite.SqliteLandStorage;
import io.github.jalvito.landward.update.UpdateChecker;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lifecycle owner for LandWard's services and protection listeners.
 */
public final class LandWardPlugin extends JavaPlugin {
    private LocaleService localeService;
    private MetricsService metricsService;
    private LandWardConsole console;
    /**
     * Replaced at runtime by activateMigratedStorage, and closed last in onDisable after the
     * block-protection writer has drained.
     */
    private LandStorage storage;
    private LandManager landManager;
    private BlueMapIntegration blueMapIntegration;
    /**
     * Stays null unless the Plan integration is enabled in config and the Plan plugin is loaded,
     * so each use checks it first.
     */
    private PlanIntegration planIntegration;
    private SquaremapIntegration squaremapIntegration;
    private Pl3xMapIntegration pl3xMapIntegration;
    private CombatTagService combatTags;
    private AdminBypassService adminBypasses;
    private UpdateChecker updateChecker;
    private AdminOwnerChangeListener adminOwnerChangeListener;
    private PlatformScheduler scheduler;
    private PlayerSnapshots playerSnapshots;
    private PlayerMessages messages;
    private ProtectionService blockProtections;
    private ProtectionGui blockProtectionGui;
    private ProtectionSelectionManager protectionSelections;
    private LandFeaturesGui landFeaturesGui;
    /**
     * Only read by pvpAllowed, which asks it whether a WorldGuard region blocks PvP at a location.
     */
    private WorldGuardIntegration worldGuard;

    @Override
    public void onEnable() {
        // The scheduler and the snapshot cache come first because the snapshot capture for players
        // already online is routed through scheduler.player, one task per player.
        scheduler = new PlatformScheduler(this);
        playerSnapshots = new PlayerSnapshots();
        getServer().getPluginManager().registerEvents(playerSnapshots, this);
        for (Player player : getServer().getOnlinePlayers()) {
            scheduler.player(player, () -> playerSnapshots.capture(player));
        }
        messages = new PlayerMessages();
        // saveDefaultConfig writes the bundled file only when none exists, so the merge that
        // follows always has a file on disk to load and fill with new default keys.
        saveDefaultConfig();
        mergeNewConfigDefaults();
        console = new LandWardConsole(this);
        localeService = new LocaleService(this);
        localeService.initialize();
        // An unknown storage.type makes createStorage throw IllegalArgumentException here, which
        // aborts enabling before any command or later listener is registered.
        storage = createStorage(getConfig().getString("storage.type", "sqlite"));
        try {
            storage.initialize();
            // The land manager gets the member defaults from config when built and only loads
            // claims after storage.initialize succeeded; safe zones are set up after loading with
            // the allow-rule defaults.
            landManager = new LandManager(storage, playerMemberDefaults(), administrativeMemberDefaults());
            landManager.load();
            landManager.initializeSafeZones(safeZoneDefaults());
        } catch (StorageException exception) {
            // Wrapping the checked exception stops onEnable, leaving landManager and every later
            // field null for onDisable to skip.
            throw new IllegalStateException("LandWard storage could not be initialized", exception);
        }
        // Created even when block-protection.enabled is false: the land menus and member removal
        // call them.
        blockProtections = new ProtectionService(this, landManager);
        blockProtectionGui = new ProtectionGui(this, landManager, blockProtections);
        protectionSelections = new ProtectionSelectionManager(this, landManager, blockProtections, blockProtectionGui);
        // The menu and the selection manager refer to each other, so the selection manager is
        // handed to the menu after both exist.
        blockProtectionGui.selection(protectionSelections);
        getServer().getPluginManager().registerEvents(blockProtectionGui, this);
        getServer().getPluginManager().registerEvents(protectionSelections, this);
        getServer().getPluginManager().registerEvents(new ProtectionListener(this, landManager, blockProtections), this);
        blueMapIntegration = new BlueMapIntegration(this, landManager);
        squaremapIntegration = new SquaremapIntegration(this, landManager);
        pl3xMapIntegration = new Pl3xMapIntegration(this, landManager);
        combatTags = new CombatTagService(this);
        adminBypasses = new AdminBypassService();
        worldGuard = new WorldGuardIntegration(this);
        // Each map integration syncs once now and again through a delayed global task of 100,
        // which gives map plugins that come up later a second chance to receive the claims.
        blueMapIntegration.registerReadinessListener();
        blueMapIntegration.sync();
        squaremapIntegration.sync();
        pl3xMapIntegration.sync();
        scheduler.globalLater(this::syncMapIntegrations, 100);
        // Plan is only hooked when the config switch, default true, is on and the Plan plugin is
        // present; otherwise planIntegration stays null.
        if (getConfig().getBoolean("integrations.plan.enabled", true) && getServer().getPluginManager().getPlugin("Plan") != null) {
            planIntegration = new PlanIntegration(this, landManager);
            planIntegration.register();
        }
        if (getConfig().getBoolean("integrations.placeholderapi.enabled", true)
                && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new LandWardExpansion(this, landManager).register();
            console.info("PlaceholderAPI integration enabled: use %landward_<placeholder>%.", LandWardConsole.Tone.SUCCESS);
        }
        LandCommand landCommand = new LandCommand(this, landManager);
        PluginCommand command = getCommand("claim");
        // getCommand returns null when plugin.yml does not declare the command, and enabling fails
        // instead of leaving the command unhandled.
        if (command == null) {
            throw new IllegalStateException("The claim command is missing from plugin.yml");
        }
        command.setExecutor(landCommand);
        command.setTabCompleter(landCommand);
        PluginCommand adminCommand = getCommand("claimadmin");
        if (adminCommand == null) {
            throw new IllegalStateException("The claimadmin command is missing from plugin.yml");
        }
        ClaimAdminCommand claimAdminCommand = new ClaimAdminCommand(this, landManager);
        adminCommand.setExecutor(claimAdminCommand);
        adminCommand.setTabCompleter(claimAdminCommand);
        getServer().getPluginManager().registerEvents(
                new ClaimProtectionListener(this, landManager, combatTags, adminBypasses),
                this
        );
        getServer().getPluginManager().registerEvents(new AdminBypassListener(adminBypasses), this);
        getServer().getPluginManager().registerEvents(new ClaimBoundaryListener(this, landManager), this);
        getServer().getPluginManager().registerEvents(new CombatTagListener(combatTags), this);
        getServer().getPluginManager().registerEvents(new LandMapListener(this, landCommand, landManager), this);
        // One rename listener is shared by the land management and claim admin menus, so both
        // route renames through the same listener instance.
        LandRenameListener renameListener = new LandRenameListener(this, landManager, landCommand);
        getServer().getPluginManager().registerEvents(renameListener, this);
        getServer().getPluginManager().registerEvents(new LandManagementListener(this, landManager, renameListener), this);
        getServer().getPluginManager().registerEvents(new ClaimAdminListener(this, landManager, renameListener), this);
        landFeaturesGui = new LandFeaturesGui(this, landManager);
        getServer().getPluginManager().registerEvents(landFeaturesGui, this);
        getServer().getPluginManager().registerEvents(new GuiCleanupListener(), this);
        adminOwnerChangeListener = new AdminOwnerChangeListener(this, landManager);
        getServer().getPluginManager().registerEvents(adminOwnerChangeListener, this);
        metricsService = new MetricsService(this, landManager);
        metricsService.initialize();
        // The startup report is given the total claim count from the land manager loaded above.
        new StartupReporter(this).log(landManager.totalClaimCount());
        console.ready(localeService.console("plugin.enabled"));
        updateChecker = new UpdateChecker(this);
        updateChecker.check();
    }

    @Override
    public void onDisable() {
        // Fields assigned late in onEnable are null when it threw part way, which is why most
        // steps below check before acting.
        if (localeService != null) {
            console.info(localeService.console("plugin.disabled"), LandWardConsole.Tone.WARNING);
        }
        if (planIntegration != null) {
            planIntegration.unregister();
        }
        if (blueMapIntegration != null) {
            blueMapIntegration.unregisterReadinessListener();
        }
        if (metricsService != null) {
            metricsService.shutdown();
        }
        if (landFeaturesGui != null) {
            landFeaturesGui.shutdown();
        }
        if (protectionSelections != null) {
            protectionSelections.clear();
        }
        // Closed before the block-protection writer drains, so its queued call-backs do nothing.
        scheduler.close();
        playerSnapshots.clear();
        // The writer drains before the storage it writes to closes.
        if (blockProtections != null) {
            blockProtections.close();
        }
        // Storage closes last; a failure to close is logged as severe but does not stop the
        // disable.
        if (storage != null) {
            try {
                storage.close();
            } catch (StorageException exception) {
                getLogger().log(Level.SEVERE, "Could not close LandWard storage", exception);
            }
        }
    }

    /** Returns the scheduler that runs work on the main thread or Folia's region threads. */
    public PlatformScheduler scheduler() {
        return scheduler;
    }

    /** Returns the per-player chunk and locale cache readable from any thread. */
    public PlayerSnapshots playerSnapshots() {
        return playerSnapshots;
    }

    /** Returns the sender of chat components and action bars. */
    public PlayerMessages messages() {
        return messages;
    }

    /** Returns the personal block-protection service. */
    public ProtectionService blockProtections() {
        return blockProtections;
    }

    /** Returns the personal block-protection menus. */
    public ProtectionGui blockProtectionGui() {
        return blockProtectionGui;
    }

    /** Returns the land features menus (environment rules and warps). */
    public LandFeaturesGui landFeaturesGui() {
        return landFeaturesGui;
    }

    /** Returns the translation service used for user-facing text. */
    public LocaleService localeService() {
        return localeService;
    }

    /** Returns the metrics service registered at startup. */
    public MetricsService metricsService() {
        return metricsService;
    }

    /** Returns the shared console formatter. */
    public LandWardConsole console() {
        return console;
    }

    /** Returns the active storage implementation. */
    public LandStorage storage() {
        return storage;
    }

    /**
     * Swaps an already-open destination store into the land manager and updates the configured backend choice.
     *
     * @param replacement initialized storage containing the migrated claims
     * @param type configured storage type accepted by {@link #createStorage(String)}
     * @throws StorageException when the land manager cannot switch to the replacement
     */
    public void activateMigratedStorage(LandStorage replacement, String type) throws StorageException {
        // The land manager switches first, so if replaceStorage throws, the storage field, the
        // configured type and the old connection are all left as they were.
        LandStorage previous = storage;
        landManager.replaceStorage(replacement);
        storage = replacement;
        // The chosen type is written to config and saved so that the next start builds the same
        // backend through createStorage.
        getConfig().set("storage.type", type);
        saveConfig();
        syncMapIntegrations();
        // Passing the already active store as the replacement skips the close, which would
        // otherwise shut the store now in use.
        if (previous != replacement) {
            try {
                previous.close();
            } catch (StorageException exception) {
                // Closing the old store is best effort: the replacement is already active, so a
                // failure only logs a warning and the method returns normally.
                getLogger().warning("Migrated storage is active, but the previous connection could not close: "
                        + exception.getMessage());
            }
        }
    }

    /** Returns the combat tag registry. */
    public CombatTagService combatTags() {
        return combatTags;
    }

    /** Returns the administrative bypass service. */
    public AdminBypassService adminBypasses() {
        return adminBypasses;
    }

    /** Returns the update checker. */
    public UpdateChecker updateChecker() {
        return updateChecker;
    }

    /** Returns the admin owner-change listener. */
    public AdminOwnerChangeListener adminOwnerChangeListener() {
        return adminOwnerChangeListener;
    }

    /** Resyncs every available map integration and refreshes Plan analytics. */
    public void syncMapIntegrations() {
        // Map integrations are created in onEnable and Plan only when present, so each is checked
        // for null before it is synced or refreshed.
        if (blueMapIntegration != null) {
            blueMapIntegration.sync();
        }
        if (squaremapIntegration != null) {
            squaremapIntegration.sync();
        }
        if (pl3xMapIntegration != null) {
            pl3xMapIntegration.sync();
        }
        if (planIntegration != null) {
            planIntegration.refresh();
        }
    }

    /** Returns whether LandWard should be fully active in a world. */
    public boolean isLandWorld(World world) {
        // Matching is an exact, case-sensitive comparison of world names; for example a list
        // holding "world_nether" makes only that world return false.
        List<String> disabled = getConfig().getStringList("claims.disabled-worlds");
        return !disabled.contains(world.getName());
    }

    /** Enables or disables LandWard activity for one world and persists the choice. */
    public void setLandWorldEnabled(World world, boolean active) {
        // The stored list is copied into a new ArrayList before it is changed and then written
        // back with set.
        List<String> disabled = new ArrayList<>(getConfig().getStringList("claims.disabled-worlds"));
        // Enabling removes one matching entry; disabling adds the name only when it is not yet
        // listed, so disabling the same world twice leaves a single entry.
        if (active) {
            disabled.remove(world.getName());
        } else if (!disabled.contains(world.getName())) {
            disabled.add(world.getName());
        }
        getConfig().set("claims.disabled-worlds", disabled);
        // The explanatory comments on the key are set again before saving so they are written out
        // with the changed list.
        applyWorldConfigComments();
        saveConfig();
        // The map integrations resync so that claims in a newly disabled or enabled world are
        // updated on the maps.
        syncMapIntegrations();
    }

    /** Refreshes the Plan analytics integration when it is active. */
    public void refreshAnalyticsIntegration() {
        if (planIntegration != null) {
            planIntegration.refresh();
        }
    }

    /**
     * Reloads configuration, translations and member defaults, then resyncs the integrations.
     *
     * @return whether the reload succeeded
     */
    public boolean reloadLandWard() {
        // The steps run in order: reload the file, merge new defaults, reload translations, push
        // the new member defaults into the land manager, then resync the integrations.
        try {
            reloadConfig();
            mergeNewConfigDefaults();
            localeService.initialize();
            landManager.memberDefaults(playerMemberDefaults(), administrativeMemberDefaults());
            syncMapIntegrations();
            return true;
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Could not reload LandWard", exception);
            return false;
        }
    }

    /** Returns whether the safe zone's profile makes the rule public. */
    public boolean safeZoneAllows(UUID landId, SafeZoneProfile.Rule rule) {
        // A land with no safe zone profile has no public rules, so it returns false for every
        // rule.
        SafeZoneProfile profile = landManager.safeZone(landId);
        return profile != null && profile.publicRules().contains(rule);
    }

    /** Returns the rules that admin-claims.protection.allow-<rule> makes public in new safe zones. */
    public Set<SafeZoneProfile.Rule> safeZoneDefaults() {
        // Each rule reads its own config key with a default of false, so a missing key leaves that
        // rule private in new safe zones.
        Set<SafeZoneProfile.Rule> rules = EnumSet.noneOf(SafeZoneProfile.Rule.class);
        for (SafeZoneProfile.Rule rule : SafeZoneProfile.Rule.values()) {
            if (getConfig().getBoolean(rule.configKey(), false)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * Returns the safe zone's custom name or, when that is empty, the numbered default name. A zone
     * without a profile keeps its land name.
     */
    public String safeZoneLabel(Land zone, String locale) {
        // Lands without a safe zone profile fall back to their stored name.
        SafeZoneProfile profile = landManager.safeZone(zone.id());
        if (profile == null) {
            return zone.name();
        }
        // For example, a profile numbered 3 with an empty custom name gets the localized
        // gui.safe-zone-default-name message with its number placeholder filled by 3.
        return profile.customName().isEmpty()
                ? localeService.message(locale, "gui.safe-zone-default-name", Map.of("number", profile.number()))
                : profile.customName();
    }

    /** Returns the name players see: the label for a safe zone, the land's own name otherwise. */
    public String landName(Land land, String locale) {
        // Administrative lands are shown through safeZoneLabel; player lands keep their stored
        // name.
        return landManager.isAdministrative(land) ? safeZoneLabel(land, locale) : land.name();
    }

    /** Returns whether both the world and WorldGuard allow PvP at the location. */
    public boolean pvpAllowed(Location location) {
        // The world's own PvP flag is passed as a value, while the WorldGuard region check is
        // wrapped in a supplier and left to PvpAvailability to call.
        return PvpAvailability.allowed(location.getWorld().getPVP(), () -> worldGuard.blocksPvp(location));
    }

    private MemberPermissions playerMemberDefaults() {
        return memberDefaults("player-claims.member-rights");
    }

    private MemberPermissions administrativeMemberDefaults() {
        return memberDefaults("admin-claims.member-rights");
    }

    /**
     * Each of build, containers and entities defaults to true when absent; for example the player
     * build right is read from player-claims.member-rights.build.
     */
    private MemberPermissions memberDefaults(String path) {
        return new MemberPermissions(
                getConfig().getBoolean(path + ".build", true),
                getConfig().getBoolean(path + ".containers", true),
                getConfig().getBoolean(path + ".entities", true)
        );
    }
    /** Chooses the configured embedded or server-shared persistence implementation. */
    public LandStorage createStorage(String requestedType) {
        // A null type falls back to sqlite; otherwise the value is trimmed and compared
        // case-insensitively, so " MySQL " selects MySQL storage.
        String type = requestedType == null ? "sqlite" : requestedType.trim();
        if (type.equalsIgnoreCase("sqlite")) {
            // The embedded store is a single database file, landward.db, inside the plugin's data
            // folder.
            return new SqliteLandStorage(getDataFolder().toPath().resolve("landward.db"));
        }
        if (type.equalsIgnoreCase("mysql")) {
            // Each connection setting has a default when absent: localhost, port 3306, database
            // landward, user minecraft, an empty password, no SSL and a pool of 10.
            return new MySqlLandStorage(
                    getConfig().getString("storage.mysql.host", "localhost"),
                    getConfig().getInt("storage.mysql.port", 3306),
                    getConfig().getString("storage.mysql.database", "landward"),
                    getConfig().getString("storage.mysql.username", "minecraft"),
                    getConfig().getString("storage.mysql.password", ""),
                    getConfig().getBoolean("storage.mysql.ssl", false),
                    getConfig().getInt("storage.mysql.pool-size", 10)
            );
        }
        // Any other value, including an empty string after trimming, is rejected.
        throw new IllegalArgumentException("Unsupported storage.type: " + type + ". Use sqlite or mysql.");
    }

    /**
     * Rewrites config.yml from the bundled defaults while keeping every value the existing file already sets.
     */
    private void mergeNewConfigDefaults() {
        try (InputStream resource = getResource("config.yml")) {
            // Without a bundled config.yml there are no defaults to merge, so the file on disk is
            // left untouched.
            if (resource == null) {
                return;
            }
            File configFile = new File(getDataFolder(), "config.yml");
            // A file that can't be read throws here, so it is left as it is rather than overwritten.
            YamlConfiguration existing = new YamlConfiguration();
            existing.load(configFile);
            YamlConfiguration bundled = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(resource, StandardCharsets.UTF_8)
            );
            // Every value of the existing file is kept, also under keys the bundled defaults lack.
            for (String path : existing.getKeys(true)) {
                if (!existing.isConfigurationSection(path)) {
                    bundled.set(path, existing.get(path));
                }
            }
            // The version key is always set to the running plugin's version, even when the
            // existing file held another value.
            bundled.set("plugin-version", getDescription().getVersion());
            bundled.save(configFile);
            // Remove the leftover defaults snapshot file.
            Files.deleteIfExists(new File(getDataFolder(), ".config-defaults.yml").toPath());
            // The config is reloaded so that getConfig returns the merged file instead of the copy
            // loaded before the rewrite.
            reloadConfig();
        } catch (Exception exception) {
            getLogger().warning("Could not merge new LandWard config defaults: " + exception.getMessage());
        }
    }

    private void applyWorldConfigComments() {
        // setComments attaches these comment lines to the disabled-worlds key in the configuration
        // being saved.
        getConfig().setComments("claims.disabled-worlds", List.of(
                "World names where LandWard is fully inactive. Every other world is active.",
                "Example world: LandWard is disabled in this world until you remove it from this list."
        ));
    }
}

/*
 * Dispatches the plugin's player command and its tab completion. Help and update work for any
 * sender, while every other subcommand needs a player and mostly opens the management menu or the
 * map GUI. Creating a land, claiming a chunk and unclaiming share a run of checks (world enabled,
 * vanilla spawn protection, WorldGuard, then payment) before LandManager is called. A charge is
 * taken up front and refunded when the manager reports a non-success status or throws
 * StorageException. Each outgoing line goes through message and decorate, and the asynchronous
 * update work returns to the plugin scheduler before it talks to the sender.
 */
package io.github.jalvito.landward.command;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.economy.ExperiencePayments;
import io.github.jalvito.landward.economy.VaultPayments;
import io.github.jalvito.landward.gui.LandManagementGui;
import io.github.jalvito.landward.gui.LandMapGui;
import io.github.jalvito.landward.integration.VanillaSpawnProtectionIntegration;
import io.github.jalvito.landward.integration.WorldGuardIntegration;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.platform.MessageText;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.update.UpdateChecker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LandCommand implements CommandExecutor, TabCompleter {
    /**
     * Only these five words are offered as completions, although onCommand also accepts claim,
     * list and the menu-redirect words.
     */
    private static final List<String> ROOT_COMPLETIONS = List.of("help", "info", "menu", "bypass", "update");

    private final LandWardPlugin plugin;
    private final LandManager landManager;
    private final WorldGuardIntegration worldGuard;
    private final VanillaSpawnProtectionIntegration vanillaSpawnProtection;

    public LandCommand(final LandWardPlugin plugin, final LandManager landManager) {
        this.plugin = plugin;
        this.landManager = landManager;
        // Both integrations are built once per command instance and reused for every claim check.
        this.worldGuard = new WorldGuardIntegration(plugin);
        this.vanillaSpawnProtection = new VanillaSpawnProtectionIntegration();
    }

    /**
     * Help and update are tested before the player check so the console can use them, but only as
     * the single argument. Something like "help x" falls through to the player path. Every branch
     * returns true, so Bukkit never prints the command's usage line.
     */
    @Override
    public boolean onCommand(
        final @NotNull CommandSender sender,
        final @NotNull Command command,
        final @NotNull String label,
        final @NotNull String[] arguments
    ) {
        if (arguments.length == 1 && arguments[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        if (arguments.length == 1 && arguments[0].equalsIgnoreCase("update")) {
            stageUpdate(sender);
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(message(sender, "general.player-only"));
            return true;
        }
        // With no arguments a player gets the main management menu.
        if (arguments.length == 0) {
            return menu(player);
        }
        // Subcommands match case-insensitively through Locale.ROOT. Create, unclaim, rename, add,
        // remove and rights ignore their extra arguments and only open the menu.
        return switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "menu" -> menu(player);
            case "claim", "list" -> list(player);
            case "create", "unclaim", "rename", "add", "remove", "rights" -> menu(player);
            case "info" -> info(player);
            case "bypass" -> adminBypass(player);
            default -> {
                sender.sendMessage(message(sender, "general.unknown-command"));
                yield true;
            }
        };
    }

    /**
     * Completes only the first argument. Bypass is hidden without landward.bypass and update
     * without landward.admin. For example, typing "b" offers ["bypass"] to a bypass holder and an
     * empty list to anyone else.
     */
    @Override
    public @Nullable List<String> onTabComplete(
        final @NotNull CommandSender sender,
        final @NotNull Command command,
        final @NotNull String alias,
        final @NotNull String[] arguments
    ) {
        if (arguments.length != 1) {
            return List.of();
        }
        final String prefix = arguments[0].toLowerCase(Locale.ROOT);
        return ROOT_COMPLETIONS.stream()
            .filter(completion -> !completion.equals("bypass") || sender.hasPermission("landward.bypass"))
            .filter(completion -> !completion.equals("update") || sender.hasPermission("landward.admin"))
            .filter(completion -> completion.startsWith(prefix))
            .toList();
    }

    /**
     * The version placeholder comes from the plugin description. The admin bypass line is added
     * only for holders of landward.bypass.
     */
    private void sendHelp(final CommandSender sender) {
        sender.sendMessage(message(sender, "command.header", Map.of("version", plugin.getDescription().getVersion())));
        sender.sendMessage(message(sender, "command.description"));
        sender.sendMessage(message(sender, "command.help"));
        sender.sendMessage(message(sender, "command.help-list"));
        sender.sendMessage(message(sender, "command.help-menu"));
        if (sender.hasPermission("landward.bypass")) {
            sender.sendMessage(message(sender, "command.help-admin-bypass"));
        }
    }

    /**
     * toggle returns the new state for this player's UUID, and that state picks the enabled or
     * disabled message.
     */
    private boolean adminBypass(final Player player) {
        if (!player.hasPermission("landward.bypass")) {
            player.sendMessage(message(player, "general.no-permission"));
            return true;
        }
        final boolean enabled = plugin.adminBypasses().toggle(player.getUniqueId());
        player.sendMessage(message(player, enabled ? "admin-bypass.enabled" : "admin-bypass.disabled"));
        return true;
    }

    /**
     * Requires landward.admin. The start callback and the completion handler both hop back through
     * scheduler().sender, so messages reach the sender on its own thread context.
     */
    private void stageUpdate(final CommandSender sender) {
        if (!sender.hasPermission("landward.admin")) {
            sender.sendMessage(message(sender, "general.no-permission"));
            return;
        }
        sender.sendMessage(message(sender, "updates.checking"));
        plugin.updateChecker().stageLatestRelease(
                version -> plugin.scheduler().sender(sender, () -> sender.sendMessage(
                    message(sender, "updates.stage-started", Map.of("version", version))
                ))
            )
            .whenComplete((result, error) -> {
                // Once the plugin is disabled its scheduler can no longer be used, so the result
                // is dropped.
                if (!plugin.isEnabled()) { return; }
                plugin.scheduler().sender(sender, () -> {
                    // A player who logged out while the download ran gets nothing. Console senders
                    // always pass this test.
                    if (sender instanceof Player target && !target.isOnline()) { return; }
                    if (error == null && result != null && result.success()) {
                        sender.sendMessage(message(sender, "updates.stage-complete", Map.of("file", result.stagedFile().toString())));
                        return;
                    }
                    // On failure, the checker's current status separates "already latest" and
                    // "nothing to stage" from a real download failure.
                    final UpdateChecker.UpdateStatus status = plugin.updateChecker().status();
                    if (status.state() == UpdateChecker.State.LATEST) {
                        sender.sendMessage(message(
                            sender,
                            "updates.up-to-date",
                            Map.of("version", plugin.getDescription().getVersion())
                        ));
                        return;
                    }
                    // A missing asset means no downloadable file exists, which is reported the
                    // same way as disabled or unavailable checking.
                    if (status.state() == UpdateChecker.State.DISABLED
                        || status.state() == UpdateChecker.State.UNAVAILABLE
                        || status.asset() == null) {
                        sender.sendMessage(message(sender, "updates.stage-unavailable"));
                        return;
                    }
                    // The reason is itself a localized message. result.detail is used as its key
                    // only when there was no exception and the detail begins with
                    // "updates.failure-". In every other case the generic download failure key is
                    // used.
                    sender.sendMessage(
                        message(
                            sender,
                            "updates.stage-failed",
                            Map.of(
                                "reason",
                                plugin.localeService().message(
                                    plugin.localeService().localeFor(sender),
                                    error == null && result != null && result.detail().startsWith("updates.failure-")
                                        ? result.detail()
                                        : "updates.failure-download"
                                )
                            )
                        )
                    );
                });
            });
    }

    /**
     * Joins every argument after the first with single spaces into the land name. For example,
     * ["create","My","Farm"] gives "My Farm".
     */
    private boolean create(final Player player, final String[] arguments) throws StorageException {
        if (arguments.length < 2) {
            player.sendMessage(message(player, "land.create-usage"));
            return true;
        }
        return create(player, String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length)));
    }

    /**
     * Entry point for the GUI, which supplies the name directly.
     */
    public boolean createFromMenu(final Player player, final String name) throws StorageException {
        return create(player, name);
    }

    /**
     * Claims the player's current chunk as the first chunk of a new land. The checks run from
     * cheapest to costliest, and payment comes last so a blocked claim never charges.
     */
    private boolean create(final Player player, final String name) throws StorageException {
        if (!worldEnabled(player)) {
            player.sendMessage(message(player, "claim.world-disabled"));
            return true;
        }
        // Vanilla spawn protection is consulted unless the config key is explicitly false, because
        // it defaults to true.
        if (plugin.getConfig().getBoolean("integrations.vanilla-spawn-protection.enabled", true)
            && vanillaSpawnProtection.blocksClaim(position(player))) {
            player.sendMessage(message(player, "claim.spawn-protected"));
            return true;
        }
        if (worldGuard.blocksClaim(player.getWorld(), position(player))) {
            player.sendMessage(message(player, "claim.worldguard-protected"));
            return true;
        }
        // charge withdraws immediately when the player can pay. A rejected charge carries its own
        // message key and cost.
        final PaymentCharge charge = charge(player);
        if (!charge.paid()) {
            player.sendMessage(message(player, charge.messageKey(), Map.of("cost", charge.cost())));
            return true;
        }
        final LandManager.CreateResult result;
        // If storage fails, the charge is refunded before the exception is rethrown, so the player
        // is not out of pocket for a failed write.
        try {
            result = landManager.create(player.getUniqueId(), name, position(player));
        } catch (final StorageException exception) {
            charge.refund(player);
            throw exception;
        }
        // The switch has no default, so adding a CreateStatus constant will stop this from
        // compiling until it is mapped.
        final String key = switch (result.status()) {
            case CREATED -> "land.created";
            case INVALID_NAME -> "land.invalid-name";
            case ALREADY_OWNER -> "land.already-owner";
            case NAME_TAKEN -> "land.name-taken";
            case CHUNK_ALREADY_CLAIMED -> "land.chunk-already-claimed";
        };
        // Uses the stored land's localized name when the manager returns a land, and otherwise the
        // name the player asked for.
        player.sendMessage(message(player, key, Map.of("name", result.land() == null ? name : plugin.landName(result.land(), plugin.localeService().localeFor(player)))));
        // Each outcome other than CREATED refunds, and only a successful creation announces the
        // payment and resyncs map integrations.
        if (result.status() != LandManager.CreateStatus.CREATED) {
            charge.refund(player);
        } else {
            announceCharge(player, charge);
            plugin.syncMapIntegrations();
        }
        return true;
    }

    public boolean claimFromMenu(final Player player, final ChunkPosition position) throws StorageException {
        return claim(player, position);
    }

    /**
     * Claims an explicit chunk, which may differ from the one the player stands in, and adds it to
     * the player's land.
     */
    private boolean claim(final Player player, final ChunkPosition position) throws StorageException {
        if (!worldEnabled(player)) {
            player.sendMessage(message(player, "claim.world-disabled"));
            return true;
        }

        if (plugin.getConfig().getBoolean("integrations.vanilla-spawn-protection.enabled", true)
            && vanillaSpawnProtection.blocksClaim(position)) {
            player.sendMessage(message(player, "claim.spawn-protected"));
            return true;
        }

        if (worldGuard.blocksClaim(player.getWorld(), position)) {
            player.sendMessage(message(player, "claim.worldguard-protected"));
            return true;
        }

        // The chunk limit defaults to 25. It is read before charging so the same value goes to the
        // manager and to the limit placeholder.
        final int maximum = plugin.getConfig().getInt("claims.maximum-chunks-per-land", 25);
        final PaymentCharge charge = charge(player);
        if (!charge.paid()) {
            player.sendMessage(message(player, charge.messageKey(), Map.of("cost", charge.cost())));
            return true;
        }
        // Adjacency is required unless the config disables it.
        final boolean adjacent = plugin.getConfig().getBoolean("claims.require-adjacent-chunks", true);
        final LandManager.ClaimResult result;
        // Same rule as create: refund on StorageException, then rethrow.
        try {
            result = landManager.claim(player.getUniqueId(), position, maximum, adjacent);
        } catch (final StorageException exception) {
            charge.refund(player);
            throw exception;
        }
        final String key = switch (result.status()) {
            case CLAIMED -> "claim.claimed";
            case NO_LAND -> "claim.no-land";
            case ALREADY_YOURS -> "claim.already-yours";
            case ALREADY_CLAIMED -> "claim.already-claimed";
            case LIMIT_REACHED -> "claim.limit-reached";
            case NOT_ADJACENT -> "claim.not-adjacent";
        };
        // "-" stands in for the name when no land was returned. count and limit let a
        // limit-reached message show, for example, 25 of 25.
        player.sendMessage(
            message(
                player,
                key,
                Map.of(
                    "name",
                    result.land() == null ? "-" : plugin.landName(result.land(), plugin.localeService().localeFor(player)),
                    "count",
                    result.claimCount(),
                    "limit",
                    maximum
                )
            )
        );
        // Only CLAIMED keeps the payment, and every other status refunds it.
        if (result.status() != LandManager.ClaimStatus.CLAIMED) {
            charge.refund(player);
        } else {
            announceCharge(player, charge);
            plugin.syncMapIntegrations();
        }
        return true;
    }

    /**
     * Unclaims the chunk the player is standing in, without an expected land id.
     */
    private boolean unclaim(final Player player) throws StorageException {
        return unclaim(player, position(player));
    }

    /**
     * Records which land owns the chunk right now. If the chunk is unowned the id is null, and the
     * call takes the plain unclaim path.
     */
    public boolean unclaimFromMenu(final Player player, final ChunkPosition position) throws StorageException {
        final UUID expectedLandId = landManager.landAt(position).map(Land::id).orElse(null);
        return unclaimFromMenu(player, position, expectedLandId);
    }

    /**
     * The expected id lets the manager reject the request when the chunk's owner changed after the
     * map was drawn.
     */
    public boolean unclaimFromMenu(
        final Player player,
        final ChunkPosition position,
        final UUID expectedLandId
    ) throws StorageException {
        return unclaim(player, position, expectedLandId);
    }

    private boolean unclaim(final Player player, final ChunkPosition position) throws StorageException {
        return unclaim(player, position, null);
    }

    /**
     * Unclaiming costs nothing, so there is no charge or refund here. A combat tag stops the
     * player from giving up claims before the manager is reached.
     */
    private boolean unclaim(
        final Player player,
        final ChunkPosition position,
        final UUID expectedLandId
    ) throws StorageException {
        if (plugin.combatTags().blocksClaimAbandon(player)) {
            player.sendMessage(message(player, "combat.claim-abandon-blocked"));
            return true;
        }
        // A null expected id uses plain unclaim, and any other value uses the map variant that
        // checks the land id.
        final LandManager.UnclaimResult result = expectedLandId == null
            ? landManager.unclaim(player.getUniqueId(), position)
            : landManager.unclaimFromMap(player.getUniqueId(), position, expectedLandId);
        final String key = switch (result.status()) {
            case UNCLAIMED_SUCCESS -> "claim.unclaimed-success";
            case NO_LAND -> "claim.no-land";
            case UNCLAIMED -> "claim.unclaimed";
            case NOT_YOURS -> "claim.not-yours";
            case LAST_CHUNK -> "claim.last-chunk";
        };
        player.sendMessage(
            message(
                player,
                key,
                Map.of("name", result.land() == null ? "-" : plugin.landName(result.land(), plugin.localeService().localeFor(player)), "count", result.claimCount())
            )
        );
        // Only UNCLAIMED_SUCCESS resyncs the map integrations. UNCLAIMED maps to its own message
        // key and does not trigger a resync.
        if (result.status() == LandManager.UnclaimStatus.UNCLAIMED_SUCCESS) {
            plugin.syncMapIntegrations();
        }
        return true;
    }

    /**
     * Sends "checking" straight away, then refreshes the update status asynchronously and builds
     * the info output on the player's scheduler. The method returns true before the refresh has
     * finished.
     */
    private boolean info(final Player player) {
        player.sendMessage(message(player, "updates.checking"));
        plugin.updateChecker().refresh().thenAccept(status -> {
            if (!plugin.isEnabled()) { return; }
            plugin.scheduler().player(player, () -> {
                if (!player.isOnline()) { return; }
                // The clickable staging option is shown only when a newer release exists, it has a
                // downloadable asset, and the player holds landward.admin.
                plugin.messages().chat(player, MessageText.info(
                    message(player, "command.header", Map.of("version", plugin.getDescription().getVersion())),
                    updateStatus(player, status),
                    status.state() == UpdateChecker.State.OUTDATED
                        && status.asset() != null
                        && player.hasPermission("landward.admin"),
                    plugin.localeService().message(plugin.localeService().localeFor(player), "updates.stage-info-click")
                ));
                plugin.messages().chat(player, MessageText.link(
                    ChatColor.GOLD + "LandWard " + ChatColor.DARK_GRAY + "» "
                        + ChatColor.WHITE + "Maker: " + ChatColor.AQUA + "ExampleMaker",
                    "https://maker.example"
                ));
            });
        });
        return true;
    }

    /**
     * Builds the colored suffix shown after the header. UNAVAILABLE and DISABLED add nothing, and
     * the other states use localized text except LATEST.
     */
    private String updateStatus(final Player player, final UpdateChecker.UpdateStatus status) {
        final String locale = plugin.localeService().localeFor(player);
        return switch (status.state()) {
            case LATEST -> ChatColor.GREEN + " (Latest)";
            case OUTDATED -> outdatedStatus(player, locale, status);
            case STAGING -> ChatColor.YELLOW + " (" + plugin.localeService().message(locale, "updates.stage-info-staging") + ")";
            case STAGED -> ChatColor.GREEN + " (" + plugin.localeService().message(locale, "updates.stage-info-staged") + ")";
            case CHECKING -> ChatColor.YELLOW + " (" + plugin.localeService().message(locale, "updates.checking") + ")";
            case UNAVAILABLE, DISABLED -> "";
        };
    }

    /**
     * Shows the latest known version beside an outdated marker.
     */
    private String outdatedStatus(final Player player, final String locale, final UpdateChecker.UpdateStatus status) {
        return ChatColor.RED + " (Outdated: " + status.latestVersion() + ")";
    }

    /**
     * A new GUI instance is built for every call, so no GUI state survives between opens.
     */
    private boolean list(final Player player) {
        new LandMapGui(plugin, landManager).open(player);
        return true;
    }

    private boolean menu(final Player player) {
        new LandManagementGui(plugin, landManager).openMain(player);
        return true;
    }

    /**
     * Renames the land owned by the sender, chosen by the player's UUID and not by position, using
     * the joined arguments as the new name. Unlike create and claim, the name placeholder uses the
     * stored raw name rather than plugin.landName.
     */
    private boolean rename(final Player player, final String[] arguments) throws StorageException {
        if (arguments.length < 2) {
            player.sendMessage(message(player, "land.rename-usage"));
            return true;
        }
        final LandManager.RenameResult result = landManager.rename(
            player.getUniqueId(),
            String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length))
        );
        final String key = switch (result.status()) {
            case RENAMED -> "land.renamed";
            case UNCHANGED -> "land.rename-unchanged";
            case NO_LAND -> "claim.no-land";
            case INVALID_NAME -> "land.invalid-name";
            case NAME_TAKEN -> "land.name-taken";
        };
        player.sendMessage(message(player, key, Map.of("name", result.land() == null ? "-" : result.land().name())));
        if (result.status() == LandManager.RenameStatus.RENAMED) {
            plugin.syncMapIntegrations();
        }
        return true;
    }

    /**
     * Analytics are refreshed only when membership actually changed. Statuses with no specific
     * mapping fall to the storage-error message.
     */
    private boolean addMember(final Player player, final String[] arguments) throws StorageException {
        final Player target = onlineTarget(player, arguments, "land.member-usage");
        if (target == null) { return true; }
        final LandManager.MemberResult result = landManager.addMember(player.getUniqueId(), target.getUniqueId());
        if (result.status() == LandManager.MemberStatus.ADDED) {
            plugin.refreshAnalyticsIntegration();
        }
        final String key = switch (result.status()) {
            case ADDED -> "land.member-added";
            case NO_LAND -> "claim.no-land";
            case CANNOT_ADD_OWNER -> "land.member-owner";
            case ALREADY_MEMBER -> "land.member-already";
            default -> "general.storage-error";
        };
        player.sendMessage(message(player, key, Map.of("player", target.getName())));
        return true;
    }

    /**
     * Mirrors addMember: refresh only on REMOVED, and send unmapped statuses to the storage-error
     * key.
     */
    private boolean removeMember(final Player player, final String[] arguments) throws StorageException {
        final Player target = onlineTarget(player, arguments, "land.member-usage");
        if (target == null) { return true; }
        final LandManager.MemberResult result = landManager.removeMember(player.getUniqueId(), target.getUniqueId());
        if (result.status() == LandManager.MemberStatus.REMOVED) {
            plugin.refreshAnalyticsIntegration();
        }
        final String key = switch (result.status()) {
            case NO_LAND -> "claim.no-land";
            case REMOVED -> "land.member-removed";
            case NOT_MEMBER -> "land.member-not-found";
            default -> "general.storage-error";
        };
        player.sendMessage(message(player, key, Map.of("player", target.getName())));
        return true;
    }

    /**
     * Expects exactly four arguments, such as ["rights", name, permission, "on"]. The target must
     * be online, because it is resolved with an exact name match.
     */
    private boolean updateRights(final Player player, final String[] arguments) throws StorageException {
        if (arguments.length != 4) {
            player.sendMessage(message(player, "land.rights-usage"));
            return true;
        }
        final Player target = Bukkit.getPlayerExact(arguments[1]);
        if (target == null) {
            player.sendMessage(message(player, "land.player-not-online"));
            return true;
        }
        final MemberPermissions.Permission permission;
        try {
            // The permission word is uppercased and matched against the enum constant names. An
            // unknown word causes valueOf to throw, which shows the usage message.
            permission = MemberPermissions.Permission.valueOf(arguments[2].toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException exception) {
            player.sendMessage(message(player, "land.rights-usage"));
            return true;
        }
        // "on" or "true" enables and "off" or "false" disables, all case-insensitive. Any other
        // word, such as "yes", leaves enabled false, fails the second test and shows the usage
        // message.
        final boolean enabled = arguments[3].equalsIgnoreCase("on") || arguments[3].equalsIgnoreCase("true");
        if (!enabled && !arguments[3].equalsIgnoreCase("off") && !arguments[3].equalsIgnoreCase("false")) {
            player.sendMessage(message(player, "land.rights-usage"));
            return true;
        }
        final LandManager.MemberResult result = landManager.updateMemberPermission(
            player.getUniqueId(),
            target.getUniqueId(),
            permission,
            enabled
        );
        // Only a real permission change refreshes analytics.
        if (result.status() == LandManager.MemberStatus.PERMISSION_UPDATED) {
            plugin.refreshAnalyticsIntegration();
        }
        final String key = switch (result.status()) {
            case NO_LAND -> "claim.no-land";
            case NOT_MEMBER -> "land.member-not-found";
            case PERMISSION_UPDATED -> "land.rights-updated";
            default -> "general.storage-error";
        };
        player.sendMessage(
            message(
                player,
                key,
                Map.of(
                    "player",
                    target.getName(),
                    "permission",
                    permission.name().toLowerCase(Locale.ROOT),
                    "state",
                    enabled ? "on" : "off"
                )
            )
        );
        return true;
    }

    /**
     * Returns null after already messaging the player, either for a wrong argument count or for an
     * offline name, so callers just stop.
     */
    private Player onlineTarget(final Player player, final String[] arguments, final String usageKey) {
        if (arguments.length != 2) {
            player.sendMessage(message(player, usageKey));
            return null;
        }
        final Player target = Bukkit.getPlayerExact(arguments[1]);
        if (target == null) {
            player.sendMessage(message(player, "land.player-not-online"));
        }
        return target;
    }

    /**
     * Builds the chunk position from the world UID and the chunk coordinates of the player's
     * current location.
     */
    private ChunkPosition position(final Player player) {
        return new ChunkPosition(
            player.getWorld().getUID(),
            player.getLocation().getChunk().getX(),
            player.getLocation().getChunk().getZ()
        );
    }

    private boolean worldEnabled(final Player player) {
        return plugin.isLandWorld(player.getWorld());
    }

    /**
     * Missing config falls back to free claiming.
     */
    private String paymentMode() {
        return plugin.getConfig().getString("payments.mode", "free");
    }

    /**
     * Built fresh each time so a config reload takes effect. The cost per chunk defaults to 150
     * experience points.
     */
    private ExperiencePayments payments() {
        return new ExperiencePayments(plugin.getConfig().getInt("payments.experience-points-per-chunk", 150));
    }

    /**
     * The mode is compared case-insensitively. In experience and vault modes the money or
     * experience is withdrawn here, before any claim is attempted, so every later failure path
     * must call refund.
     */
    private PaymentCharge charge(final Player player) {
        final String mode = paymentMode().toLowerCase(Locale.ROOT);
        if (mode.equals("free")) {
            return PaymentCharge.free();
        }
        if (mode.equals("experience")) {
            final ExperiencePayments payments = payments();
            if (!payments.canAfford(player)) {
                return PaymentCharge.rejected("claim.not-enough-xp", payments.cost());
            }
            payments.withdraw(player);
            return PaymentCharge.experience(payments);
        }
        if (mode.equals("vault")) {
            // The money cost per chunk defaults to 100.0.
            final VaultPayments payments = new VaultPayments(
                plugin.getConfig().getDouble("payments.vault-money-per-chunk", 100.0)
            );
            // Vault availability is checked before affordability, so a missing economy is reported
            // as unavailable rather than as a lack of money.
            if (!payments.isAvailable()) {
                return PaymentCharge.rejected("claim.vault-unavailable", payments.cost());
            }
            if (!payments.canAfford(player)) {
                return PaymentCharge.rejected("claim.not-enough-money", payments.cost());
            }
            // Withdrawal can still fail after canAfford passed, and that case is reported
            // separately.
            if (!payments.withdraw(player)) {
                return PaymentCharge.rejected("claim.payment-failed", payments.cost());
            }
            return PaymentCharge.vault(payments);
        }
        // An unrecognized mode logs a warning on every claim attempt and charges nothing.
        plugin.getLogger().warning("Unknown payments.mode '" + mode + "'; treating claims as free.");
        return PaymentCharge.free();
    }

    /**
     * A free charge has neither payment set, so nothing is announced for it.
     */
    private void announceCharge(final Player player, final PaymentCharge charge) {
        if (charge.experience() != null) {
            player.sendMessage(message(player, "claim.paid-xp", Map.of("cost", charge.cost())));
        } else if (charge.vault() != null) {
            player.sendMessage(message(player, "claim.paid-money", Map.of("cost", charge.cost())));
        }
    }

    /**
     * Resolves the sender's locale, looks up the key, and then decorates the text.
     */
    private String message(final CommandSender sender, final String key) {
        return decorate(
            sender,
            key,
            plugin.localeService().message(plugin.localeService().localeFor(sender), key)
        );
    }

    /**
     * Same as the two-argument form, with placeholders filled in by the locale service.
     */
    private String message(final CommandSender sender, final String key, final Map<String, ?> placeholders) {
        return decorate(
            sender,
            key,
            plugin.localeService().message(plugin.localeService().localeFor(sender), key, placeholders)
        );
    }

    /**
     * Console and other non-player senders get the bare text. Players get a fixed brand prefix
     * followed by a color code picked by key: one for the listed success keys, another for the
     * listed failure keys, and a default for everything else.
     */
    private String decorate(final CommandSender sender, final String key, final String text) {
        if (!(sender instanceof Player)) { return text; }
        final String color = switch (key) {
            case "land.created", "claim.claimed", "claim.unclaimed-success", "land.member-added",
                "land.member-removed", "land.rights-updated", "land.renamed", "land.rename-unchanged" -> "§a";
            case "general.no-permission", "general.storage-error", "general.unknown-command",
                "claim.no-land", "claim.already-yours", "claim.already-claimed", "claim.limit-reached",
                "claim.not-adjacent", "claim.world-disabled", "claim.worldguard-protected",
                "claim.spawn-protected", "claim.not-yours",
                "claim.last-chunk", "claim.not-enough-xp", "claim.not-enough-money",
                "claim.vault-unavailable", "claim.payment-failed", "combat.claim-abandon-blocked" -> "§c";
            default -> "§f";
        };
        return "§6§lLand§b§lWard §8> §r" + color + text;
    }

    /**
     * Result of a payment attempt. A non-null messageKey means the attempt was rejected and
     * nothing was taken. Otherwise at most one of experience and vault is set, recording what must
     * be returned on refund.
     */
    private record PaymentCharge(
        ExperiencePayments experience,
        VaultPayments vault,
        String messageKey,
        double cost
    ) {
        /**
         * Free charges have no payment, so a refund does nothing for them.
         */
        static PaymentCharge free() {
            return new PaymentCharge(null, null, null, 0.0);
        }

        /**
         * Keeps the cost so the rejection message can show the price.
         */
        static PaymentCharge rejected(final String messageKey, final double cost) {
            return new PaymentCharge(null, null, messageKey, cost);
        }

        /**
         * Cost is copied from the payment so that announceCharge and refund use the same amount.
         */
        static PaymentCharge experience(final ExperiencePayments payments) {
            return new PaymentCharge(payments, null, null, payments.cost());
        }

        static PaymentCharge vault(final VaultPayments payments) {
            return new PaymentCharge(null, payments, null, payments.cost());
        }

        /**
         * Free and successfully withdrawn charges both count as paid.
         */
        boolean paid() {
            return messageKey == null;
        }

        /**
         * Experience is returned as raw experience points equal to the cost, and vault refunds go
         * back through the payment object. Free and rejected charges return nothing.
         */
        void refund(final Player player) {
            if (experience != null) {
                player.giveExp(experience.cost());
            }
            if (vault != null) {
                vault.refund(player);
            }
        }
    }
}

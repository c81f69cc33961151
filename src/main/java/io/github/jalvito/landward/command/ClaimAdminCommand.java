/*
 * Handles the admin command: reload, storage-backend maintenance and live migration, with a
 * management GUI as the fallback for players. onCommand first moves itself onto the player's
 * scheduler when needed, checks landward.admin and dispatches on the first argument. migrate and
 * storage also need landward.dbadmin and run while holding the LandManager monitor. Both open a
 * second storage by type through the plugin, pass it to StorageMigrationService and close it in a
 * finally block, except when migration has handed it to the plugin as the new active storage.
 * onTabComplete mirrors the accepted argument shapes.
 */
package io.github.jalvito.landward.command;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.gui.ClaimAdminGui;
import io.github.jalvito.landward.storage.LandStorage;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.storage.migration.StorageMigrationService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClaimAdminCommand implements CommandExecutor, TabCompleter {
    private final LandWardPlugin plugin;
    private final LandManager landManager;

    public ClaimAdminCommand(LandWardPlugin plugin, LandManager landManager) {
        this.plugin = plugin;
        this.landManager = landManager;
    }

    @Override public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        // When the current thread does not own the player, the command is re-dispatched onto the
        // player's own scheduler with the same arguments, and the re-entry continues past this
        // check. Returning true keeps Bukkit from showing the usage text.
        if (sender instanceof Player player && !plugin.scheduler().owns(player)) {
            plugin.scheduler().player(player, () -> onCommand(sender, command, label, args));
            return true;
        }
        if (!sender.hasPermission("landward.admin")) {
            sender.sendMessage(plugin.localeService().message(
                    plugin.localeService().localeFor(sender), "general.no-permission"));
            return true;
        }
        // Reload runs on the global scheduler and reports its result through the sender's
        // scheduler; the command returns before the reload finishes.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            plugin.scheduler().global(() -> {
                String key = plugin.reloadLandWard() ? "general.reloaded" : "general.reload-failed";
                plugin.scheduler().sender(sender, () -> sender.sendMessage(plugin.localeService()
                        .message(plugin.localeService().localeFor(sender), key)));
            });
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("migrate")) {
            // Holding the LandManager monitor keeps migrate and storage from running at the same
            // time as each other or as other code that synchronizes on that object.
            synchronized (landManager) {
                migrate(sender, args);
            }
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("storage")) {
            synchronized (landManager) {
                storage(sender, args);
            }
            return true;
        }
        // Any other argument, or none at all, opens the GUI for players and gives non-players the
        // player-only message.
        if (sender instanceof Player player) {
            new ClaimAdminGui(plugin, landManager).openMain(player);
            return true;
        }
        sender.sendMessage(plugin.localeService().message(
                plugin.localeService().localeFor(sender), "general.player-only"));
        return true;
    }

    @Override public @Nullable List<String> onTabComplete(@NotNull CommandSender sender,
            @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Completions depend on position. The first word comes first, then a backend type after
        // migrate or an action after storage, then confirm or a type, and for storage clear a
        // final confirm. For example, storage clear my completes to mysql.
        if (args.length == 1) return List.of("reload", "migrate", "storage").stream()
                .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
        if (args.length == 2 && args[0].equalsIgnoreCase("migrate")) return List.of("sqlite", "mysql")
                .stream().filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        if (args.length == 3 && args[0].equalsIgnoreCase("migrate")
                && "confirm".startsWith(args[2].toLowerCase(Locale.ROOT)))
            return List.of("confirm");
        if (args.length == 2 && args[0].equalsIgnoreCase("storage"))
            return List.of("status", "clear").stream()
                    .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        if (args.length == 3 && args[0].equalsIgnoreCase("storage"))
            return List.of("sqlite", "mysql").stream()
                    .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .toList();
        if (args.length == 4 && args[0].equalsIgnoreCase("storage")
                && args[1].equalsIgnoreCase("clear")
                && "confirm".startsWith(args[3].toLowerCase(Locale.ROOT)))
            return List.of("confirm");
        return List.of();
    }

    private void storage(CommandSender sender, String[] args) {
        if (!sender.hasPermission("landward.dbadmin")) {
            sender.sendMessage(plugin.localeService().message(
                    plugin.localeService().localeFor(sender), "general.no-permission"));
            return;
        }
        // The accepted forms are storage status <type> and storage clear <type> confirm, with type
        // sqlite or mysql; storage clear mysql without confirm gets the usage message.
        if (args.length < 3 || (!args[1].equalsIgnoreCase("status")
                && !args[1].equalsIgnoreCase("clear"))
                || (!args[2].equalsIgnoreCase("sqlite") && !args[2].equalsIgnoreCase("mysql"))
                || args[1].equalsIgnoreCase("clear")
                && (args.length != 4 || !args[3].equalsIgnoreCase("confirm"))) {
            sender.sendMessage(plugin.localeService().message(
                    plugin.localeService().localeFor(sender), "admin.storage-usage"));
            return;
        }
        // Clearing the backend type that is currently active is refused, with the same message as
        // migrating to it.
        if (args[1].equalsIgnoreCase("clear")
                && plugin.storage().type().equalsIgnoreCase(args[2])) {
            sender.sendMessage(plugin.localeService().message(
                    plugin.localeService().localeFor(sender), "admin.migration-same-type"));
            return;
        }
        // Clear also needs no other player online. A player may run it alone on the server, but
        // from the console a single online player blocks it.
        if (args[1].equalsIgnoreCase("clear") && plugin.getServer().getOnlinePlayers().stream()
                .anyMatch(player -> !(sender instanceof Player invoker)
                        || !player.getUniqueId().equals(invoker.getUniqueId()))) {
            sender.sendMessage(plugin.localeService().message(
                    plugin.localeService().localeFor(sender), "admin.migration-online"));
            return;
        }
        // The target is a separate storage instance opened just for this command; once created it
        // is closed in finally, and a close failure is ignored.
        LandStorage target = null;
        try {
            target = plugin.createStorage(args[2]);
            StorageMigrationService service = new StorageMigrationService(
                    plugin.getDataFolder().toPath().resolve("migration-backups"));
            if (args[1].equalsIgnoreCase("status")) {
                StorageMigrationService.StorageStatus status = service.inspect(target);
                // An empty backend gets its own message; otherwise the type and the land, claim
                // and member counts are reported.
                sender.sendMessage(plugin.localeService().message(
                        plugin.localeService().localeFor(sender),
                        status.empty() ? "admin.storage-status-empty" : "admin.storage-status",
                        Map.of("type", status.type(), "lands", status.lands(),
                                "claims", status.claims(), "members", status.members())));
            } else {
                // Clearing reports either that there was nothing to remove or the file name of the
                // backup it made.
                StorageMigrationService.ClearResult result = service.clear(target);
                if (result.alreadyEmpty()) {
                    sender.sendMessage(plugin.localeService().message(
                            plugin.localeService().localeFor(sender), "admin.storage-already-empty"));
                } else {
                    sender.sendMessage(plugin.localeService().message(
                            plugin.localeService().localeFor(sender), "admin.storage-cleared",
                            Map.of("backup", result.backup().getFileName())));
                }
            }
        } catch (StorageException | IllegalArgumentException exception) {
            // Details go only to the log; the sender sees a generic failure message.
            plugin.getLogger().warning("Storage maintenance failed: " + exception.getMessage());
            sender.sendMessage(plugin.localeService().message(
                    plugin.localeService().localeFor(sender), "admin.storage-failed"));
        } finally {
            if (target != null) {
                try {
                    target.close();
                } catch (StorageException ignored) {
                }
            }
        }
    }

    private void migrate(CommandSender sender, String[] args) {
        // The locale is resolved once and reused for each reply.
        String locale = plugin.localeService().localeFor(sender);
        if (!sender.hasPermission("landward.dbadmin")) {
            sender.sendMessage(plugin.localeService().message(locale, "general.no-permission"));
            return;
        }
        // Only migrate sqlite|mysql confirm, with exactly three words, is accepted.
        if (args.length != 3 || (!args[1].equalsIgnoreCase("sqlite")
                && !args[1].equalsIgnoreCase("mysql")) || !args[2].equalsIgnoreCase("confirm")) {
            sender.sendMessage(plugin.localeService().message(locale, "admin.migration-usage"));
            return;
        }
        String targetType = args[1].toLowerCase(Locale.ROOT);
        // Migrating to the backend type that is already active is refused.
        if (plugin.storage().type().equalsIgnoreCase(targetType)) {
            sender.sendMessage(plugin.localeService().message(locale, "admin.migration-same-type"));
            return;
        }
        LandStorage target = null;
        // phase names the step in progress, so a failure log shows how far the migration got:
        // creating the target, copying and verifying into it, or switching the plugin over.
        String phase = "CREATE_TARGET";
        // The source is captured before the attempt so the failure log can tell whether the active
        // storage was switched despite the error.
        LandStorage source = plugin.storage();
        try {
            sender.sendMessage(plugin.localeService().message(locale, "admin.migration-live-started"));
            target = plugin.createStorage(targetType);
            phase = "MIGRATE_AND_VERIFY";
            // Copies from the currently active storage into the new target, with a backup
            // directory under the plugin's data folder.
            var result = new StorageMigrationService(
                    plugin.getDataFolder().toPath().resolve("migration-backups"))
                    .migrate(plugin.storage(), target);
            phase = "ACTIVATE_TARGET";
            // After activation the plugin owns the target, so clearing the local reference keeps
            // finally from closing the storage now in use.
            plugin.activateMigratedStorage(target, targetType);
            target = null;
            sender.sendMessage(plugin.localeService().message(locale, "admin.migration-live-complete",
                    Map.of("backup", result.backup().getFileName(), "lands", result.lands(),
                            "claims", result.claims(), "members", result.members())));
        } catch (StorageException
                | IllegalArgumentException exception) {
            plugin.getLogger().warning("Storage migration failed at " + phase + " ("
                    + source.type() + " -> " + targetType + ").");
            // Multi-part messages are split on "; " into separate log lines; a null message is
            // logged as the text null.
            for (String detail : String.valueOf(exception.getMessage()).split("; "))
                plugin.getLogger().warning("  " + detail);
            plugin.getLogger().warning("  Active storage=" + plugin.storage().type()
                    + "; previous source=" + (plugin.storage() == source ? "still active"
                    : "switched"));
            sender.sendMessage(plugin.localeService().message(locale, "admin.migration-failed"));
        } finally {
            // Reached only by a target that was created but not activated; a close error is logged
            // rather than thrown.
            if (target != null) {
                try {
                    target.close();
                } catch (StorageException exception) {
                    plugin.getLogger().warning("Could not close migration target: "
                            + exception.getMessage());
                }
            }
        }
    }
}
